// Stand-in for the data of a media load: its track type and format.
package mediaevents;

public class LoadInfo {
    public final int trackType;
    public final Object format;

    public LoadInfo(int trackType, Object format) {
        this.trackType = trackType;
        this.format = format;
    }
}
