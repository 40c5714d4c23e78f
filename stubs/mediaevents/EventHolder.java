// Stand-in for a media event dispatcher's parameters: the window index and media period events are for.
package mediaevents;

public class EventHolder {
    public final int windowIndex;
    public final MediaPeriodInfo mediaPeriodId;

    public EventHolder(int windowIndex, MediaPeriodInfo mediaPeriodId) {
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }
}
