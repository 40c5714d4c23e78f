/*
 * Builds an SqliteOpenHelper from an OpenHelperConfig.
 */
package sqlite;

import dbconfig.OpenHelperConfig;

public interface SqliteOpenHelperFactory {
    SqliteOpenHelper create(OpenHelperConfig openHelperConfig);
}
