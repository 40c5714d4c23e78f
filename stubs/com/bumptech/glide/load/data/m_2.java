// Stand-in for the shrunk form of Glide's local Uri fetchers (kind 0 a stream, 1 a file descriptor, else an asset file descriptor); only built here.
package com.bumptech.glide.load.data;

import android.content.ContentResolver;
import android.net.Uri;

public class m_2 implements DataFetcher<Object> {
    public m_2(int kind, Uri uri, ContentResolver resolver) {
    }
}
