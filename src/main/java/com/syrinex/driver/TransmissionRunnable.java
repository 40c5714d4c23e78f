/*
 * Holds a VoicePlaybackService listener callback for one transmission until run. Type 0 calls the
 * finished listener, and any other value calls the started listener.
 */
package com.syrinex.driver;

public final class TransmissionRunnable implements Runnable {
   public final int type;
   public final VoicePlaybackService.VoiceTransmissionData data;

   public TransmissionRunnable(VoicePlaybackService.VoiceTransmissionData data, int type) {
      this.type = type;
      this.data = data;
   }

   @Override
   public final void run() {
      switch(this.type) {
      case 0:
         VoicePlaybackService.invokeFinishedListener(this.data);
         break;
      default:
         VoicePlaybackService.invokeStartedListener(this.data);
      }

   }
}
