// Stand-in for Glide's data fetcher: opens the data of one model, and closes it in cleanup.
package com.bumptech.glide.load.data;

import java.io.IOException;

public interface DataFetcher<T> {
    T loadData() throws IOException;

    void cleanup();
}
