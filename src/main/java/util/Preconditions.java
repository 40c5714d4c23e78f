/*
 * Static checks that throw IllegalArgumentException or NullPointerException carrying the given
 * message, plus two shared ObjectPool instances built with 9 and 10.
 */
package util;

import pools.ObjectPool;

public abstract class Preconditions {
    public static final ObjectPool SMALL_POOL = new ObjectPool(9);
    public static final ObjectPool LARGE_POOL = new ObjectPool(10);

    /**
     * The message comes first and is evaluated even when the condition holds, so a constant string
     * avoids needless work.
     */
    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void requireNonNull(Object obj) {
        checkNotNull(obj, "Argument must not be null");
    }

    public static void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
    }
}
