/*
 * Tests the /e4core command end to end on the test server: the permission refusal, the status,
 * list and usage replies, tab completion, and downloading catalog plug-ins. A local HTTPS server,
 * started once for the class, acts as the catalog download host. It returns a generated e4Example
 * jar for one path and 404 for every other, so downloading e4example succeeds and e4economy fails.
 * Download results arrive asynchronously, so those tests wait on the sender's messages instead of
 * reading the immediate reply.
 */
package dev.e4studio.e4core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dev.e4studio.e4core.api.E4CoreProvider;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The catalog host is this machine (surefire argLine in pom.xml): HTTPS serving e4Example, 404 else.
 */
class E4CoreCommandTest {

    private static HttpsServer catalogHost;

    /**
     * A fresh folder for each test, so every TestServer starts from an empty plugins directory.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void serveCatalog() throws Exception {
        // Regenerated every run, because keytool refuses to add an alias the store already holds.
        Path keystore = Path.of("target/catalog.p12");
        Files.deleteIfExists(keystore);
        // A self-signed RSA key pair whose subject and SAN both name the catalog host, protected
        // by one password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "catalog", "-keyalg", "RSA", "-dname", "CN=downloads.catalog.example",
            "-ext", "SAN=dns:downloads.catalog.example", "-keystore", keystore.toString(), "-storepass", "changeit")
            .inheritIO().start();
        // Exit code 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server key is
        // needed.
        tls.init(keys.getKeyManagers(), null, null);

        // The jar holds only a plugin.yml naming e4Example with TestDependent as its main class,
        // so the downloaded plug-in can load from the test class path.
        byte[] example = TestServer.jar(Map.of("plugin.yml", "name: e4Example\nversion: '1.0'\nmain: dev.e4studio.e4core.TestDependent\n".getBytes()));
        // 443 is the default HTTPS port, so download URLs need no explicit port. A backlog of 0
        // selects the system default.
        catalogHost = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        catalogHost.setHttpsConfigurator(new HttpsConfigurator(tls));
        catalogHost.createContext("/plugins/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/plugins/e4Example-latest.jar");
            // A length of -1 means no body; a 200 sends exactly the jar's bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? example.length : -1);
            if (found) {
                exchange.getResponseBody().write(example);
            }
            // Ends the exchange in both the 200 and the 404 case.
            exchange.close();
        });
        catalogHost.start();
    }

    @AfterAll
    static void stopCatalog() {
        catalogHost.stop(0);
    }

    @Test
    void senderWithoutPermissionGetsOnlyTheRefusal() throws Exception {
        try (TestServer server = new TestServer(folder, null)) {
            // The bare command and every subcommand, download included, get exactly the one
            // refusal line.
            for (String line : List.of("e4core", "e4core status", "e4core reload", "e4core list", "e4core download e4example")) {
                assertEquals(List.of("No tienes permiso para usar este comando."), server.run(new TestServer.Sender(false), line));
            }
        }
    }

    @Test
    void statusIsTheDefaultSubcommand() throws Exception {
        try (TestServer server = new TestServer(folder, null)) {
            // Bare e4core gives the status. The count is 0 because only e4Core is installed.
            assertEquals(List.of("[e4Core] Estado:", "- Versión: 1.0.0", "- Database: ON (SQLITE)", "- Analytics: ON", "- Plugins e4 detectados: 0"),
                server.run("e4core"));
        }
    }

    @Test
    void listShowsTheCatalogKeysAndUnknownSubcommandsTheUsage() throws Exception {
        try (TestServer server = new TestServer(folder, null)) {
            assertEquals(List.of("Catálogo: e4example, e4economy, e4survival, e4moderation"), server.run("e4core list"));
            assertEquals(List.of("Uso: /e4core [status|reload|list|download <pluginName|id>]"), server.run("e4core borrar"));
        }
    }

    @Test
    void tabCompletionSuggestsSubcommandsAndCatalogNames() throws Exception {
        try (TestServer server = new TestServer(folder, null)) {
            CommandSender console = new TestServer.Sender(true);
            // A partial word filters subcommands by prefix, so d matches only download.
            assertEquals(List.of("download"), server.server.tabComplete(console, "e4core d"));
            // A trailing space starts an empty word, which matches all four subcommands in their
            // declared order.
            assertEquals(List.of("status", "reload", "list", "download"), server.server.tabComplete(console, "e4core "));
            // e4e matches catalog names without regard to case, and completions use the
            // capitalized names, while list shows the lowercase keys.
            assertEquals(List.of("e4Example", "e4Economy"), server.server.tabComplete(console, "e4core download e4e"));
        }
    }

    @Test
    void downloadSavesLoadsAndEnablesTheCatalogPlugin() throws Exception {
        // With auto-enable false the jar is saved but not loaded.
        try (TestServer server = new TestServer(folder, "downloads:\n  auto-enable: false\n")) {
            TestServer.Sender admin = new TestServer.Sender(true);
            server.run(admin, "e4core download e4example");
            // The result is the second of the two messages this sender receives.
            assertEquals("Plugin descargado correctamente en /plugins. Actívalo manualmente o reinicia el servidor.", admin.await(2).get(1));
            // Saved under the capitalized name e4Example even though the command used the
            // lowercase key.
            assertTrue(Files.exists(folder.resolve("plugins/e4Example.jar")));
            assertEquals(null, server.server.getPluginManager().getPlugin("e4Example"));

            // The new config takes effect only at the reload below.
            server.writeConfig("downloads:\n  auto-enable: true\n");
            server.run("e4core reload");
            // A new sender, so message indexes start at zero again.
            admin = new TestServer.Sender(true);
            server.run(admin, "e4core download e4Example");
            assertEquals("Plugin e4Example instalado y activado correctamente.", admin.await(2).get(1));
            assertTrue(server.server.getPluginManager().getPlugin("e4Example").isEnabled());

            admin = new TestServer.Sender(true);
            // The plug-in is already loaded, so this download ends by asking for a restart.
            server.run(admin, "e4core download e4example");
            assertTrue(admin.await(2).get(1).contains("ya estaba cargado. Reinicia el servidor"));
            // The reload replaced the analytics service, so the download made before it is not
            // counted; the two downloads after it make 2.
            assertEquals(2L, E4CoreProvider.require().getAnalytics().getLocalCounters().get("e4Core:plugin_download_success"));
        }
    }

    @Test
    void downloadErrors() throws Exception {
        try (TestServer server = new TestServer(folder, null)) {
            // With no argument, download replies with its own usage line.
            assertEquals(List.of("Uso: /e4core download <pluginName|id>"), server.run("e4core download"));
            // An unknown name is rejected with a pointer to the list subcommand.
            assertEquals(List.of("Plugin no encontrado en catálogo: e4nada", "Usa /e4core list para ver opciones."), server.run("e4core download e4nada"));

            TestServer.Sender admin = new TestServer.Sender(true);
            server.run(admin, "e4core download e4economy");
            // e4economy is in the catalog but the host answers 404, so the error carries the HTTP
            // status and the key.
            assertEquals("Error al descargar plugin: HTTP 404 al descargar e4economy", admin.await(2).get(1));
            assertEquals(1L, E4CoreProvider.require().getAnalytics().getLocalCounters().get("e4Core:plugin_download_fail"));
            // No file is left behind by the failed download.
            assertFalse(Files.exists(folder.resolve("plugins/e4Economy.jar")));

            server.writeConfig("downloads:\n  enabled: false\n");
            server.run("e4core reload");
            // With downloads.enabled false, even a valid catalog name is refused.
            assertEquals(List.of("Las descargas están deshabilitadas en config.yml"), server.run("e4core download e4example"));
        }
    }
}
