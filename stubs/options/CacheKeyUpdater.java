// Stand-in for Glide's option cache key updater: adds an option's key and value to a cache key digest.
package options;

import java.security.MessageDigest;

public interface CacheKeyUpdater {
    void update(byte[] keyBytes, Object value, MessageDigest digest);
}
