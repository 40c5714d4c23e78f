/*
 * Exercises AndroidApiHelper's static wrappers under Robolectric. The channel setters are checked
 * on what the NotificationManager stored. The builder, audio focus, configuration and directory
 * wrappers are each checked on the object they return or change.
 */
package com.syrinex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.media.AudioManager;

import expo.modules.location.services.LocationTaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidApiHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void channelWrappersSetUpChannelsTheManagerKeeps() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        NotificationChannel fallback = AndroidApiHelper.createFallbackNotificationChannel(
                NotificationManager.IMPORTANCE_HIGH, "Alerts");
        // Badges are switched off first, so the later canShowBadge check shows that
        // enableShowBadge turned them on and does not just read a default.
        fallback.setShowBadge(false);
        AndroidApiHelper.enableShowBadge(fallback);
        AndroidApiHelper.enableVibration(fallback);
        AndroidApiHelper.setLocationChannelDescription(fallback);
        // The channel has to be registered before getFallbackNotificationChannel can find it in
        // the manager.
        nm.createNotificationChannel(fallback);

        // The checks read this copy from the manager, so they cover the values that were kept at
        // registration.
        NotificationChannel stored = AndroidApiHelper.getFallbackNotificationChannel(nm);
        assertEquals("Alerts", stored.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, stored.getImportance());
        assertTrue(stored.canShowBadge());
        assertTrue(stored.shouldVibrate());
        assertEquals("Background location notification channel", stored.getDescription());

        NotificationChannel voice = AndroidApiHelper.createVoicePlaybackChannel();
        AndroidApiHelper.setVoicePlaybackChannelDescription(voice);
        assertEquals("whiteheart_voice_playback", voice.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, voice.getImportance());
        assertEquals("Voice transmission playback notifications", voice.getDescription());
    }

    @Test
    public void builderAndConfigurationWrappersSetWhatTheySay() throws Exception {
        // The builder needs a context, so a real service is set up through Robolectric.
        LocationTaskService service = Robolectric.setupService(LocationTaskService.class);
        Notification.Builder builder = AndroidApiHelper.createNotificationBuilder(service, "location")
                .setSmallIcon(android.R.drawable.ic_dialog_info);
        assertTrue(AndroidApiHelper.enableColorized(builder).build().extras.getBoolean(Notification.EXTRA_COLORIZED));
        // The same builder is reused, so this shows that disableColorized clears the flag
        // enableColorized set.
        Notification plain = AndroidApiHelper.disableColorized(builder).build();
        assertFalse(plain.extras.getBoolean(Notification.EXTRA_COLORIZED));
        // The channel id passed to createNotificationBuilder carries through into the built
        // notification.
        assertEquals("location", plain.getChannelId());

        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                AndroidApiHelper.createAudioFocusRequestBuilder().build().getFocusGain());

        Configuration configuration = new Configuration();
        AndroidApiHelper.setColorMode(configuration, Configuration.COLOR_MODE_WIDE_COLOR_GAMUT_YES);
        assertTrue(configuration.isScreenWideColorGamut());

        // A two-level path inside the temporary folder, so both levels must be created.
        Path deep = tmp.getRoot().toPath().resolve("a/b");
        AndroidApiHelper.createDirectories(deep, new FileAttribute[0]);
        // The second call runs on a path that already exists and must not throw.
        AndroidApiHelper.createDirectories(deep, new FileAttribute[0]);
        assertTrue(Files.isDirectory(deep));
    }
}
