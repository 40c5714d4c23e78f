// Stand-in for the MetadataRepoLoaderCallback emoji2's background loader hands its loader: passes the outcome on
// and shuts the loading executor down.
package androidx.emoji2.text;

import emoji.EmojiCallback;

import java.util.concurrent.ThreadPoolExecutor;

public class MetadataRepoLoaderCallback {
    private final EmojiCallback callback;
    private final ThreadPoolExecutor executor;

    public MetadataRepoLoaderCallback(EmojiCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void onLoaded(Object metadata) {
        try {
            callback.onLoaded(metadata);
        } finally {
            executor.shutdown();
        }
    }

    public void onFailed(Throwable error) {
        try {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
