// Stand-in for Glide's model loader: says whether it handles a model and builds the fetcher of its data.
package loaders;

import com.bumptech.glide.load.data.DataFetcher;

public interface ModelLoader {
    boolean handles(Object model);

    DataFetcher<?> buildFetcher(Object model);
}
