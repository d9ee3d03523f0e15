/*
 * Builds a plugins folder for a test, starts the server on it and exposes the running server,
 * e4Core's captured log messages, command dispatch through a recording sender, config rewriting
 * and queries on e4Core's SQLite file. The constructor writes every jar and the config before
 * starting the server, because start loads whatever the folder holds. close stops the server and
 * detaches the log filter. Tests call query after close, once queued writes have drained.
 */
package dev.e4studio.e4core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * The stand-in server on a test folder, with e4Core's plugin.yml and config.yml and the given
 * plugin.yml files as jars in plugins/; their classes load from the test class path. e4Core's log
 * lines are kept.
 */
final class TestServer implements AutoCloseable {

    final Path folder;
    final Server server;
    /**
     * A thread-safe list, so a test can read it while other threads log.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("e4Core");

    TestServer(Path folder, String config, String... pluginYmls) throws Exception {
        this.folder = folder;
        // Creates plugins/e4Core, where writeConfig and query expect config.yml and e4core.db, and
        // uses its parent plugins/ as the jar folder.
        Path plugins = Files.createDirectories(folder.resolve("plugins/e4Core")).getParent();
        Path resources = Path.of("target/classes");
        // Built from target/classes, so the build must have processed the resources before tests
        // run.
        Files.write(plugins.resolve("e4Core.jar"), jar(Map.of("plugin.yml", Files.readAllBytes(resources.resolve("plugin.yml")),
            "config.yml", Files.readAllBytes(resources.resolve("config.yml")))));
        if (config != null) {
            // Written before start, so e4Core reads it on its first enable.
            writeConfig(config);
        }
        for (int i = 0; i < pluginYmls.length; i++) {
            // Jar file names do not matter, because the server keys plug-ins by the name inside
            // plugin.yml.
            Files.write(plugins.resolve("dependent" + i + ".jar"), jar(Map.of("plugin.yml", pluginYmls[i].getBytes())));
        }
        // The filter returns the result of add, which is always true for this list, so every
        // record is still logged as well as kept.
        logger.setFilter(record -> log.add(record.getMessage()));
        server = new Server(folder.toFile());
        server.start();
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    void writeConfig(String config) throws IOException {
        // Replaces the whole file, so any key not given falls back to the code's defaults. A
        // running server sees the change only after a reload.
        Files.writeString(folder.resolve("plugins/e4Core/config.yml"), config);
    }

    List<String> run(String line) {
        return run(new Sender(true), line);
    }

    List<String> run(Sender sender, String line) {
        server.dispatchCommand(sender, line);
        // Returns the sender's live list, which keeps growing if the command replies
        // asynchronously.
        return sender.messages;
    }

    /**
     * The first column of a query on e4Core's SQLite file.
     */
    List<String> query(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        // Opens the file directly rather than through e4Core, so it works after the server has
        // stopped.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/e4Core/e4core.db"));
             ResultSet rows = connection.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    @Override
    public void close() throws Exception {
        server.stop();
        // The logger is shared across tests, so the filter must be removed or later tests would
        // keep writing into this server's log.
        logger.setFilter(null);
    }

    static final class Sender implements CommandSender {

        final List<String> messages = new CopyOnWriteArrayList<>();
        private final boolean admin;

        Sender(boolean admin) {
            this.admin = admin;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Admins are granted only e4core.admin; every other permission is denied to all
            // senders.
            return admin && permission.equals("e4core.admin");
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(PlainTextComponentSerializer.plainText().serialize(message));
        }

        /**
         * Waits up to ten seconds for the async download to send its count of messages.
         */
        List<String> await(int count) throws InterruptedException {
            // Returns early once count messages have arrived; on timeout it returns what came, so
            // a following get can throw IndexOutOfBoundsException.
            for (int i = 0; i < 200 && messages.size() < count; i++) {
                Thread.sleep(50);
            }
            return messages;
        }
    }
}
