/*
 * Supported database backends, parsed leniently from a config string.
 */
package dev.e4studio.e4core.api.database;

public enum DatabaseType {
    SQLITE,
    MYSQL;

    /**
     * Matching ignores case and surrounding spaces: " mysql " gives MYSQL. Null, blank or unknown
     * input such as "postgres" falls back to SQLITE.
     */
    public static DatabaseType from(String raw) {
        if (raw == null || raw.isBlank()) {
            return SQLITE;
        }
        for (DatabaseType type : values()) {
            if (type.name().equalsIgnoreCase(raw.trim())) {
                return type;
            }
        }
        return SQLITE;
    }
}
