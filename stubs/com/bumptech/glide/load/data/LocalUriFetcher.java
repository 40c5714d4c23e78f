// Stand-in for Glide's local Uri fetchers in one class (kind 0 a stream, 1 a file descriptor, else an asset file descriptor); only built here.
package com.bumptech.glide.load.data;

import android.content.ContentResolver;
import android.net.Uri;

public class LocalUriFetcher implements DataFetcher<Object> {
    public LocalUriFetcher(int kind, Uri uri, ContentResolver resolver) {
    }
}
