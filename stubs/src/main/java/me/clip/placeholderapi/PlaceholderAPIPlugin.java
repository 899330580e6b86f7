// Stand-in for the PlaceholderAPI plugin: built into the stand-in server, it holds the
// registered expansions by identifier.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    public boolean register(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier().toLowerCase();
        if (expansions.putIfAbsent(identifier, expansion) != null) {
            return false;
        }
        getLogger().info("Successfully registered expansion: " + identifier + " [" + expansion.getVersion() + "] by "
            + expansion.getAuthor() + (expansion.persist() ? " (persists across reloads)" : ""));
        return true;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase());
    }
}
