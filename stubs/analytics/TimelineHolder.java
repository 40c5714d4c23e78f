// Stand-in for a player's analytics collector, which reaches the player and its period queue tracker.
package analytics;

import androidx.media3.common.Player;

public class TimelineHolder {
    public final PlayerContext playerContext;

    public TimelineHolder(Player player) {
        this.playerContext = new PlayerContext(player, new PeriodQueueTracker());
    }

    // The player and the tracker of its media period queue.
    public static class PlayerContext {
        public final Player player;
        public final PeriodQueueTracker queueTracker;

        public PlayerContext(Player player, PeriodQueueTracker queueTracker) {
            this.player = player;
            this.queueTracker = queueTracker;
        }
    }
}
