/*
 * Gives JDBC access to a MySQL or SQLite database chosen in config.yml. initialize builds the URL
 * and credentials, marks the service enabled and tests the settings by opening one connection,
 * switching itself off again if that fails. execute opens a fresh connection, prepares the SQL,
 * lets the caller bind parameters and runs it as an update. executeAsync queues the same work on
 * the single worker thread and logs failures instead of throwing. shutdown waits for that queue
 * before disabling.
 */
package dev.e4studio.e4core.service.database;

import dev.e4studio.e4core.api.database.DatabaseService;
import dev.e4studio.e4core.api.database.DatabaseType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Opens a connection per call; async statements run in order on one thread.
 */
public class DatabaseManager implements DatabaseService {

    private final JavaPlugin plugin;
    /**
     * One worker thread, so queued statements run strictly in submission order. Once shut down,
     * the executor rejects new tasks, and executeAsync then throws RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> new Thread(task, "e4Core-database"));
    /**
     * Stays SQLITE when config disables the database, because initialize returns before reading
     * the type.
     */
    private DatabaseType type = DatabaseType.SQLITE;
    private String url;
    /**
     * Set only for MySQL. A null username makes getConnection use the URL-only form for SQLite.
     */
    private String username;
    private String password;
    /**
     * Volatile because it is read on the worker thread and the callers' threads.
     */
    private volatile boolean enabled;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Stays disabled when database.enabled is false, or with one severe log line when no
     * connection opens.
     */
    public void initialize() {
        FileConfiguration config = plugin.getConfig();
        if (!config.getBoolean("database.enabled", true)) {
            plugin.getLogger().info("[e4Core] Database disabled in config.yml.");
            return;
        }

        type = DatabaseType.from(config.getString("database.type", "sqlite"));
        if (type == DatabaseType.MYSQL) {
            url = "jdbc:mysql://" + config.getString("database.mysql.host", "localhost") + ":"
                + config.getInt("database.mysql.port", 3306) + "/" + config.getString("database.mysql.database", "e4core");
            username = config.getString("database.mysql.username", "root");
            password = config.getString("database.mysql.password", "");
        } else {
            // With the default name this is the absolute path of e4core.db inside the plug-in's
            // data folder.
            url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), config.getString("database.sqlite.file", "e4core.db")).getAbsolutePath();
        }

        // Must be set before the test connection, because getConnection throws while enabled is
        // false.
        enabled = true;
        // The connection is opened only to prove the settings and is closed at once.
        try (Connection ignored = getConnection()) {
            plugin.getLogger().info("[e4Core] Database connected (" + type + ").");
        } catch (SQLException exception) {
            // The plug-in keeps running with the database off; type keeps the configured value.
            enabled = false;
            plugin.getLogger().severe("[e4Core] Could not connect to the " + type + " database: " + exception.getMessage());
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public DatabaseType getType() {
        return type;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (!enabled) {
            throw new SQLException("e4Core database is disabled.");
        }
        // Each call opens a new connection, which the caller must close.
        return username == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, username, password);
    }

    @Override
    public int execute(String sql, SqlConsumer<PreparedStatement> binder) throws SQLException {
        // Both resources close after the update, even when the binder throws.
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.accept(statement);
            // Returns the affected row count, for example 1 for a single-row INSERT. A CREATE
            // TABLE returns 0.
            return statement.executeUpdate();
        }
    }

    @Override
    public void executeAsync(String sql, SqlConsumer<PreparedStatement> binder) {
        executor.execute(() -> {
            try {
                execute(sql, binder);
            } catch (SQLException exception) {
                // Failures are only logged, so callers of executeAsync do not learn whether their
                // statement ran.
                plugin.getLogger().warning("[e4Core] Async database statement failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Waits for the async statements still queued.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits at most ten seconds. enabled is cleared only afterwards, so queued statements
            // can still open connections while they drain.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller; the service is still disabled below.
            Thread.currentThread().interrupt();
        }
        enabled = false;
    }
}
