// Stand-in for the reader of a compiled Kotlin class's metadata header: the parts read from its annotation.
package header;

public class HeaderReader {
    public int[] version;
    public String multifileClassName;
    public String[] data;
    public String[] strings;
}
