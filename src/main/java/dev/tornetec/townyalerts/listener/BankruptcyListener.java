/*
 * Turns a Towny town-bankruptcy event into a BankruptcyAlert and drops repeats, keyed by server id
 * and town name. It hands a Discord post and a history write to the plugin's isolation helper as
 * two separately labelled tasks, and each task checks its own setting when it runs.
 */
package dev.tornetec.townyalerts.listener;

import com.palmergames.bukkit.towny.event.economy.TownEntersBankruptcyEvent;

import dev.tornetec.townyalerts.TownyAlertsPlugin;
import dev.tornetec.townyalerts.model.BankruptcyAlert;
import dev.tornetec.townyalerts.storage.StorageEventFactory;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Listens for town bankruptcy events.
 * Handles {@link TownEntersBankruptcyEvent}.
 */
public final class BankruptcyListener implements Listener {

    private final TownyAlertsPlugin plugin;

    public BankruptcyListener(TownyAlertsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fires when a town enters bankruptcy.
     * Creates a {@link BankruptcyAlert} snapshot and optionally sends to Discord.
     *
     * @param event the town bankruptcy event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBankruptcy(TownEntersBankruptcyEvent event) {
        try {
            // The snapshot is taken first because the dedupe key needs the town name.
            BankruptcyAlert alert = this.plugin.events().snapshot(event);

            String key = plugin.storageConfig().serverId() + ":bankruptcy:" + alert.townName();
            // Returns early when dedupe rejects a key such as "s1:bankruptcy:Oakvale"; neither the
            // Discord nor the storage task is then submitted.
            if (!plugin.dedupe().accept(key)) {
                return;
            }

            this.plugin.isolation().execute("Bankruptcy Discord", () -> {
                if (this.plugin.settings().townBankruptcy()) {
                    this.plugin.discord().send("bankruptcy", this.plugin.embeds().createBankruptcyAlert(alert));
                }
            }, "Bankruptcy storage", () -> {
                if (plugin.storageConfig().historyEnabled()) {
                    plugin.storage().persist(StorageEventFactory.bankruptcy(plugin.storageConfig().serverId(), alert));
                }
            });
        } catch (RuntimeException exception) {
            // Any runtime failure in snapshotting, dedupe or task submission is reported here
            // instead of propagating into Towny's event dispatch.
            plugin.listenerFailure("TownEntersBankruptcyEvent", exception);
        }
    }
}
