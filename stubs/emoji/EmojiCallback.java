// Stand-in for the callback told when emoji metadata loading ends, with the metadata or the failure.
package emoji;

public interface EmojiCallback {
    void onLoaded(Object metadata);

    void onFailed(Throwable error);
}
