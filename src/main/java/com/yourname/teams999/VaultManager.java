/*
 * Keeps one shared chest inventory per team in memory and stores their contents in teamvaults.yml
 * in the plugin data folder. The constructor makes sure the folder and file exist, then reads the
 * YAML once into vaultsConfig. loadVaults rebuilds inventories from its "vaults" section, and
 * openVault creates or resizes one on demand before showing it. saveVault and saveVaults write
 * contents back through that same config object, and each save rewrites the whole file.
 */
package com.yourname.teams999;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

class VaultManager {
    private final Teams999 plugin;
    private File vaultsFile;
    private FileConfiguration vaultsConfig;
    /**
     * Live inventories keyed by team name; entries are added or replaced here but never removed,
     * so getLoadedVaultCount counts every vault loaded or opened since startup.
     */
    private Map<String, Inventory> teamVaults = new HashMap<>();

    public VaultManager(Teams999 plugin) {
        this.plugin = plugin;
        vaultsFile = new File(plugin.getDataFolder(), "teamvaults.yml");
        File parentFolder = vaultsFile.getParentFile();
        // The exists check stops an already present folder from being reported; a failed mkdirs is
        // only logged, and construction goes on.
        if (parentFolder != null && !parentFolder.exists() && !parentFolder.mkdirs()) {
            plugin.getLogger().severe("Could not create shared team echest storage folder: "
                + parentFolder.getAbsolutePath());
        }
        // If the file cannot be created, the error is logged and isStorageReady later reports
        // false because the file is missing.
        if (!vaultsFile.exists()) {
            try {
                vaultsFile.createNewFile();
            } catch (IOException e) {
                plugin.logException("VaultManager constructor could not create teamvaults.yml at "
                    + vaultsFile.getAbsolutePath(), e);
            }
        }
        vaultsConfig = YamlConfiguration.loadConfiguration(vaultsFile);
    }
    
    public void openVault(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Checks run in the order team, world, permission, and the first one that fails sends its
        // message and stops.
        if (!plugin.isVaultEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team echests are disabled in this world.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.VAULT_OPEN)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to access the team echest.");
            return;
        }
        
        // Lower-casing lets names that differ only in case share one entry, matching the
        // lower-cased keys that saveVault writes.
        String teamKey = team.getName().toLowerCase();
        // The size is worked out again on every open, so a change in the team's allowed size takes
        // effect on its next open.
        int targetSize = plugin.getVaultSizeForTeam(team);
        Inventory vault = teamVaults.get(teamKey);
        if (vault == null) {
            // The title embeds the team name, and saveVault parses the name back out of it to find
            // the storage key.
            vault = Bukkit.createInventory(null, targetSize, ChatColor.BLUE + "Team EChest: " + team.getName());
            teamVaults.put(teamKey, vault);
        } else if (vault.getSize() != targetSize && vault.getViewers().isEmpty()) {
            // A vault that is open keeps its size until its last viewer closes it, so no two live
            // copies of it exist.
            vault = resizeVault(vault, targetSize, team.getName());
            teamVaults.put(teamKey, vault);
        }
        
        player.openInventory(vault);
    }
    
    public boolean canDeposit(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) return false;
        return team.hasPermission(player.getUniqueId(), TeamPermission.VAULT_DEPOSIT);
    }
    
    public boolean canWithdraw(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) return false;
        return team.hasPermission(player.getUniqueId(), TeamPermission.VAULT_WITHDRAW);
    }

    public int getLoadedVaultCount() {
        return teamVaults.size();
    }

    public boolean isStorageReady() {
        return vaultsFile != null
            && vaultsFile.exists()
            && vaultsFile.canRead()
            && vaultsFile.canWrite()
            && vaultsConfig != null;
    }

    public File getVaultsFile() {
        return vaultsFile;
    }
    
    /**
     * Copies slot by slot up to the smaller size; for example, shrinking 54 slots to 27 keeps
     * slots 0–26 and leaves out items in 27–53.
     */
    private Inventory resizeVault(Inventory oldVault, int newSize, String teamName) {
        Inventory resized = Bukkit.createInventory(null, newSize, ChatColor.BLUE + "Team EChest: " + teamName);
        ItemStack[] oldContents = oldVault.getContents();
        for (int i = 0; i < Math.min(oldContents.length, newSize); i++) {
            resized.setItem(i, oldContents[i]);
        }
        return resized;
    }
    
    public void saveVault(Inventory inventory, String title) {
        try {
            // The team name is the part of the inventory title after ": "
            String teamName = ChatColor.stripColor(title.substring(title.indexOf(": ") + 2));
            // For "Team EChest: Red" the text after ": " is "Red", which is stored under
            // "vaults.red"; if the title has no ": ", indexOf gives -1, so the name becomes the
            // title minus its first character.
            vaultsConfig.set("vaults." + teamName.toLowerCase(), inventory.getContents());
            vaultsConfig.save(vaultsFile);
            plugin.getLogger().info("Saved vault for team: " + teamName);
        } catch (Exception e) {
            plugin.logException("VaultManager#saveVault for inventory title '" + title + "'", e);
        }
    }
    
    /**
     * Writes every vault in memory under its map key and saves the file once; only IOException is
     * caught, so any other failure reaches the caller.
     */
    public void saveVaults() {
        try {
            for (Map.Entry<String, Inventory> entry : teamVaults.entrySet()) {
                String teamName = entry.getKey();
                Inventory vault = entry.getValue();
                
                vaultsConfig.set("vaults." + teamName, vault.getContents());
            }
            vaultsConfig.save(vaultsFile);
            plugin.getLogger().info("Saved " + teamVaults.size() + " shared team echests.");
        } catch (IOException e) {
            plugin.logException("VaultManager#saveVaults to " + vaultsFile.getAbsolutePath(), e);
        }
    }
    
    public void loadVaults() {
        try {
            if (vaultsConfig.contains("vaults")) {
                for (String teamName : vaultsConfig.getConfigurationSection("vaults").getKeys(false)) {
                    try {
                        Object contents = vaultsConfig.get("vaults." + teamName);

                        // Saved contents may come back as a list or as an array
                        ItemStack[] items;
                        // A list whose elements are not ItemStacks makes toArray throw, and the
                        // per-team catch below then skips only that team.
                        if (contents instanceof List) {
                            List<?> itemsList = (List<?>) contents;
                            items = itemsList.toArray(new ItemStack[0]);
                        } else if (contents instanceof ItemStack[]) {
                            items = (ItemStack[]) contents;
                        } else {
                            // Values of any other type are skipped without a log entry.
                            continue;
                        }

                        Team team = plugin.getTeamManager().getTeamByName(teamName);
                        // The team can be null when no team has this name, so the raw key is used
                        // as the title and null is passed to getVaultSizeForTeam.
                        String displayName = team != null ? team.getName() : teamName;
                        int targetSize = plugin.getVaultSizeForTeam(team);

                        Inventory vault = Bukkit.createInventory(null, targetSize, ChatColor.BLUE + "Team EChest: " + displayName);

                        // Saved slots past the target size are not placed, although the log below
                        // still reports the full saved slot count.
                        for (int i = 0; i < Math.min(items.length, targetSize); i++) {
                            vault.setItem(i, items[i]);
                        }
                        

                        // The config key is used as stored, so openVault only finds this vault if
                        // the key is already lower case.
                        teamVaults.put(teamName, vault);
                        plugin.getLogger().info("Loaded vault for team: " + teamName + " with " + items.length + " saved slots");
                    } catch (Exception e) {
                        plugin.logException("VaultManager#loadVaults failed to load vault for team '" + teamName + "'", e);
                    }
                }
            }
            plugin.getLogger().info("Loaded " + teamVaults.size() + " shared team echests.");
        } catch (Exception e) {
            plugin.logException("VaultManager#loadVaults from " + vaultsFile.getAbsolutePath(), e);
        }
    }
}
