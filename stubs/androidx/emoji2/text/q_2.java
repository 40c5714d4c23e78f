// Stand-in for emoji2's font request loader: loads on executor a0 (set under lock Y) from the font provider.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.ProviderInfo;

import java.util.concurrent.Executor;

public class q_2 implements i_2 {
    public final Object Y = new Object();
    public Executor a0;
    private final Context context;
    private final ProviderInfo provider;

    public q_2(Context context, ProviderInfo provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    // The metadata is looked up on the loader's executor; a provider the package manager no longer
    // knows is a failure.
    @Override
    public void b(k callback) {
        Executor executor;
        synchronized (Y) {
            executor = a0;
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
