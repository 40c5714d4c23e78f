// Stand-in for the shrunk form of Glide's local Uri fetchers: kind 0 a stream, 1 a file descriptor, else an asset file descriptor.
package com.bumptech.glide.load.data;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;

public class m_2 implements DataFetcher<Object> {
    private final int kind;
    private final Uri uri;
    private final ContentResolver resolver;
    private Closeable data;

    public m_2(int kind, Uri uri, ContentResolver resolver) {
        this.kind = kind;
        this.uri = uri;
        this.resolver = resolver;
    }

    @Override
    public Object loadData() throws IOException {
        Closeable opened;
        switch (kind) {
            case 0:
                opened = resolver.openInputStream(uri);
                break;
            case 1:
                opened = resolver.openFileDescriptor(uri, "r");
                break;
            default:
                opened = resolver.openAssetFileDescriptor(uri, "r");
                break;
        }
        if (opened == null) {
            throw new FileNotFoundException("Nothing opened for " + uri);
        }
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
