/*
 * Static character tables, used by PooledInputStream; chars holds the lower-case hexadecimal
 * digits, indexed by their value.
 */
package util;

public final class CharTables {
    public static final char[] chars = "0123456789abcdef".toCharArray();

    private CharTables() {
    }
}
