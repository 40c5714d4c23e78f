/*
 * Supplies its SQL text and binds its own arguments to a given program.
 */
package sqlite;

public interface SqliteQuery {
    void bindTo(SqliteProgram sqliteProgram);

    String getSql();
}
