// Stand-in for the shrunk form of Glide's asset path fetchers (kind 0 a stream, else an asset file descriptor); only built here.
package com.bumptech.glide.load.data;

import android.content.res.AssetManager;

public class j implements DataFetcher<Object> {
    public j(String path, int kind, AssetManager manager) {
    }
}
