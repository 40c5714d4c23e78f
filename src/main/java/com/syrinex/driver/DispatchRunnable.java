package com.syrinex.driver;

public final class DispatchRunnable implements Runnable {
   public final int type;
   public final Object target;

   public DispatchRunnable(Object target, int type) {
      this.type = type;
      this.target = target;
   }

   @Override
   public final void run() {
      // The type fixes what the target must be: 0 needs FloatingNavigationService.RestTickRunnable,
      // 1 needs FloatingNavigationService, and any other value needs VoicePlaybackService. A mismatch
      // throws ClassCastException when run.
      switch(this.type) {
      case 0:
         FloatingNavigationService.RestTickRunnable.runDeferredUpdates((FloatingNavigationService.RestTickRunnable)this.target);
         break;
      case 1:
         FloatingNavigationService.refreshAfterGps((FloatingNavigationService)this.target);
         break;
      default:
         VoicePlaybackService.checkBufferStall((VoicePlaybackService)this.target);
      }

   }
}
