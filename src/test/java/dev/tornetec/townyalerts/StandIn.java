/*
 * Starts TownyAlertsPlugin inside a StandInServer rooted at a given folder and captures everything
 * printed while it runs. start and edit write config.yml from the bundled resource, with the
 * default channel id filled in and any text pairs replaced, before the server is built. The
 * constructor sets the DISCORD_CHANNELS property and sends System.out into an in-memory buffer;
 * output() and run() read that buffer, and rows() reads the SQLite history file over JDBC. close()
 * stops the server and then restores the earlier console, so the buffer still holds the shutdown
 * output.
 */
package dev.tornetec.townyalerts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.StandInServer;

/** Runs the plug-in on the stand-in server in a server root of its own and captures what it prints. */
public final class StandIn implements AutoCloseable {
    /**
     * Both ids are 18 digits, inside the 17 to 20 digits that PluginConfig.validChannelId accepts;
     * edit writes CHANNEL into channel-id, and the constructor passes both ids through
     * DISCORD_CHANNELS.
     */
    public static final String CHANNEL = "123456789012345678";
    public static final String NEW_DAY_CHANNEL = "223456789012345678";
    /**
     * A field initializer runs before the constructor body, so this holds the console that was
     * active before setOut replaced it.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final Path root;
    public final StandInServer server;
    public final TownyAlertsPlugin plugin;

    private StandIn(Path root, boolean withTowny) throws Exception {
        // Set before the server is built and started, so any code that reads the property during
        // start sees both ids.
        System.setProperty("DISCORD_CHANNELS", CHANNEL + "," + NEW_DAY_CHANNEL);
        // Autoflush sends each println into the buffer at once, so run can compare the buffer size
        // before and after the console lines.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        this.root = root;
        this.server = new StandInServer(root);
        this.plugin = (TownyAlertsPlugin) server.start(withTowny);
    }

    /** Starts with config.yml as shipped, channel-id set, and each pair of texts replaced. */
    public static StandIn start(Path root, String... edits) throws Exception {
        // With no edits and an existing config.yml, the file left by an earlier start or edit on
        // the same root is kept; otherwise it is rewritten from the resource.
        if (edits.length > 0 || !Files.exists(config(root))) edit(root, edits);
        return new StandIn(root, true);
    }

    /**
     * Writes no config, so whatever config.yml is under root, or none at all, is what the plug-in
     * finds.
     */
    public static StandIn startWithoutTowny(Path root) throws Exception { return new StandIn(root, false); }

    public static Path config(Path root) { return root.resolve("plugins/TownyAlerts/config.yml"); }

    /** Writes config.yml as shipped, with channel-id set and each pair of texts replaced. */
    public static void edit(Path root, String... edits) throws IOException {
        String yaml;
        try (InputStream in = StandIn.class.getResourceAsStream("/config.yml")) {
            // String.replace is literal and replaces every match; only an empty channel-id gets
            // CHANNEL.
            yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("channel-id: \"\"", "channel-id: \"" + CHANNEL + "\"");
        }
        // Edits are read as (from, to) pairs and applied in order, so a later pair sees the result
        // of earlier ones; an odd count makes edits[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 2) yaml = yaml.replace(edits[i], edits[i + 1]);
        Files.createDirectories(config(root).getParent());
        Files.writeString(config(root), yaml);
    }

    /** Runs the console lines and returns what they printed. */
    public String run(String... lines) {
        // The buffer length before the lines run marks where their output starts, so only what
        // these lines printed is returned.
        int from = out.size();
        for (String line : lines) server.console(line);
        return output().substring(from);
    }

    public String output() { return out.toString(StandardCharsets.UTF_8); }

    /** Rows of the SQLite history as "type town nation mayor amount". */
    public List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        // This is the default sqlite-file under the data folder; with memory storage or history
        // off the file may not exist, and an empty list is returned.
        Path file = root.resolve("plugins/TownyAlerts/townyalerts.db");
        if (!Files.exists(file)) return rows;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
             ResultSet r = c.createStatement().executeQuery(
                     "SELECT event_type,town_name,nation_name,mayor_name,amount FROM townyalerts_events ORDER BY id")) {
            while (r.next()) rows.add(r.getString(1) + " " + r.getString(2) + " " + r.getString(3) + " " + r.getString(4) + " " + r.getObject(5));
        }
        return rows;
    }

    @Override
    public void close() throws InterruptedException {
        // The server stops before System.out is restored, so shutdown messages still land in the
        // buffer and output() can read them after close.
        server.stop();
        System.setOut(console);
    }
}
