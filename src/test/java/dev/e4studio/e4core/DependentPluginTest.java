/*
 * Starts the test server with e4Core and one dependent, TestDependent named e4Dependent at version
 * 2.1, and checks what that dependent sees: the published core, its version, the managed plug-in
 * list and a working database. It also checks how a reload swaps the core and drives the
 * dependent's hooks, and how a dependent that fails to enable is reported. Lifecycle rows are read
 * from the SQLite file only after the server stops, when queued writes have drained.
 */
package dev.e4studio.e4core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.e4studio.e4core.api.E4Core;
import dev.e4studio.e4core.api.E4CoreProvider;
import dev.e4studio.e4core.api.database.DatabaseService;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependentPluginTest {

    /**
     * The depend entry makes the server load and enable e4Core before this plug-in.
     */
    private static final String DEPENDENT = "name: e4Dependent\nversion: '2.1'\nmain: dev.e4studio.e4core.TestDependent\ndepend: [e4Core]\n";

    @Test
    void dependentReachesTheCoreAndItsDatabase(@TempDir Path folder) throws Exception {
        try (TestServer server = new TestServer(folder, null, DEPENDENT)) {
            TestDependent dependent = (TestDependent) server.server.getPluginManager().getPlugin("e4Dependent");
            // The dependent is missing from e4Core's internal catalog, so this warning is
            // expected, yet the dependent is still listed as managed below.
            assertTrue(server.log.stream().anyMatch(line -> line.startsWith("[e4Core] Plugin 'e4Dependent' depende de e4Core pero no está en el catálogo interno.")));
            // The core was fetched in onEnable; seeing the same instance shows that nothing has
            // republished it since.
            assertSame(E4CoreProvider.require(), dependent.core);
            assertEquals("1.0.0", dependent.core.getCoreVersion());
            assertEquals(List.of("e4Dependent"), dependent.core.getPlugins().getManagedPluginNames());

            DatabaseService database = dependent.core.getDatabase();
            // execute is synchronous, so the table exists before the insert below.
            database.execute("CREATE TABLE e4dependent_homes (owner VARCHAR(16))", statement -> {
            });
            // The update count for one inserted row.
            assertEquals(1, database.execute("INSERT INTO e4dependent_homes (owner) VALUES (?)", statement -> statement.setString(1, "Steve")));
            try (Connection connection = database.getConnection();
                 ResultSet rows = connection.createStatement().executeQuery("SELECT owner FROM e4dependent_homes")) {
                assertTrue(rows.next());
                assertEquals("Steve", rows.getString(1));
            }
        }
    }

    @Test
    void reloadHandsTheNewCoreToTheHooksAndKeepsTrackingTheDependent(@TempDir Path folder) throws Exception {
        // Not try-with-resources, because the lifecycle rows can only be checked after close has
        // drained the database queue.
        TestServer server = new TestServer(folder, null, DEPENDENT);
        TestDependent dependent = (TestDependent) server.server.getPluginManager().getPlugin("e4Dependent");
        E4Core before = E4CoreProvider.require();
        // The dependent's enable at startup, counted once.
        assertEquals(1L, before.getAnalytics().getLocalCounters().get("e4Dependent:plugin_enabled"));

        // total=1 is the single managed dependent.
        assertTrue(server.run("e4core reload").contains("Recarga completada: total=1, recargados=1, fallidos=0"));
        E4Core after = E4CoreProvider.require();
        assertNotSame(before, after);
        // Both beforeE4CoreReload and afterE4CoreReload receive the new core, once each, in that
        // order.
        assertEquals(List.of(after, after), dependent.hooked);
        // core is assigned only in onEnable, so this shows the dependent was enabled again during
        // the reload.
        assertSame(after, dependent.core);
        // The new analytics starts with empty counters, so the re-enable counts 1 again, not 2.
        assertEquals(1L, after.getAnalytics().getLocalCounters().get("e4Dependent:plugin_enabled"));

        server.close();
        // Startup enable, the reload's disable and re-enable, then the disable at close.
        assertEquals(List.of("plugin_enabled", "plugin_disabled", "plugin_enabled", "plugin_disabled"),
            server.query("SELECT event FROM e4core_plugin_lifecycle WHERE plugin = 'e4Dependent' AND version = '2.1'"));
    }

    @Test
    void reloadReportsADependentThatFailsToEnable(@TempDir Path folder) throws Exception {
        try (TestServer server = new TestServer(folder, null, DEPENDENT)) {
            // Set after startup, so only the re-enable during the reload throws.
            TestDependent.failOnEnable = true;
            assertEquals(List.of("Recargando runtime de e4Core y plugins e4Studio...", "Recarga completada: total=1, recargados=0, fallidos=1",
                "Fallidos: e4Dependent"), server.run("e4core reload"));
        } finally {
            // The flag is static and shared with every other test that uses TestDependent, so it
            // must be reset even when an assertion fails.
            TestDependent.failOnEnable = false;
        }
    }
}
