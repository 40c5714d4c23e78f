// Stand-in for Glide's asset path fetchers in one class (kind 0 a stream, else an asset file descriptor); only built here.
package com.bumptech.glide.load.data;

import android.content.res.AssetManager;

public class AssetPathFetcher implements DataFetcher<Object> {
    public AssetPathFetcher(String path, int kind, AssetManager manager) {
    }
}
