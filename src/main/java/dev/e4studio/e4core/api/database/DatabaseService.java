/*
 * Contract for the shared database: its state and type, raw connections, and parameterized
 * statements run synchronously or asynchronously.
 */
package dev.e4studio.e4core.api.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DatabaseService {
    boolean isEnabled();

    DatabaseType getType();

    Connection getConnection() throws SQLException;

    int execute(String sql, SqlConsumer<PreparedStatement> binder) throws SQLException;

    void executeAsync(String sql, SqlConsumer<PreparedStatement> binder);

    /**
     * Needed because a binder must be able to throw SQLException, which
     * java.util.function.Consumer does not allow.
     */
    @FunctionalInterface
    interface SqlConsumer<T> {
        void accept(T value) throws SQLException;
    }
}
