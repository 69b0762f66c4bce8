/*
 * Stand-in for the Minecraft server (the host's part, and no more): it enables stand-in Towny and DiscordSRV
 * plug-ins, loads the plug-in that plugin.yml names with the directory it starts in as the server root, runs
 * everything on one server thread, and reads console lines from standard input; it is also the console.
 */
package org.bukkit;

import com.palmergames.bukkit.towny.event.NewDayEvent;
import com.palmergames.bukkit.towny.event.economy.TownEntersBankruptcyEvent;
import com.palmergames.bukkit.towny.event.town.TownRuinedEvent;
import com.palmergames.bukkit.towny.object.Town;

import github.scarsz.discordsrv.DiscordSRV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, CommandSender {
    private static final Logger LOG = Logger.getLogger("Minecraft");
    private final Path root;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledThreadPoolExecutor thread = new ScheduledThreadPoolExecutor(1, task -> {
        Thread t = new Thread(task, "Server thread");
        t.setDaemon(true);
        return t;
    });

    public StandInServer(Path root) {
        this.root = root;
        thread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        Logger log = Logger.getLogger("");
        for (Handler handler : log.getHandlers()) log.removeHandler(handler);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                System.out.println("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()
                        + (r.getThrown() == null ? "" : ": " + r.getThrown()));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath());
        server.start(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) server.console(line);
        server.stop();
    }

    /** A stand-in setting: the system property of that name, else the environment variable, else the default. */
    public static String setting(String name, String def) {
        String value = System.getProperty(name, System.getenv(name));
        return value == null || value.isBlank() ? def : value;
    }

    /** Enables the stand-in Towny (when asked) and DiscordSRV, then the plug-in that plugin.yml names. */
    public JavaPlugin start(boolean withTowny) throws Exception {
        if (withTowny) enable(new JavaPlugin() { }, "Towny", "0.101.2.0", Map.of());
        enable(new DiscordSRV(), "DiscordSRV", "1.29.0", Map.of());
        YamlConfiguration yml;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"),
                StandardCharsets.UTF_8)) {
            yml = YamlConfiguration.loadConfiguration(reader);
        }
        Map<String, PluginCommand> own = new HashMap<>();
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) for (String name : section.getKeys(false)) own.put(name, new PluginCommand());
        commands.putAll(own);
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getString("main")).getDeclaredConstructor().newInstance();
        return enable(plugin, yml.getString("name"), yml.getString("version"), own);
    }

    private JavaPlugin enable(JavaPlugin plugin, String name, String version, Map<String, PluginCommand> own) {
        plugin.init(this, new PluginDescriptionFile(name, version), root.resolve("plugins").resolve(name).toFile(), own);
        plugins.put(name, plugin);
        onServerThread(() -> plugin.setEnabled(true));
        return plugin;
    }

    /** Runs one console line on the server thread, as the console. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        onServerThread(() -> {
            if (commands.containsKey(words[0])) commands.get(words[0]).execute(this, words[0], args);
            else if (words[0].equals("towny") && args.length > 0) callEvent(townyEvent(args));
            else if (!words[0].isEmpty()) sendMessage("Unknown command. Lines: townyalerts <args>, towny newday|bankrupt|ruin ..., stop");
        });
    }

    private static Event townyEvent(String[] a) {
        return switch (a[0]) {
            case "newday" -> {
                Map<String, List<String>> lists = new HashMap<>();
                for (int i = 3; i < a.length; i++) {
                    String[] option = a[i].split("=", 2);
                    lists.put(option[0], List.of(option[1].split(",")));
                }
                yield new NewDayEvent(System.currentTimeMillis(), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        lists.getOrDefault("bankrupt", List.of()), lists.getOrDefault("fallen", List.of()),
                        lists.getOrDefault("fallen-nations", List.of()));
            }
            case "bankrupt" -> new TownEntersBankruptcyEvent(
                    new Town(a[1], a[2], nation(a[3]), Integer.parseInt(a[5])), Double.parseDouble(a[4]));
            case "ruin" -> new TownRuinedEvent(new Town(a[1], null, nation(a[3]), Integer.parseInt(a[4])), a[2]);
            default -> throw new IllegalArgumentException("Unknown towny line: " + a[0]);
        };
    }

    private static String nation(String value) { return value.equals("-") ? null : value; }

    /** Disables every plug-in, the last enabled first, runs the tasks already due and stops the server thread. */
    public void stop() throws InterruptedException {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        Collections.reverse(all);
        onServerThread(() -> all.forEach(plugin -> plugin.setEnabled(false)));
        thread.shutdown();
        thread.awaitTermination(5, TimeUnit.SECONDS);
    }

    private void onServerThread(Runnable task) {
        try {
            thread.submit(() -> run(task)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "A task on the server thread failed", e);
        }
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    /**
     * Only clears the enabled flag, unlike Bukkit, which also cancels the plug-in's tasks and
     * unregisters its listeners; here its handlers stay registered.
     */
    @Override public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

    /**
     * Ignores the plugin argument and takes any public annotated method with one parameter, with
     * no priority or ignoreCancelled; callEvent then runs handlers in registration order, unlike
     * Bukkit, which orders them by priority.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(Map.entry(listener, method));
    }

    /**
     * Runs handlers on whatever thread calls it, with no check that synchronous events come from
     * the server thread as Bukkit makes.
     */
    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    @Override public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    /**
     * Returns nothing and silently drops the task once the server thread is shut down, unlike
     * Bukkit, which returns a BukkitTask.
     */
    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long ticks) {
        if (!thread.isShutdown()) thread.schedule(() -> run(task), ticks * 50, TimeUnit.MILLISECONDS);
    }

    @Override public void sendMessage(String message) { System.out.println(message.replaceAll("\u00a7.", "")); }
    @Override public boolean hasPermission(String permission) { return true; }
}
