/*
 * Bukkit plugin entry point that turns Towny events into Discord alerts sent through DiscordSRV.
 * onEnable loads configuration and language, checks that both dependency plugins are enabled,
 * builds the shared services, registers three listeners and the command, then schedules a delayed
 * missed-new-day check. Listeners and the command reach those services through the public
 * accessors. Settings and language sit in volatile fields that reloads replace, and the embed
 * factory and Discord service read them through suppliers, so they see reloaded values without
 * being rebuilt.
 */
package dev.tornetec.townyalerts;

import dev.tornetec.townyalerts.command.TownyAlertsCommand;
import dev.tornetec.townyalerts.config.MissedNewDayConfig;
import dev.tornetec.townyalerts.config.PluginConfig;
import dev.tornetec.townyalerts.config.StorageConfig;
import dev.tornetec.townyalerts.console.StartupBanner;
import dev.tornetec.townyalerts.discord.AlertEmbedFactory;
import dev.tornetec.townyalerts.language.LanguageManager;
import dev.tornetec.townyalerts.listener.BankruptcyListener;
import dev.tornetec.townyalerts.listener.NewDayListener;
import dev.tornetec.townyalerts.listener.RuinListener;
import dev.tornetec.townyalerts.missed.BoundedTownyLogEvidenceSource;
import dev.tornetec.townyalerts.missed.MissedNewDayService;
import dev.tornetec.townyalerts.missed.NewDayCycleCoordinator;
import dev.tornetec.townyalerts.missed.TownyRuntimeScheduleSource;
import dev.tornetec.townyalerts.service.AlertDeduplicationService;
import dev.tornetec.townyalerts.service.DiscordAlertService;
import dev.tornetec.townyalerts.service.DiscordGateway;
import dev.tornetec.townyalerts.service.DiscordSrvGateway;
import dev.tornetec.townyalerts.service.FailureIsolationService;
import dev.tornetec.townyalerts.service.TownyEventService;
import dev.tornetec.townyalerts.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class TownyAlertsPlugin extends JavaPlugin {
    /**
     * Each of these four volatile fields is replaced as a whole by loadSettings, never changed in
     * place, so readers on other threads see a complete old or new object.
     */
    private volatile PluginConfig settings;
    private volatile StorageConfig storageConfig;
    private volatile MissedNewDayConfig missedConfig;
    private LanguageManager languageManager;
    private volatile LanguageManager.Snapshot language;
    private DiscordAlertService discord;
    private AlertEmbedFactory embeds;
    private TownyEventService events;
    private AlertDeduplicationService dedupe;
    private StorageManager storage;
    private FailureIsolationService isolation;
    private NewDayCycleCoordinator cycles;
    /**
     * Set true only after all three listeners are registered, and cleared first thing in
     * onDisable.
     */
    private boolean listenersActive;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so reloadConfig in loadSettings has
        // a file to read.
        saveDefaultConfig();
        languageManager = new LanguageManager(getDataFolder().toPath().resolve("languages"),
                this::installLanguage, getLogger()::warning);
        // Runs before the dependency check, so settings and language are loaded even when the
        // plugin then disables itself.
        loadSettings();
        Plugin towny = getServer().getPluginManager().getPlugin("Towny");
        Plugin discordSrv = getServer().getPluginManager().getPlugin("DiscordSRV");
        // If either plugin is missing or disabled, the method returns before any service exists,
        // and accessors such as storage() return null; onDisable allows for that.
        if (towny == null || !towny.isEnabled() || discordSrv == null || !discordSrv.isEnabled()) {
            getLogger().severe("Towny and DiscordSRV must both be enabled. Disabling TownyAlerts.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        events = new TownyEventService();
        dedupe = new AlertDeduplicationService(Duration.ofMinutes(10), 512);
        // Suppliers, not values, so embeds built after a reload use the current settings and
        // messages.
        embeds = new AlertEmbedFactory(this::settings, () -> language.messages());
        discord = new DiscordAlertService(this, this::settings, new DiscordSrvGateway());
        storage = new StorageManager(this);
        isolation = new FailureIsolationService(this::listenerFailure);
        cycles = new NewDayCycleCoordinator();
        // Storage is configured before any listener is registered.
        storage.reconfigure(storageConfig);
        getServer().getPluginManager().registerEvents(new NewDayListener(this), this);
        getServer().getPluginManager().registerEvents(new BankruptcyListener(this), this);
        getServer().getPluginManager().registerEvents(new RuinListener(this), this);
        listenersActive = true;
        TownyAlertsCommand executor = new TownyAlertsCommand(this);
        PluginCommand cmd = getCommand("townyalerts");
        // getCommand returns null when the command is not declared in plugin.yml; the executor is
        // then simply not attached.
        if (cmd != null) { cmd.setExecutor(executor); cmd.setTabCompleter(executor); }
        if (settings.startupBanner()) {
            // The rendered banner is split on newlines so each line goes to the logger as its own
            // record.
            for (String line : StartupBanner.render(getDescription().getVersion(), language.requested(),
                    language.resolved(), storageConfig.type().name()).split("\\n")) getLogger().info(line);
        }
        logStartup(towny, discordSrv);
        scheduleMissedCheck();
    }

    /**
     * Called by LanguageManager to copy a bundled language resource into the data folder. A
     * symlinked languages directory throws. A resource whose canonical path leaves the data
     * folder, such as "../x.yml", fails the startsWith check and is skipped. An existing file is
     * never overwritten, which keeps user edits.
     */
    private void installLanguage(String resource) {
        try {
            Path languages = getDataFolder().toPath().resolve("languages");
            if (Files.isSymbolicLink(languages)) throw new IllegalStateException("Languages directory must not be a symbolic link");
            File target = new File(getDataFolder(), resource);
            Path base = getDataFolder().getCanonicalFile().toPath();
            Path resolved = target.getCanonicalFile().toPath();
            if (!resolved.startsWith(base)) {
                getLogger().warning("Language resource target escapes the plugin data folder and was ignored.");
                return;
            }
            if (!target.exists()) saveResource(resource, false);
        } catch (IOException e) { throw new IllegalStateException("Could not validate language resource target", e); }
    }

    /**
     * All four parts are parsed into locals first and assigned only after every parse succeeds, so
     * an exception leaves the previous settings in place.
     */
    private void loadSettings() {
        reloadConfig();
        PluginConfig next = PluginConfig.from(getConfig());
        StorageConfig nextStorage = StorageConfig.from(getConfig().getConfigurationSection("storage"));
        MissedNewDayConfig nextMissed = MissedNewDayConfig.from(
                getConfig().getConfigurationSection("missed-new-day"), getLogger()::warning);
        LanguageManager.Snapshot nextLanguage = languageManager.load(next.language());
        this.settings = next;
        this.storageConfig = nextStorage;
        this.missedConfig = nextMissed;
        this.language = nextLanguage;
    }

    /**
     * Storage is reconfigured only after a successful load, and only when enable got far enough to
     * create it.
     */
    public void reloadSettings() {
        try {
            loadSettings();
            if (storage != null) storage.reconfigure(storageConfig);
        } catch (IllegalArgumentException e) {
            getLogger().warning("Configuration reload rejected: " + e.getMessage());
            // The rejection is logged here and also rethrown, so the caller can report it.
            throw e;
        }
    }

    @Override
    public void onDisable() {
        // The flag is cleared before storage closes.
        listenersActive = false;
        if (storage != null) storage.close();
    }

    private void scheduleMissedCheck() {
        // The delay is 7 * 20 = 140 ticks, about seven seconds at the nominal 20 ticks per second.
        // The service is built inside the task, so it uses the storage and missed-day settings
        // current when the task runs.
        getServer().getScheduler().runTaskLater(this, () -> {
            BoundedTownyLogEvidenceSource logs = new BoundedTownyLogEvidenceSource(
                    Path.of("logs", "latest.log"));
            MissedNewDayService service = new MissedNewDayService(
                    Clock.systemUTC(), new TownyRuntimeScheduleSource(), logs, cycles,
                    storage, storageConfig.serverId(),
                    notice -> discord.send("new-day", embeds.createMissedNewDayNotice(
                            missedConfig.lookbackHours(), notice.expected(), notice.detection())));
            service.check(missedConfig);
        }, 7 * 20L);
    }

    private void logStartup(Plugin towny, Plugin discordSrv) {
        getLogger().info("Version: " + getDescription().getVersion());
        getLogger().info("Author: Example Author");
        getLogger().info("Server version: " + getServer().getVersion());
        getLogger().info("Towny version: " + towny.getDescription().getVersion());
        getLogger().info("DiscordSRV version: " + discordSrv.getDescription().getVersion());
        getLogger().info("Towny hook enabled.");
        getLogger().info("DiscordSRV hook enabled.");
        // The channel line appears only for a valid channel id; its wording depends on whether the
        // gateway already reports READY.
        if (settings.validChannelId()) getLogger().info((discord.state() == DiscordGateway.State.READY
                ? "Discord channel resolved: " : "Discord channel configured (not ready yet): ") + settings.channelId());
        getLogger().info("Listening for Towny NewDay events.");
    }

    public PluginConfig settings() { return settings; }
    public LanguageManager.Snapshot language() { return language; }
    public StorageConfig storageConfig() { return storageConfig; }
    public DiscordAlertService discord() { return discord; }
    public AlertEmbedFactory embeds() { return embeds; }
    public TownyEventService events() { return events; }
    public AlertDeduplicationService dedupe() { return dedupe; }
    public StorageManager storage() { return storage; }
    public FailureIsolationService isolation() { return isolation; }
    public NewDayCycleCoordinator cycles() { return cycles; }
    public boolean listenersActive() { return listenersActive; }
    /**
     * Reads settings on each call, so a reload toggles debug output at once.
     */
    public void debug(String message) { if (settings.debug()) getLogger().info(message); }
    /**
     * Passed to FailureIsolationService at enable; logs the exception with its stack trace at
     * WARNING level.
     */
    public void listenerFailure(String event, RuntimeException ex) {
        getLogger().log(Level.WARNING, event + " observation failed; Towny was not modified.", ex);
    }
}
