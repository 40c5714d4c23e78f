// Stand-in for a media source listener told when the format of the downstream media changes.
package G4;

public interface DownstreamListener {
    void onDownstreamFormatChanged(int windowIndex, MediaPeriodInfo mediaPeriodId, LoadInfo loadInfo);
}
