/*
 * Names the two storage backends: fromInput maps "mysql" in any letter case to MYSQL, and anything
 * else, including null, to SQLITE.
 */
package vn.valrinor.moreeffect.database;

import java.util.Locale;

public enum DatabaseType {
    SQLITE,
    MYSQL;

    public static DatabaseType fromInput(String input) {
        if (input == null) {
            return SQLITE;
        }
        return input.toUpperCase(Locale.ROOT).equals("MYSQL") ? MYSQL : SQLITE;
    }
}
