/*
 * Declares the database operations the program relies on: transactions, statement compilation, SQL
 * execution with or without bound arguments, and queries, some of which can be cancelled. Closing
 * comes from Closeable.
 */
package sqlite;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;

public interface SqliteDatabase extends Closeable {
    void beginTransaction();

    void beginTransactionNonExclusive();

    SqliteStatement compileStatement(String sql);

    void endTransaction();

    void execSQL(String sql);

    void execSQLWithArgs(String sql, Object[] bindArgs);

    boolean inTransaction();

    boolean isOpen();

    boolean isWriteAheadLoggingEnabled();

    Cursor query(SqliteQuery sqliteQuery);

    Cursor queryRaw(String sql);

    /**
     * The CancellationSignal lets the caller cancel the query while it is running.
     */
    Cursor queryWithSignal(SqliteQuery sqliteQuery, CancellationSignal cancellationSignal);

    void setTransactionSuccessful();
}
