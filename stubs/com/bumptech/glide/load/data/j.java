// Stand-in for the shrunk form of Glide's asset path fetchers: kind 0 a stream, else an asset file descriptor.
package com.bumptech.glide.load.data;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.IOException;

public class j implements DataFetcher<Object> {
    private final String path;
    private final int kind;
    private final AssetManager manager;
    private Closeable data;

    public j(String path, int kind, AssetManager manager) {
        this.path = path;
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public Object loadData() throws IOException {
        Closeable opened = kind == 0 ? manager.open(path) : manager.openFd(path);
        data = opened;
        return opened;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                data.close();
            } catch (IOException ignored) {
            }
            data = null;
        }
    }
}
