// Stand-in for emoji2's FontRequestMetadataLoader: loads on executor (set under lock) from the font provider.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.ProviderInfo;

import java.util.concurrent.Executor;

public class FontRequestMetadataLoader implements MetadataRepoLoader {
    public final Object lock = new Object();
    public Executor executor;
    private final Context context;
    private final ProviderInfo provider;

    public FontRequestMetadataLoader(Context context, ProviderInfo provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    // The metadata is looked up on the loader's executor; a provider the package manager no longer
    // knows is a failure.
    @Override
    public void load(MetadataRepoLoaderCallback callback) {
        Executor executor;
        synchronized (lock) {
            executor = this.executor;
        }
        if (executor == null) {
            throw new IllegalStateException("No executor set for the emoji font loader");
        }
        executor.execute(() -> {
            try {
                ProviderInfo found = context.getPackageManager().resolveContentProvider(provider.authority, 0);
                if (found == null) {
                    throw new IllegalStateException("Emoji font provider " + provider.authority + " is gone");
                }
                callback.onLoaded(found);
            } catch (Throwable t) {
                callback.onFailed(t);
            }
        });
    }
}
