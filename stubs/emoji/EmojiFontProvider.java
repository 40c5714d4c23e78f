// Stand-in for the emoji config factory that finds the system's downloadable emoji font provider.
package emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import androidx.emoji2.text.FontRequestMetadataLoader;

import java.util.List;

public class EmojiFontProvider {
    public static final String ACTION_LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";

    // The metadata loader of this config.
    public final Object metadataLoader;

    public EmojiFontProvider(Object loader) {
        this.metadataLoader = loader;
    }

    // A config loading from the first system app that provides the emoji font, or null if none does.
    public static EmojiFontProvider create(Context context) {
        List<ResolveInfo> found = context.getPackageManager()
            .queryIntentContentProviders(new Intent(ACTION_LOAD_EMOJI_FONT), 0);
        for (ResolveInfo info : found) {
            ProviderInfo provider = info.providerInfo;
            if (provider != null && provider.applicationInfo != null
                && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new EmojiFontProvider(new FontRequestMetadataLoader(context, provider));
            }
        }
        return null;
    }
}
