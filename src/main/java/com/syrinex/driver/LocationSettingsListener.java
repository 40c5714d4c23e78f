/*
 * Passes the result of a Play services location settings check to FloatingNavigationService's
 * static success or failure handler, together with the LocationRequest that was checked. Because
 * it implements both interfaces, one instance can listen for both results of a Task.
 */
package com.syrinex.driver;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationSettingsListener implements OnSuccessListener, OnFailureListener {
   public final LocationRequest request;
   public final FloatingNavigationService service;

   public LocationSettingsListener(FloatingNavigationService service, LocationRequest request) {
      this.service = service;
      this.request = request;
   }

   @Override
   public void onFailure(Exception exception) {
      FloatingNavigationService.onLocationSettingsFailure(this.service, this.request, exception);
   }

   @Override
   public void onSuccess(Object result) {
      // The raw listener gets an Object, and the cast throws ClassCastException if the task yields
      // anything other than a LocationSettingsResponse.
      FloatingNavigationService.onLocationSettingsSuccess(this.service, this.request, (LocationSettingsResponse)result);
   }
}
