// Stand-in for Glide's local Uri loader: content, file and android.resource Uris go to its fetcher factory.
package loaders;

import android.content.ContentResolver;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;

public class UriLoader implements ModelLoader {
    private final UriFetcherFactory factory;

    public UriLoader(UriFetcherFactory factory) {
        this.factory = factory;
    }

    @Override
    public boolean handles(Object model) {
        // A model that is not a Uri gives false here; Glide's UriLoader is typed to Uri and takes
        // no other model.
        if (!(model instanceof Uri)) {
            return false;
        }
        String scheme = ((Uri) model).getScheme();
        return ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)
            || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }

    @Override
    public DataFetcher<?> buildFetcher(Object model) {
        return factory.buildFetcher((Uri) model);
    }
}
