/*
 * Checks e4Core's own startup and shutdown on the test server. Enabling must publish a core
 * through E4CoreProvider, write config.yml, register the command and count core_enabled. Stopping
 * must clear the provider and leave core_enabled and core_disabled in the SQLite file. Analytics
 * switched off in config must neither count nor create its table, and an unreachable MySQL server
 * must leave the plug-in running with its database off.
 */
package dev.e4studio.e4core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.E4CoreProvider;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class E4CorePluginTest {

    @Test
    void startPublishesTheCoreAndStopStoresCoreDisabled(@TempDir Path folder) throws Exception {
        TestServer server = new TestServer(folder, null);
        E4Core core = E4CoreProvider.require();
        assertTrue(Files.exists(folder.resolve("plugins/e4Core/config.yml")));
        assertNotNull(((JavaPlugin) core.getPlugin()).getCommand("e4core"));
        // Only e4Core is installed, so its own enable is the single counted event.
        assertEquals(Map.of("e4Core:core_enabled", 1L), core.getAnalytics().getLocalCounters());
        assertTrue(server.log.containsAll(List.of("[e4Core] Loaded 4 catalog plugin entries.", "[e4Core] Enabled successfully.")));

        // Stopping the server drains the database queue, so the query below sees both rows.
        server.close();
        assertTrue(E4CoreProvider.get().isEmpty());
        assertEquals(List.of("core_enabled", "core_disabled"), server.query("SELECT event FROM e4core_analytics_events"));
    }

    @Test
    void disabledAnalyticsRecordsNothing(@TempDir Path folder) throws Exception {
        TestServer server = new TestServer(folder, "analytics:\n  enabled: false\n");
        E4CoreProvider.require().getAnalytics().trackEvent("e4Test", "event", Map.of("k", "v"));
        assertTrue(E4CoreProvider.require().getAnalytics().getLocalCounters().isEmpty());
        server.close();
        // The table never appears, because initialize checks analytics.enabled before queueing the
        // CREATE.
        assertEquals(List.of(), server.query("SELECT name FROM sqlite_master WHERE name = 'e4core_analytics_events'"));
    }

    @Test
    void unreachableMysqlLeavesTheDatabaseOffWhileThePluginRuns(@TempDir Path folder) throws Exception {
        int closedPort;
        // Port 0 picks a free port, and the socket closes at once, so nothing listens there when
        // the MySQL driver connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestServer server = new TestServer(folder, "database:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: " + closedPort + "\n")) {
            assertTrue(server.log.contains("[e4Core] Enabled successfully."));
            assertTrue(server.run("e4core status").contains("- Database: OFF"));
            // getConnection throws while the database is disabled, and execute passes the
            // exception on.
            assertThrows(SQLException.class, () -> E4CoreProvider.require().getDatabase().execute("SELECT 1", statement -> {
            }));
        }
    }
}
