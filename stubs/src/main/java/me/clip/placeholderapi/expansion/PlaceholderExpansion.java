// Stand-in for PlaceholderAPI's PlaceholderExpansion: what an expansion overrides, and register(),
// which hands it to the running PlaceholderAPI plugin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as it was typed. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not running or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin placeholderApi = (PlaceholderAPIPlugin) Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        return placeholderApi != null && placeholderApi.isEnabled() && placeholderApi.register(this);
    }
}
