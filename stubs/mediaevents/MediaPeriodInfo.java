// Stand-in for a media period id: the uid of the period in its timeline and the window sequence number.
package mediaevents;

import java.util.Objects;

public class MediaPeriodInfo {
    public final Object periodUid;
    public final long windowSequenceNumber;

    public MediaPeriodInfo(Object periodUid, long windowSequenceNumber) {
        this.periodUid = periodUid;
        this.windowSequenceNumber = windowSequenceNumber;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaPeriodInfo
            && Objects.equals(periodUid, ((MediaPeriodInfo) other).periodUid)
            && windowSequenceNumber == ((MediaPeriodInfo) other).windowSequenceNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(periodUid, windowSequenceNumber);
    }
}
