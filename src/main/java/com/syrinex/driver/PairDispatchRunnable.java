/*
 * Holds a two-argument call until run. Type 0 reports an error string for a voice transmission,
 * and any other value hands an Intent to FloatingNavigationService.handleIntent. The two objects
 * must match the type, or the casts throw.
 */
package com.syrinex.driver;

import android.content.Intent;

public final class PairDispatchRunnable implements Runnable {
   public final Object first;
   public final Object second;
   public final int type;

   public PairDispatchRunnable(Object first, Object second, int type) {
      this.type = type;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch(this.type) {
      case 0:
         VoicePlaybackService.invokeErrorListener((VoicePlaybackService.VoiceTransmissionData)this.first, (String)this.second);
         break;
      default:
         FloatingNavigationService.handleIntent((FloatingNavigationService)this.first, (Intent)this.second);
      }

   }
}
