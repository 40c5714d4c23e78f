/*
 * Static wrappers that each make one Android platform call: notification channels and builders,
 * the configuration color mode, audio focus, a vibration waveform, canvas clipping, a media data
 * source and directory creation. None of the methods keep state or call each other, so each can be
 * used on its own. Several pass fixed values in place of arguments the platform call would take,
 * such as the fallback channel id, the focus gain type and the repeat index.
 */
package com.syrinex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.VibrationEffect;

import expo.modules.location.services.LocationTaskService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.util.List;

public abstract class AndroidApiHelper {
   public static void setLocationChannelDescription(NotificationChannel channel) {
      channel.setDescription("Background location notification channel");
   }

   public static void enableShowBadge(NotificationChannel channel) {
      channel.setShowBadge(true);
   }

   public static void enableVibration(NotificationChannel channel) {
      channel.enableVibration(true);
   }

   public static Notification.Builder disableColorized(Notification.Builder builder) {
      return builder.setColorized(false);
   }

   /**
    * Uses the same fixed id that getFallbackNotificationChannel looks up, so a channel created
    * here and registered can be found again through that method. Importance comes first here but
    * third in the constructor.
    */
   public static NotificationChannel createFallbackNotificationChannel(int importance, String name) {
      return new NotificationChannel("expo_notifications_fallback_notification_channel", name, importance);
   }

   /**
    * Returns the channel registered under the fallback id, or null when none has been created yet.
    */
   public static NotificationChannel getFallbackNotificationChannel(NotificationManager manager) {
      return manager.getNotificationChannel("expo_notifications_fallback_notification_channel");
   }

   /**
    * Writes the public field directly, so only this Configuration object changes.
    */
   public static void setColorMode(Configuration configuration, int colorMode) {
      configuration.colorMode = colorMode;
   }

   /**
    * On API 26 and up the channel id must name a registered channel, or the notification is not
    * shown.
    */
   public static Notification.Builder createNotificationBuilder(LocationTaskService service, String channelId) {
      return new Notification.Builder(service, channelId);
   }

   /**
    * The gain type is fixed: short-term focus that lets other audio keep playing at a lower
    * volume. The caller still sets attributes and a listener before build().
    */
   public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
      return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
   }

   /**
    * Repeat index -1 plays the pattern once with no loop. Both arrays must have the same length,
    * or createWaveform throws IllegalArgumentException.
    */
   public static VibrationEffect createWaveformEffect(long[] timings, int[] amplitudes) {
      return VibrationEffect.createWaveform(timings, amplitudes, -1);
   }

   public static Notification.Builder enableColorized(Notification.Builder builder) {
      return builder.setColorized(true);
   }

   /**
    * Removes the path's area from the clip, so later drawing skips the inside of the path. This
    * Canvas call exists only from API 26.
    */
   public static void clipOutPath(Canvas canvas, Path path) {
      canvas.clipOutPath(path);
   }

   /**
    * Headers are null, so only the cookies go with the request.
    */
   public static void setDataSource(MediaPlayer player, Context context, Uri uri, List cookies) throws IOException {
      player.setDataSource(context, uri, null, cookies);
   }

   /**
    * Low importance puts the channel in the shade without sound. The caller still has to register
    * it with a NotificationManager.
    */
   public static NotificationChannel createVoicePlaybackChannel() {
      // The id is the key for the channel, so renaming it creates a separate channel.
      return new NotificationChannel("whiteheart_voice_playback", "Voice Transmissions", NotificationManager.IMPORTANCE_LOW);
   }

   public static void setVoicePlaybackChannelDescription(NotificationChannel channel) {
      channel.setDescription("Voice transmission playback notifications");
   }

   /**
    * Also creates missing parent directories and does not fail if the directory already exists.
    */
   public static void createDirectories(java.nio.file.Path path, FileAttribute[] attributes) throws IOException {
      Files.createDirectories(path, attributes);
   }
}
