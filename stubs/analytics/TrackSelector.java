// Stand-in for the scratch timeline period a period queue tracker reuses for look-ups.
package analytics;

import androidx.media3.common.Timeline;

public class TrackSelector {
    public final Timeline.Period period = new Timeline.Period();
}
