/*
 * The open helper a SqliteOpenHelperFactory builds from its configuration; the program names no
 * member of it.
 */
package sqlite;

public interface SqliteOpenHelper {
}
