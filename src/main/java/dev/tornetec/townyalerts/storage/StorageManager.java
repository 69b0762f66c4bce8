/*
 * Holds the current storage back-end and runs every database call on one daemon thread, so the
 * calls run one at a time in the order they are queued. reconfigure swaps the back-end and blocks
 * until its initialize has run, while persist, test and claim capture the back-end that is current
 * when they are called and return at once. Claim results come back on the server thread through
 * the scheduler; test results reach the callback on the worker thread. Logged errors have
 * password= values masked.
 */
package dev.tornetec.townyalerts.storage;

import dev.tornetec.townyalerts.config.StorageConfig;
import dev.tornetec.townyalerts.missed.MissedHistory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the active storage back-end and the one worker thread that all database work runs on.
 * Failures are logged as warnings without secrets and leave the plug-in running.
 */
public final class StorageManager implements MissedHistory {
    private final JavaPlugin plugin;
    /**
     * A single thread means no two storage calls ever overlap, which claim's check-then-store
     * relies on; daemon so the worker cannot keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "TownyAlerts-Storage");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts in memory so calls made before reconfigure still have a target; volatile so a swap is
     * seen by callers on other threads.
     */
    private volatile StorageService service = new MemoryStorageService();

    public StorageManager(JavaPlugin plugin) { this.plugin = plugin; }

    /** Builds the back-end for the settings and initializes it on the worker, waiting until it is done. */
    public void reconfigure(StorageConfig config) {
        StorageService next = switch (config.type()) {
            case MEMORY -> new MemoryStorageService();
            case SQLITE -> new SQLiteStorageService(config, plugin.getDataFolder().toPath());
            case MYSQL, MARIADB -> new JdbcStorageService(config);
        };
        // Swapped before initialization is queued, and a failed initialize only logs a warning, so
        // the new back-end stays in place even when it could not be set up.
        service = next;
        try {
            // get() blocks the caller until initialize has finished; failures of initialize are
            // caught inside the task, so the ExecutionException branch covers only what escapes
            // that inner catch.
            worker.submit(() -> {
                try {
                    next.initialize();
                } catch (Exception e) {
                    warn("Storage initialization failed (" + next.type() + ", " + next.description() + ")", e);
                }
            }).get();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller; the queued initialize may still run
            // afterwards.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            warn("Storage initialization failed", e);
        }
    }

    /** Stores the event in the background. */
    public void persist(StorageEvent event) {
        // Captured now, so an event queued before a reconfigure is stored in the back-end that was
        // current when persist was called.
        StorageService target = service;
        worker.execute(() -> {
            try {
                target.store(event);
            } catch (Exception e) {
                warn("Could not store " + event.eventType(), e);
            }
        });
    }

    /** Checks the connection in the background and passes the outcome, without secrets, to the callback. */
    public void test(Consumer<String> callback) {
        StorageService target = service;
        worker.execute(() -> {
            try {
                target.testConnection();
                // The callback runs on the storage worker, not the server thread, so it must not
                // touch server state that needs the main thread.
                callback.accept("Storage connection test successful (" + target.type() + ").");
            } catch (Exception e) {
                callback.accept("Storage connection test failed (" + target.type() + "): " + safe(e));
            }
        });
    }

    @Override
    public void claim(StorageEvent event, long toleranceMillis, Consumer<Boolean> onClaimed) {
        StorageService target = service;
        worker.execute(() -> {
            boolean claimed = false;
            try {
                // The event is stored only when no NEW_DAY row lies within toleranceMillis of its
                // time; && skips store when one exists, and store returning false for an existing
                // key also gives false, so only one caller wins a cycle.
                claimed = !target.containsNewDayNear(event.serverId(), event.occurredAt().toEpochMilli(), toleranceMillis)
                        && target.store(event);
            } catch (Exception e) {
                warn("Could not claim " + event.eventType(), e);
            }
            // Any failure leaves false; the copy is needed because the lambda below needs an
            // effectively final value.
            boolean result = claimed;
            // Hands the outcome back on the server thread, so onClaimed may use server state.
            plugin.getServer().getScheduler().runTask(plugin, () -> onClaimed.accept(result));
        });
    }

    public StorageType type() { return service.type(); }
    public StorageState state() { return service.state(); }
    public String description() { return service.description(); }

    /** Ends the worker after its queued work. */
    public void close() {
        // After shutdown, further persist, test or claim calls are rejected by the executor with
        // RejectedExecutionException.
        worker.shutdown();
        try {
            // On timeout the remaining work keeps running on the daemon thread until the JVM
            // exits.
            if (!worker.awaitTermination(10, TimeUnit.SECONDS)) plugin.getLogger().warning("Storage work did not finish in time.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void warn(String what, Exception e) { plugin.getLogger().warning(what + ": " + safe(e)); }

    private static String safe(Throwable e) {
        String message = e.getMessage();
        // Case-insensitive, so "PASSWORD=abc&ssl=true" becomes "PASSWORD=***&ssl=true"; a null
        // message falls back to the exception's class name.
        return message == null ? e.getClass().getSimpleName() : message.replaceAll("(?i)(password=)[^&\\s]*", "$1***");
    }
}
