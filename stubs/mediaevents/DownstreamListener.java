// Stand-in for a media source listener told when the format of the downstream media changes.
package mediaevents;

public interface DownstreamListener {
    void onDownstreamFormatChanged(int windowIndex, MediaPeriodInfo mediaPeriodId, LoadInfo loadInfo);
}
