// Stand-in for a player's media period queue tracker: queue, playing/reading/current periods and their timelines.
package analytics;

import mediaevents.MediaPeriodInfo;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import lists.ImmutableListFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodQueueTracker {
    public Object periodQueue = ImmutableListFactory.copyOf(java.util.Collections.emptyList());
    public MediaPeriodInfo playingPeriod;
    public MediaPeriodInfo readingPeriod;
    public MediaPeriodInfo currentPlayerPeriod;
    // Scratch period reused when looking periods up.
    public Object period = new TrackSelector();
    public final Map<MediaPeriodInfo, Timeline> periodTimelines = new HashMap<>();

    // The queued period the player is in: the one whose uid is the player's current period's,
    // else the playing period if it matches, else null.
    public static MediaPeriodInfo findCurrentPlayerPeriod(Player player, ImmutableListFactory queue,
                                                          MediaPeriodInfo playingPeriod, TrackSelector period) {
        Timeline timeline = player.getCurrentTimeline();
        int index = player.getCurrentPeriodIndex();
        Object uid = timeline.isEmpty() || index >= timeline.getPeriodCount()
            ? null : timeline.getPeriod(index, period == null ? new Timeline.Period() : period.period, true).uid;
        for (Object item : queue) {
            MediaPeriodInfo info = (MediaPeriodInfo) item;
            if (uid != null && uid.equals(info.periodUid)) {
                return info;
            }
        }
        if (queue.isEmpty() && playingPeriod != null && uid != null && uid.equals(playingPeriod.periodUid)) {
            return playingPeriod;
        }
        return null;
    }

    // Each known period that the timeline holds is mapped to it.
    public void updatePeriodTimelines(Timeline timeline) {
        periodTimelines.clear();
        for (Object item : (List<?>) periodQueue) {
            add((MediaPeriodInfo) item, timeline);
        }
        add(playingPeriod, timeline);
        add(readingPeriod, timeline);
        add(currentPlayerPeriod, timeline);
    }

    private void add(MediaPeriodInfo info, Timeline timeline) {
        if (info != null && timeline.getIndexOfPeriod(info.periodUid) != -1) {
            periodTimelines.put(info, timeline);
        }
    }
}
