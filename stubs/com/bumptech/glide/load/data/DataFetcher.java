// Stand-in for Glide's data fetcher: the type the model loaders hand back; the code only builds them.
package com.bumptech.glide.load.data;

public interface DataFetcher<T> {
}
