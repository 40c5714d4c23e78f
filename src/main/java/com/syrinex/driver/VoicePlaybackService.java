/*
 * Plays incoming voice clips one after another in a foreground service, but only for conversations
 * the user has joined, and keeps that joined-room list in SharedPreferences. Start intents carry
 * PLAY, STOP, JOIN, LEAVE or LEAVE_ALL actions. A PLAY request is checked for room membership, the
 * user's own sender id, freshness and a repeated transmission id before it goes into a FIFO queue.
 * playNextInQueue pulls the next clip that is still fresh and hands it to playAudio. The player
 * listener and a buffering watchdog call playNextInQueue again when a clip ends, fails or stalls,
 * so that one loop drains the queue. Each state change is reported to a static listener and as an
 * in-app broadcast.
 */
package com.syrinex.driver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class VoicePlaybackService extends Service {
    private static final String TAG = "VoicePlaybackService";
    private static final String CHANNEL_ID = "whiteheart_voice_playback";
    private static final String CHANNEL_NAME = "Voice Transmissions";
    /**
     * Both the placeholder and the per-sender notification use this id, so each startForeground
     * call replaces the notification that is showing rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 2001;

    /**
     * Action strings handled by onStartCommand; any other action is ignored.
     */
    public static final String ACTION_PLAY = "PLAY_VOICE";
    public static final String ACTION_STOP = "STOP_VOICE";
    public static final String ACTION_JOIN_ROOM = "JOIN_VOICE_ROOM";
    public static final String ACTION_LEAVE_ROOM = "LEAVE_VOICE_ROOM";
    public static final String ACTION_LEAVE_ALL_ROOMS = "LEAVE_ALL_VOICE_ROOMS";

    /**
     * Extra keys read from PLAY and JOIN intents; broadcastPlaybackEvent reuses several of them
     * for its outgoing extras.
     */
    public static final String EXTRA_AUDIO_URL = "audioUrl";
    public static final String EXTRA_SENDER_NAME = "senderName";
    public static final String EXTRA_SENDER_ID = "senderId";
    public static final String EXTRA_GROUP_NAME = "groupName";
    public static final String EXTRA_CONVERSATION_ID = "conversationId";
    public static final String EXTRA_TRANSMISSION_ID = "transmissionId";
    /**
     * Both timestamps are read as longs in milliseconds and default to 0 when absent, which turns
     * off age checking or clock correction.
     */
    public static final String EXTRA_CREATED_AT_MS = "createdAtMs";
    public static final String EXTRA_SERVER_NOW_MS = "serverNowMs";

    /**
     * Joined rooms live in this preferences file, while the user id is read from a different file
     * in loadUserId.
     */
    private static final String PREFS_NAME = "WhiteHeartVoicePrefs";
    private static final String KEY_JOINED_ROOMS = "joinedVoiceRooms";
    private static final String KEY_USER_ID = "userId";

    // Stale-dispatch window. A transmission is only worth playing if it's still
    // "live" — a clip might arrive long after it was dispatched.
    private static final long LIVE_WINDOW_MS = 20_000L;
    // How long we'll keep a queued clip before dropping it as stale.
    private static final long MAX_QUEUE_WAIT_MS = 45_000L;
    // Without server-clock sync, we have no offset to correct the device clock,
    // so the cutoff is wide (60 s) to tolerate skew.
    private static final long LIVE_WINDOW_NO_OFFSET_MS = 60_000L;
    // Bound on the duplicate-suppression set.
    private static final int RECENT_IDS_MAX = 300;
    // Buffer tuning (ms). Low-latency: play as soon as 300 ms is buffered, and
    // re-buffer only 500 ms after a stall. Min/max keep memory bounded.
    private static final int MIN_BUFFER_MS = 2000;
    private static final int MAX_BUFFER_MS = 15000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 300;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 500;
    // If ExoPlayer stays in STATE_BUFFERING this long, assume the source has
    // stalled and skip to the next clip rather than wedging the queue.
    private static final long PREPARE_TIMEOUT_MS = 20_000L;

    /**
     * Created in onCreate, then released and set to null in onDestroy, so stopPlayback checks it
     * for null.
     */
    private ExoPlayer exoPlayer;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    /**
     * Holds the last request built in playAudio, so releaseAudioFocus can abandon that same object
     * on API 26 and later.
     */
    private AudioFocusRequest audioFocusRequest;
    private Handler mainHandler;
    /**
     * A separate handler on the main looper, so removeCallbacks in cancelPrepareTimeout only
     * touches the watchdog runnable.
     */
    private Handler prepareTimeoutHandler;
    private Runnable prepareTimeoutRunnable;

    // Queue for incoming transmissions
    private Queue<VoiceTransmissionData> transmissionQueue = new LinkedList<>();
    private VoiceTransmissionData currentTransmission;
    /**
     * True from the moment a clip is dequeued until the queue comes up empty or stopPlayback runs;
     * handlePlayAction starts the queue only while this is false.
     */
    private boolean isPlaying = false;
    /**
     * Shared by the player listener and the watchdog: onPrepareTimeout acts only while this is
     * still true.
     */
    private boolean isBuffering = false;

    /**
     * May be null if no id has been stored yet; handlePlayAction tries to load it again on each
     * PLAY.
     */
    private String currentUserId;
    /**
     * Maps conversationId to the display name used when a PLAY intent has no group name.
     */
    private Map<String, String> joinedRooms = new HashMap<>();

    // transmissionIds already scheduled/played, so a clip that arrives twice plays once.
    private final LinkedHashSet<String> recentTransmissionIds = new LinkedHashSet<>();

    private Gson gson;
    /**
     * Static, so it can be set before the service exists and it stays set after the service is
     * destroyed; callbacks are posted to the main handler.
     */
    private static VoicePlaybackListener playbackListener;

    public interface VoicePlaybackListener {
        void onPlaybackStarted(String conversationId, String senderName, String groupName);
        void onPlaybackFinished(String conversationId);
        void onPlaybackError(String conversationId, String error);
    }

    // Inner class to hold transmission data
    public static class VoiceTransmissionData {
        String audioUrl;
        String senderName;
        String senderId;
        String groupName;
        String conversationId;
        String transmissionId; // transmission id (may be null)
        long createdAtMs;      // server creation time of the clip (ms since epoch), or 0
        long clockOffsetMs;    // (server now − device clock) at receive time, or Long.MIN_VALUE if unknown
        long enqueuedAt;       // when this clip entered the queue (for MAX_QUEUE_WAIT_MS)

        /**
         * enqueuedAt is taken here, and handlePlayAction builds the object just before queueing
         * it, so it works as the enqueue time.
         */
        public VoiceTransmissionData(String audioUrl, String senderName, String senderId,
                              String groupName, String conversationId, String transmissionId,
                              long createdAtMs, long clockOffsetMs) {
            this.audioUrl = audioUrl;
            this.senderName = senderName;
            this.senderId = senderId;
            this.groupName = groupName;
            this.conversationId = conversationId;
            this.transmissionId = transmissionId;
            this.createdAtMs = createdAtMs;
            this.clockOffsetMs = clockOffsetMs;
            this.enqueuedAt = System.currentTimeMillis();
        }

        /** Estimated age of the clip in ms, corrected for device clock skew. -1 if unknown. */
        public long ageMs() {
            // A missing or zero createdAtMs gives -1, which isLive treats as live.
            if (createdAtMs <= 0) return -1;
            // Example: device clock 1,000,000, offset +2,000 and createdAtMs 990,000 give a
            // server-now of 1,002,000 and an age of 12,000 ms. With an unknown offset, the raw
            // device clock is used instead.
            long serverNow = System.currentTimeMillis()
                    + (clockOffsetMs != Long.MIN_VALUE ? clockOffsetMs : 0);
            return serverNow - createdAtMs;
        }

        /** True if the clip is recent enough to be worth the user's attention. */
        public boolean isLive() {
            long age = ageMs();
            if (age < 0) return true; // no server timestamp — can't judge, give benefit of the doubt
            // Example: an age of 30,000 ms fails with a known offset (limit 20,000) but passes
            // without one (limit 60,000).
            long window = clockOffsetMs != Long.MIN_VALUE ? LIVE_WINDOW_MS : LIVE_WINDOW_NO_OFFSET_MS;
            return age <= window;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "VoicePlaybackService created");

        // The channel has to exist before either notification is posted with CHANNEL_ID.
        createNotificationChannel();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        prepareTimeoutHandler = new Handler(Looper.getMainLooper());

        // Gson must be created before loadJoinedRooms, which uses it to parse the stored JSON.
        gson = new Gson();
        loadJoinedRooms();
        loadUserId();

        initExoPlayer();
        // Only builds the runnable; the timer is armed per clip in playAudio.
        setupPrepareTimeout();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Voice transmission playback notifications");
            // The channel makes no sound of its own, so the only thing heard is the clip.
            channel.setSound(null, null);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void initExoPlayer() {
        // Tuned for quick playback of short clips: only 300 ms must buffer
        // before play(), the buffer floor/ceiling are trimmed,
        // and after a stall we resume as soon as 500 ms is available.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS,
                        BUFFER_FOR_PLAYBACK_MS, BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        exoPlayer = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();

        // Passing false means ExoPlayer does not manage audio focus; playAudio and
        // releaseAudioFocus request and abandon it by hand.
        exoPlayer.setAudioAttributes(audioAttributes, false);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // STATE_IDLE is not handled, so stop() calls made inside this class never trigger
                // a move to the next clip here.
                switch (playbackState) {
                    case Player.STATE_READY:
                        // Reaching READY means the source loaded, so the watchdog is disarmed
                        // before playback is reported as started.
                        cancelPrepareTimeout();
                        isBuffering = false;
                        if (currentTransmission != null) {
                            Log.d(TAG, "▶ Playing: " + currentTransmission.senderName);
                            notifyPlaybackStarted(currentTransmission);
                        }
                        break;

                    case Player.STATE_BUFFERING:
                        // This sets the flag but does not re-arm the timer, so a stall after READY
                        // is only caught if a timeout is still pending.
                        isBuffering = true;
                        break;

                    case Player.STATE_ENDED:
                        // The finished notice has to read currentTransmission before
                        // playNextInQueue replaces it with the next clip or null.
                        Log.d(TAG, "✓ Completed: " + (currentTransmission != null ? currentTransmission.senderName : "?"));
                        cancelPrepareTimeout();
                        isBuffering = false;
                        releaseAudioFocus();
                        
                        if (currentTransmission != null) {
                            notifyPlaybackFinished(currentTransmission);
                        }
                        
                        // Play next in queue
                        playNextInQueue();
                        // Nothing runs after playNextInQueue in this case; the next clip's own
                        // STATE_READY reports its start.
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Playback error: " + error.getMessage());
                // Same order as for ENDED: disarm, drop focus, report the failing clip while it is
                // still current, then move on.
                cancelPrepareTimeout();
                isBuffering = false;
                releaseAudioFocus();
                
                if (currentTransmission != null) {
                    notifyPlaybackError(currentTransmission, error.getMessage());
                }
                
                // Try next in queue
                playNextInQueue();
            }
        });
    }

    /** Create the watchdog that fires if the player stays in STATE_BUFFERING too long. */
    private void setupPrepareTimeout() {
        // A single runnable instance, so postDelayed and removeCallbacks always refer to the same
        // object.
        prepareTimeoutRunnable = new DispatchRunnable(this, 2);
    }

    static void checkBufferStall(VoicePlaybackService service) {
        service.onPrepareTimeout();
    }

    private void startPrepareTimeout() {
        // cancelPrepareTimeout clears isBuffering, so the flag is set to true again only after the
        // cancel, or the watchdog would see false and do nothing.
        cancelPrepareTimeout();
        isBuffering = true;
        // Example: a clip armed at time T is abandoned at T + 20,000 ms unless READY, ENDED, an
        // error or a stop cancels it first.
        prepareTimeoutHandler.postDelayed(prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
    }

    private void cancelPrepareTimeout() {
        isBuffering = false;
        // Removing a callback that is not pending does nothing, so this can be called on every
        // path.
        prepareTimeoutHandler.removeCallbacks(prepareTimeoutRunnable);
    }

    private void onPrepareTimeout() {
        // Skips the case where another path already cleared the flag before the delayed run.
        if (!isBuffering) return;
        Log.e(TAG, "Prepare timeout! Stuck buffering for " + PREPARE_TIMEOUT_MS + "ms");
        isBuffering = false;
        // stop() sends the player to IDLE, not ENDED, so the listener will not move on; this
        // method calls playNextInQueue itself and reports neither finish nor error.
        exoPlayer.stop();
        releaseAudioFocus();
        playNextInQueue();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing, but the return value still applies.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d(TAG, "Received action: " + action);

            switch (action) {
                case ACTION_PLAY:
                    // Promote to the foreground immediately, before any queueing
                    // work that may return early (dropped stale or duplicate clip). A playing
                    // clip keeps the service in the foreground and its own notification.
                    if (!isPlaying) showInitialForegroundNotification();
                    handlePlayAction(intent);
                    break;
                case ACTION_STOP:
                    handleStopAction();
                    break;
                case ACTION_JOIN_ROOM:
                    handleJoinRoom(intent);
                    break;
                case ACTION_LEAVE_ROOM:
                    handleLeaveRoom(intent);
                    break;
                case ACTION_LEAVE_ALL_ROOMS:
                    handleLeaveAllRooms();
                    break;
            }
        }
        // Without a sticky restart the system does not recreate the service after killing it, and
        // the in-memory queue and dedupe set are lost.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is reached only through start intents.
        return null;
    }

    private void loadJoinedRooms() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // An empty JSON object as the default yields an empty map when nothing has been saved.
        String json = prefs.getString(KEY_JOINED_ROOMS, "{}");

        try {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            // Gson can return null for a stored literal null, which the next check replaces with
            // an empty map.
            joinedRooms = gson.fromJson(json, type);
            if (joinedRooms == null) {
                joinedRooms = new HashMap<>();
            }
            Log.d(TAG, "Loaded " + joinedRooms.size() + " joined rooms from storage");
        } catch (Exception e) {
            Log.e(TAG, "Error loading joined rooms", e);
            joinedRooms = new HashMap<>();
        }
    }

    private void saveJoinedRooms() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String json = gson.toJson(joinedRooms);
        // apply() writes asynchronously; the in-memory map is already updated, so later reads in
        // this process see the change.
        prefs.edit().putString(KEY_JOINED_ROOMS, json).apply();
    }

    private void loadUserId() {
        // A missing key leaves the id null, and then the own-transmission check never matches.
        SharedPreferences prefs = getSharedPreferences("WhiteHeartPrefs", MODE_PRIVATE);
        currentUserId = prefs.getString(KEY_USER_ID, null);
        Log.d(TAG, "Loaded userId: " + currentUserId);
    }

    private void handleJoinRoom(Intent intent) {
        String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        String groupName = intent.getStringExtra(EXTRA_GROUP_NAME);

        if (conversationId == null) {
            Log.e(TAG, "Missing conversationId for join room");
            return;
        }

        // Joining again replaces the stored name; a missing group name is stored as the default
        // label.
        joinedRooms.put(conversationId, groupName != null ? groupName : "Voice Room");
        saveJoinedRooms();
        
        Log.d(TAG, "Joined room: " + conversationId + " (" + groupName + ")");
    }

    private void handleLeaveRoom(Intent intent) {
        String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);

        if (conversationId == null) {
            Log.e(TAG, "Missing conversationId for leave room");
            return;
        }

        // Removing an unknown id changes nothing, but the map is still written back.
        joinedRooms.remove(conversationId);
        saveJoinedRooms();
        
        Log.d(TAG, "Left room: " + conversationId);
    }

    private void handleLeaveAllRooms() {
        // An empty map is saved as an empty JSON object, which loads back as no rooms.
        joinedRooms.clear();
        saveJoinedRooms();
        Log.d(TAG, "Left all voice rooms");
    }

    private void handlePlayAction(Intent intent) {
        String audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL);
        String senderName = intent.getStringExtra(EXTRA_SENDER_NAME);
        String senderId = intent.getStringExtra(EXTRA_SENDER_ID);
        String groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
        String conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID);
        String transmissionId = intent.getStringExtra(EXTRA_TRANSMISSION_ID);
        long createdAtMs = intent.getLongExtra(EXTRA_CREATED_AT_MS, 0);
        long serverNowMs = intent.getLongExtra(EXTRA_SERVER_NOW_MS, 0);
        // FORCE_PLAY skips only the membership check; the own-sender, freshness and duplicate
        // checks still apply.
        boolean forcePlay = intent.getBooleanExtra("FORCE_PLAY", false);

        if (audioUrl == null || conversationId == null) {
            Log.e(TAG, "Missing audioUrl or conversationId");
            // ACTION_PLAY already promoted the service to the foreground;
            // drop that notification when nothing will play.
            stopForegroundIfIdle();
            return;
        }

        // Anything outside a joined room is dropped unless forced, which takes the else branch at
        // the end.
        if (forcePlay || joinedRooms.containsKey(conversationId)) {
            if (currentUserId == null) {
                // Retries the load here because the id may have been stored after onCreate ran.
                loadUserId();
            }

            // A null senderId never matches, so clips without a sender id are always queued.
            if (currentUserId != null && currentUserId.equals(senderId)) {
                Log.d(TAG, "Skipping own transmission");
                stopForegroundIfIdle();
                return;
            }

            String roomName;
            // Name precedence: the intent's group name first, then the name stored when the room
            // was joined, then the default label.
            if (groupName != null) {
                roomName = groupName;
            } else if (joinedRooms.containsKey(conversationId)) {
                roomName = joinedRooms.get(conversationId);
            } else {
                roomName = "Voice Room";
            }

            // Capture the clock offset from the server time. Without it
            // we fall back to a wide freshness window.
            long clockOffsetMs = Long.MIN_VALUE;
            if (serverNowMs > 0) {
                // Example: a server time 5,000 ms ahead of the device clock gives an offset of
                // +5,000, which ageMs adds to the device clock.
                clockOffsetMs = serverNowMs - System.currentTimeMillis();
            }
            VoiceTransmissionData transmissionData = new VoiceTransmissionData(
                    audioUrl, senderName, senderId, roomName, conversationId,
                    transmissionId, createdAtMs, clockOffsetMs);

            // Stale-check at dispatch: never queue a clip that already expired.
            if (!transmissionData.isLive()) {
                Log.d(TAG, "Dropping stale transmission " + transmissionId
                        + " (age " + (transmissionData.ageMs() / 1000) + "s)");
                stopForegroundIfIdle();
                return;
            }

            // Duplicate suppression: play each transmissionId once.
            if (transmissionId != null && !rememberTransmission(transmissionId)) {
                Log.d(TAG, "Skipping duplicate transmission " + transmissionId);
                stopForegroundIfIdle();
                return;
            }

            Log.d(TAG, "Queueing: " + senderName + " in " + roomName + " (queue=" + transmissionQueue.size() + ")");

            transmissionQueue.add(transmissionData);

            // Start playing if not already playing
            if (!isPlaying) {
                // While a clip is playing, the new clip just waits; the ENDED, error or timeout
                // path will dequeue it.
                playNextInQueue();
            }
        } else {
            Log.d(TAG, "Skipping - not in voice room: " + conversationId);
            stopForegroundIfIdle();
        }
    }

    /** True if this transmissionId has not been seen recently (and records it). */
    private boolean rememberTransmission(String transmissionId) {
        // The lock makes the check and the insert one step.
        synchronized (recentTransmissionIds) {
            // An id seen again is not added a second time, so its place in the eviction order
            // stays at its first sighting.
            if (recentTransmissionIds.contains(transmissionId)) {
                return false;
            }
            recentTransmissionIds.add(transmissionId);
            // Keep the set bounded by evicting the oldest entries.
            if (recentTransmissionIds.size() > RECENT_IDS_MAX) {
                // The set keeps insertion order, so the first element is the oldest. Example:
                // adding a 301st id removes the oldest id and brings the size back to 300.
                Iterator<String> it = recentTransmissionIds.iterator();
                it.next();
                it.remove();
            }
            return true;
        }
    }

    private void handleStopAction() {
        Log.d(TAG, "Stopping playback");
        // Clearing state first, then dropping the notification, then stopSelf; onDestroy runs
        // stopPlayback again and releases the player.
        stopPlayback();
        stopForeground(true);
        stopSelf();
    }

    private void playAudio(VoiceTransmissionData data) {
        // Arm the buffering watchdog before we hand the source to ExoPlayer.
        startPrepareTimeout();

        // Request audio focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Framework attributes matching the ExoPlayer ones, needed because focus is requested
            // outside the player.
            android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();

            // A transient gain that lets other audio lower its volume instead of pausing.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .build();

            // The request's result is not checked, so playback is set up whatever focus outcome is
            // returned.
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // The pre-API-26 form takes no listener; releaseAudioFocus abandons it by passing the
            // same null.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }

        // Play via ExoPlayer
        try {
            // Stopping first resets whatever the player held before the new item is loaded.
            exoPlayer.stop();
            exoPlayer.setMediaItem(MediaItem.fromUri(data.audioUrl));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e(TAG, "Error setting up playback", e);
            cancelPrepareTimeout();
            notifyPlaybackError(data, e.getMessage());
            // This synchronous failure moves straight to the next clip, recursing once per clip
            // that fails this way.
            playNextInQueue(); // Try next
        }
    }

    private void playNextInQueue() {
        // Pop clips until we find one worth playing — drop any that went stale
        // while queued.
        VoiceTransmissionData next = transmissionQueue.poll();
        // Stale clips are polled and dropped until a usable one appears or the queue is empty.
        while (next != null) {
            long queuedFor = System.currentTimeMillis() - next.enqueuedAt;
            // Either limit drops a clip. Example: a clip with a known offset that was 5 s old at
            // enqueue and then waited 16 s is 21 s old and is dropped even though 16 s is under 45
            // s. A clip with no timestamp survives until it has waited 45 s.
            if (queuedFor > MAX_QUEUE_WAIT_MS || !next.isLive()) {
                Log.d(TAG, "Dropping stale queued clip " + next.transmissionId
                        + " (waited " + (queuedFor / 1000) + "s)");
                next = transmissionQueue.poll();
                continue;
            }
            break;
        }

        if (next != null) {
            // isPlaying and currentTransmission are set before playAudio, because playAudio can
            // fail at once and call back into this method.
            isPlaying = true;
            currentTransmission = next;
            showPlaybackNotification(next.senderName, next.groupName);
            playAudio(next);
        } else {
            isPlaying = false;
            currentTransmission = null;
            // With nothing left, the foreground notification is removed; the service itself keeps
            // running until a STOP or until the system destroys it.
            stopForeground(true);
        }
    }

    /**
     * Immediately promote the service to the foreground with a generic
     * placeholder notification. Called on ACTION_PLAY before any queueing
     * logic runs; playNextInQueue() later replaces this with the
     * sender-specific notification.
     */
    private void showInitialForegroundNotification() {
        // Both notifications open MainActivity with request code 0 and an immutable intent.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🎙️ Voice Transmission")
                .setContentText("Preparing playback...")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);

        // Runs on every PLAY while nothing plays, so the service is in the foreground before any
        // check can return early.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Stop the foreground notification if nothing is currently queued/playing.
     * Used on early-return paths in handlePlayAction() after the up-front
     * foreground promotion in onStartCommand(), so the "Preparing playback..."
     * notification does not linger once we've decided not to play anything.
     */
    private void stopForegroundIfIdle() {
        // A clip that is already playing keeps its own notification while a later request is
        // rejected.
        if (!isPlaying && transmissionQueue.isEmpty()) {
            stopForeground(true);
        }
    }

    private void showPlaybackNotification(String senderName, String groupName) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // The notification's Stop button sends ACTION_STOP back to this service, which clears the
        // queue and stops the service.
        Intent stopIntent = new Intent(this, VoicePlaybackService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
                stopIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🎙️ " + senderName + " is speaking")
                .setContentText("In " + (groupName != null ? groupName : "Voice Room"))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .addAction(R.drawable.ic_notification, "Stop", stopPendingIntent);

        // Uses the same id as the placeholder, so it replaces the placeholder text with the sender
        // and room.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void releaseAudioFocus() {
        // With no stored request, even on API 26 and later, the legacy call with a null listener
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(null);
        }
    }

    private void stopPlayback() {
        // Clear the entire queue
        transmissionQueue.clear();

        // Clearing these with the queue makes a later PLAY start playNextInQueue fresh.
        isPlaying = false;
        currentTransmission = null;

        // Disarms the watchdog so it cannot fire after the stop and dequeue again.
        cancelPrepareTimeout();

        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
            } catch (Exception e) {
                Log.e(TAG, "Error stopping ExoPlayer", e);
            }
        }

        releaseAudioFocus();
    }

    public static void setPlaybackListener(VoicePlaybackListener listener) {
        // Pass null to stop callbacks; only one listener is held at a time.
        playbackListener = listener;
    }

    private void notifyPlaybackStarted(final VoiceTransmissionData data) {
        if (playbackListener != null) {
            // Posted to the main handler, so the callback runs after the current step has
            // finished.
            mainHandler.post(new TransmissionRunnable(data, 1));
        }
        // The broadcast goes out right away, before the posted listener callback runs.
        broadcastPlaybackEvent("VOICE_PLAYBACK_STARTED", data);
    }

    private void notifyPlaybackFinished(final VoiceTransmissionData data) {
        if (playbackListener != null) {
            mainHandler.post(new TransmissionRunnable(data, 0));
        }
        broadcastPlaybackEvent("VOICE_PLAYBACK_FINISHED", data);
    }

    private void notifyPlaybackError(final VoiceTransmissionData data, final String error) {
        if (playbackListener != null) {
            mainHandler.post(new PairDispatchRunnable(data, error, 0));
        }
        broadcastPlaybackEvent("VOICE_PLAYBACK_ERROR", data);
    }

    static void invokeStartedListener(VoiceTransmissionData data) {
        playbackListener.onPlaybackStarted(data.conversationId, data.senderName, data.groupName);
    }

    static void invokeFinishedListener(VoiceTransmissionData data) {
        playbackListener.onPlaybackFinished(data.conversationId);
    }

    static void invokeErrorListener(VoiceTransmissionData data, String error) {
        playbackListener.onPlaybackError(data.conversationId, error);
    }

    // Broadcast a playback event with the transmission details
    private void broadcastPlaybackEvent(String action, VoiceTransmissionData data) {
        Intent intent = new Intent("com.syrinex.driver.VOICE_PLAYBACK");
        // Limiting the package keeps the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("action", action);
        intent.putExtra(EXTRA_CONVERSATION_ID, data.conversationId);
        intent.putExtra(EXTRA_SENDER_NAME, data.senderName);
        intent.putExtra(EXTRA_SENDER_ID, data.senderId);
        intent.putExtra(EXTRA_GROUP_NAME, data.groupName);
        intent.putExtra(EXTRA_TRANSMISSION_ID, data.transmissionId);
        sendBroadcast(intent);
    }

    public Set<String> getJoinedRoomIds() {
        // Returns a copy, so changes made by the caller do not affect the joined-room map.
        return new HashSet<>(joinedRooms.keySet());
    }

    public boolean isInVoiceRoom(String conversationId) {
        return joinedRooms.containsKey(conversationId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "VoicePlaybackService destroyed");

        // Clears the queue and focus before the player is released.
        stopPlayback();

        if (exoPlayer != null) {
            // Setting the field to null after release lets the null checks in stopPlayback skip
            // the released player.
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
