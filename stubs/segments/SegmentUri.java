// Stand-in for a DASH ranged Uri: a url and the byte range of the segment in it.
package segments;

public class SegmentUri {
    public final String url;
    public final long start;
    public final long length;

    public SegmentUri(String url, long start, long length) {
        this.url = url;
        this.start = start;
        this.length = length;
    }
}
