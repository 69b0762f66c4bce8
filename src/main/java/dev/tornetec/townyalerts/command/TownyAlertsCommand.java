/*
 * Handles the admin command and its tab completion. Every call first checks the admin permission,
 * then routes on the first argument to a status report, a test alert, a settings reload or the
 * storage subcommand. All of these read shared services from the plugin object. The storage test
 * reports back through a callback that is moved onto the main server thread before it messages the
 * sender.
 */
package dev.tornetec.townyalerts.command;

import dev.tornetec.townyalerts.TownyAlertsPlugin;
import dev.tornetec.townyalerts.service.DiscordGateway;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class TownyAlertsCommand implements CommandExecutor, TabCompleter {
    private final TownyAlertsPlugin plugin;

    public TownyAlertsCommand(TownyAlertsPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before routing, so no subcommand, including the default
        // status, runs for a sender without it.
        if (!sender.hasPermission("townyalerts.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission.");
            return true;
        }
        // No arguments falls back to the status report; lowercasing lets "RELOAD" and "reload"
        // match the same case.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        switch (sub) {
            case "status" -> status(sender);
            case "test" -> {
                plugin.discord().send(plugin.embeds().createTestAlert());
                sender.sendMessage(ChatColor.GREEN + "Test alert queued.");
            }
            case "reload" -> {
                try {
                    // Only IllegalArgumentException is caught and shown to the sender; any other
                    // exception from the reload leaves this method.
                    plugin.reloadSettings();
                    sender.sendMessage(ChatColor.GREEN + "TownyAlerts configuration and storage reloaded.");
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(ChatColor.RED + "Reload rejected: " + e.getMessage());
                }
            }
            case "storage" -> storage(sender, args);
            default -> sender.sendMessage(ChatColor.YELLOW + "Usage: /townyalerts <status|test|reload|storage>");
        }
        // Returning true on every path, usage included, keeps Bukkit from also printing the
        // command's registered usage text.
        return true;
    }

    private void status(CommandSender sender) {
        PluginManager pm = plugin.getServer().getPluginManager();
        Plugin towny = pm.getPlugin("Towny");
        Plugin discordSrv = pm.getPlugin("DiscordSRV");
        sender.sendMessage(ChatColor.GOLD + "TownyAlerts " + plugin.getDescription().getVersion() + " — Example Author");
        sender.sendMessage("Server: " + plugin.getServer().getVersion());
        // The version is read only when the plugin lookup returned non-null, so a missing
        // dependency prints just "not detected".
        sender.sendMessage("Towny: " + detected(towny != null) + (towny == null ? "" : " (" + towny.getDescription().getVersion() + ")"));
        sender.sendMessage("DiscordSRV: " + detected(discordSrv != null) + (discordSrv == null ? "" : " (" + discordSrv.getDescription().getVersion() + ")"));
        sender.sendMessage("JDA ready: " + (plugin.discord().state() == DiscordGateway.State.READY));
        sender.sendMessage("Channel ID: " + plugin.settings().channelId());
        sender.sendMessage("Channel found: " + (plugin.discord().state() == DiscordGateway.State.READY));
        sender.sendMessage("Listeners active: " + plugin.listenersActive());
        sender.sendMessage("Language requested: " + plugin.language().requested());
        sender.sendMessage("Language resolved: " + plugin.language().resolved());
        sender.sendMessage("Language file: " + plugin.language().fileName());
        storageStatus(sender);
    }

    private void storage(CommandSender sender, String[] args) {
        // Only a second argument other than "status" takes this branch; "/townyalerts storage" and
        // "storage status" both fall through to the status lines below.
        if (args.length >= 2 && !args[1].equalsIgnoreCase("status")) {
            if (args[1].equalsIgnoreCase("test")) {
                sender.sendMessage(ChatColor.YELLOW + "Testing storage asynchronously…");
                // The storage test reports through a callback, and runTask moves the reply onto
                // the main server thread before it messages the sender. A message containing
                // "successful" is shown in green and any other in red.
                plugin.storage().test(message -> plugin.getServer().getScheduler().runTask(plugin,
                        () -> sender.sendMessage((message.contains("successful") ? ChatColor.GREEN : ChatColor.RED) + message)));
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /townyalerts storage <status|test>");
            }
            return;
        }
        storageStatus(sender);
    }

    private void storageStatus(CommandSender sender) {
        // Shared by the full status report and the storage subcommand, so both print the same four
        // lines.
        sender.sendMessage("Storage type: " + plugin.storage().type());
        sender.sendMessage("Storage state: " + plugin.storage().state());
        sender.sendMessage("Server ID: " + plugin.storageConfig().serverId());
        sender.sendMessage("Storage target: " + plugin.storage().description());
    }

    private String detected(boolean value) { return value ? "detected" : "not detected"; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are the options that start with the typed text in lowercase; for example
        // "st" yields status and storage, and an empty argument yields all four.
        if (args.length == 1) return List.of("status", "test", "reload", "storage").stream()
                .filter(x -> x.startsWith(args[0].toLowerCase())).toList();
        // Second-level suggestions are offered only after "storage"; any other position gets an
        // empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("storage"))
            return List.of("status", "test").stream()
                    .filter(x -> x.startsWith(args[1].toLowerCase())).toList();
        return List.of();
    }
}
