/*
 * Sends a view click to one of two static handlers in FloatingNavigationService, picked by the
 * type given at construction. The service is passed as the first argument, so one listener class
 * can serve two different buttons.
 */
package com.syrinex.driver;

import android.view.View;

public final class FloatingClickListener implements View.OnClickListener {
   public final int type;
   public final FloatingNavigationService service;

   public FloatingClickListener(FloatingNavigationService service, int type) {
      this.type = type;
      this.service = service;
   }

   @Override
   public final void onClick(View view) {
      // Only type 0 reaches onOpenAppClick. Every other value, negatives included, goes to
      // onCloseClick.
      switch(this.type) {
      case 0:
         FloatingNavigationService.onOpenAppClick(this.service, view);
         break;
      default:
         FloatingNavigationService.onCloseClick(this.service, view);
      }

   }
}
