/*
 * Handles Towny's daily new-day event. It records the cycle's timestamp as a normal run for
 * missed-day detection, deduplicates by server id and event time, and logs the upkeep totals as
 * debug output. Finally it passes a Discord summary and a history write to the isolation helper as
 * two labelled tasks, each gated by its own setting.
 */
package dev.tornetec.townyalerts.listener;

import com.palmergames.bukkit.towny.event.NewDayEvent;

import dev.tornetec.townyalerts.TownyAlertsPlugin;
import dev.tornetec.townyalerts.model.NewDaySummary;
import dev.tornetec.townyalerts.storage.StorageEventFactory;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Listens for Towny's daily NewDayEvent.
 * Handles {@link NewDayEvent}.
 */
public final class NewDayListener implements Listener {

    private final TownyAlertsPlugin plugin;

    public NewDayListener(TownyAlertsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Fires after Towny's daily town and nation upkeep collection.
     * Creates a {@link NewDaySummary} snapshot and optionally sends to Discord.
     *
     * @param event the Towny new-day event
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onNewDay(NewDayEvent event) {
        try {
            NewDaySummary summary = this.plugin.events().snapshot(event);
            // Recorded before the dedupe check, so even a repeated event still marks the cycle as
            // seen, which keeps MissedNewDayService from reporting that cycle as missed.
            this.plugin.cycles().markNormal(summary.timestamp());

            // Keyed on the event's own time rather than the summary timestamp, so a second
            // delivery of the same day produces the same key.
            String key = plugin.storageConfig().serverId() + ":newday:" + event.getTime();
            if (!plugin.dedupe().accept(key)) {
                return;
            }

            this.plugin.debug("NewDayEvent received. Town upkeep collected: " + summary.townUpkeepCollected()
                    + "; nation upkeep collected: " + summary.nationUpkeepCollected());

            this.plugin.isolation().execute("NewDay Discord", () -> {
                if (this.plugin.settings().newDaySummary()) {
                    this.plugin.discord().send("new-day", this.plugin.embeds().createNewDaySummary(summary));
                }
            }, "NewDay storage", () -> {
                if (plugin.storageConfig().historyEnabled()) {
                    plugin.storage().persist(StorageEventFactory.newDay(plugin.storageConfig().serverId(), summary));
                }
            });
        } catch (RuntimeException exception) {
            // Runtime failures are reported rather than thrown back into the event dispatch; if
            // the failure happens before markNormal, the cycle is not recorded.
            plugin.listenerFailure("NewDayEvent", exception);
        }
    }
}
