/*
 * Binds one registered result key to a LifecycleOwner. The registry, key, callback and parser are
 * fixed at construction, and each lifecycle event edits the registry's shared maps for that key. A
 * result can come from two places, an already parsed value in pendingResults or a raw
 * SavedActivityResult in the saved-state Bundle, and the code delivers both on start.
 */
package activityresult;

import android.os.Bundle;

import androidx.core.os.BundleCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import contracts.ActivityResultParser;

import java.util.LinkedHashMap;

// Delivers pending results once started, detaches the callback when stopped and unregisters when destroyed.
public final class ActivityResultLifecycleObserver implements LifecycleEventObserver {
    public final ResultRegistry registry;
    public final String key;
    public final ResultCallback callback;
    public final ActivityResultParser parser;

    public ActivityResultLifecycleObserver(ResultRegistry resultRegistry, String key, ResultCallback resultCallback, ActivityResultParser activityResultParser) {
        this.registry = resultRegistry;
        this.key = key;
        this.callback = resultCallback;
        this.parser = activityResultParser;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        ResultRegistry resultRegistry = this.registry;
        String key = this.key;
        if (Lifecycle.Event.ON_START == event) {
            // A new entry is put for the key on every ON_START, replacing any earlier one, because
            // ON_STOP removes it.
            resultRegistry.launchers.put(key, new ResultCallbackEntry(this.parser, this.callback));
            LinkedHashMap pendingResults = resultRegistry.pendingResults;
            if (pendingResults.containsKey(key)) {
                Object result = pendingResults.get(key);
                // The value is removed before the callback runs, so it is handed over once even if
                // the callback throws or re-enters.
                pendingResults.remove(key);
                this.callback.onActivityResult(result);
            }
            Bundle bundle = resultRegistry.savedState;
            // Saved entries hold raw data and a request code, so they are parsed below; the Bundle
            // entry is removed first so a later start does not deliver it again.
            SavedActivityResult savedActivityResult = BundleCompat.getParcelable(bundle, key, SavedActivityResult.class);
            if (savedActivityResult != null) {
                bundle.remove(key);
                this.callback.onActivityResult(this.parser.parseResult(savedActivityResult.data, savedActivityResult.requestCode));
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            // Only the callback entry is dropped, and the next ON_START puts it back.
            resultRegistry.launchers.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            resultRegistry.unregister(key);
        }
    }
}
