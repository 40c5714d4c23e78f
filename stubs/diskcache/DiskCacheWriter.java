// Stand-in for a buffered disk cache: images staged in memory until written to a file named by their key.
package diskcache;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

public class DiskCacheWriter {
    public final ConcurrentHashMap<CacheEntryKey, ImageBuffer> pendingStore = new ConcurrentHashMap<>();
    private final File directory;

    public DiskCacheWriter(File directory) {
        this.directory = directory;
    }

    public File fileFor(CacheEntryKey key) {
        return new File(directory, key.name);
    }

    public void writeToDisk(CacheEntryKey key, ImageBuffer image) throws IOException {
        try (OutputStream out = new FileOutputStream(fileFor(key))) {
            out.write(image.bytes());
        }
    }
}
