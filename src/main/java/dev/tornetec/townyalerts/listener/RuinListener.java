/*
 * Turns a Towny town-ruined event into a RuinAlert and drops repeats, keyed by server id and town
 * name. It gives the plugin's isolation helper a Discord post and a history write as two labelled
 * tasks, each gated by its own setting.
 */
package dev.tornetec.townyalerts.listener;

import com.palmergames.bukkit.towny.event.town.TownRuinedEvent;

import dev.tornetec.townyalerts.TownyAlertsPlugin;
import dev.tornetec.townyalerts.model.RuinAlert;
import dev.tornetec.townyalerts.storage.StorageEventFactory;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Listens for town ruin events.
 * Handles {@link TownRuinedEvent}.
 */
public final class RuinListener implements Listener {

    private final TownyAlertsPlugin plugin;

    public RuinListener(TownyAlertsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fires when a town becomes ruined.
     * Creates a {@link RuinAlert} snapshot and optionally sends to Discord.
     *
     * @param event the town ruined event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRuin(TownRuinedEvent event) {
        try {
            RuinAlert alert = this.plugin.events().snapshot(event);

            // Example key: "s1:ruin:Oakvale". A town ruined again under the same name yields the
            // same key, so whether it is reported depends on the dedupe store.
            String key = plugin.storageConfig().serverId() + ":ruin:" + alert.townName();
            if (!plugin.dedupe().accept(key)) {
                return;
            }

            this.plugin.isolation().execute("Ruin Discord", () -> {
                if (this.plugin.settings().townRuined()) {
                    this.plugin.discord().send("ruin", this.plugin.embeds().createRuinAlert(alert));
                }
            }, "Ruin storage", () -> {
                if (plugin.storageConfig().historyEnabled()) {
                    plugin.storage().persist(StorageEventFactory.ruin(plugin.storageConfig().serverId(), alert));
                }
            });
        } catch (RuntimeException exception) {
            // Failures in snapshotting, dedupe or task submission are reported, not rethrown into
            // Towny.
            plugin.listenerFailure("TownRuinedEvent", exception);
        }
    }
}
