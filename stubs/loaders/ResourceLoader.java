/* Stand-in for two Glide loaders in one: built with an AssetManager it loads file:///android_asset/ Uris
 * through an asset fetcher factory; built with Resources it turns resource ids into android.resource
 * Uris for a Uri loader. */
package loaders;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;

/**
 * An unknown resource id throws Resources.NotFoundException here, from the Resources name lookups,
 * while Glide's ResourceLoader gives no load data for such an id.
 */
public class ResourceLoader implements ModelLoader {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final AssetManager assets;
    private final AssetFetcherFactory assetFactory;
    private final Resources resources;
    private final ModelLoader uriLoader;

    public ResourceLoader(AssetManager assets, AssetFetcherFactory assetFactory, int kind) {
        this.assets = assets;
        this.assetFactory = assetFactory;
        this.resources = null;
        this.uriLoader = null;
    }

    public ResourceLoader(Resources resources, ModelLoader uriLoader) {
        this.assets = null;
        this.assetFactory = null;
        this.resources = resources;
        this.uriLoader = uriLoader;
    }

    @Override
    public boolean handles(Object model) {
        if (resources != null) {
            return model instanceof Integer;
        }
        return model instanceof Uri && model.toString().startsWith(ASSET_PREFIX);
    }

    @Override
    public DataFetcher<?> buildFetcher(Object model) {
        if (resources != null) {
            int id = (Integer) model;
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(id))
                .appendPath(resources.getResourceTypeName(id))
                .appendPath(resources.getResourceEntryName(id))
                .build();
            return uriLoader.buildFetcher(uri);
        }
        return assetFactory.buildFetcher(assets, model.toString().substring(ASSET_PREFIX.length()));
    }
}
