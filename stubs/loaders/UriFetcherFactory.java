// Stand-in for the fetcher factory of a Uri loader: builds the fetcher of a local Uri.
package loaders;

import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;

public interface UriFetcherFactory {
    DataFetcher<?> buildFetcher(Uri uri);
}
