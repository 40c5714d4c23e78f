// Stand-in for a media resource that can be released.
package media;

public interface Releasable {
    void release();
}
