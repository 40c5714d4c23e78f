// Stand-in for the fetcher factory of an asset loader: builds the fetcher of an asset path.
package loaders;

import android.content.res.AssetManager;

import com.bumptech.glide.load.data.DataFetcher;

public interface AssetFetcherFactory {
    DataFetcher<?> buildFetcher(AssetManager manager, String path);
}
