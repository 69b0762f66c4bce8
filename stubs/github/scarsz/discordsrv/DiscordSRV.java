/* Stand-in for the DiscordSRV plug-in: once enabled, it holds a connected stand-in JDA. */
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.dependencies.jda.api.JDA;

import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;
    private JDA jda;

    public static DiscordSRV getPlugin() { return plugin; }
    public JDA getJda() { return jda; }

    @Override
    public void onEnable() {
        plugin = this;
        // Set at once here; DiscordSRV sets it only after logging in.
        jda = new JDA();
    }
}
