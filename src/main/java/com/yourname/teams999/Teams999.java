/*
 * Runs a Bukkit team plugin. onEnable reads config.yml into the fields below, builds the team,
 * alliance and vault managers, loads data.yml and vault storage, starts repeating tasks, and logs
 * a feature check. The /team and /ally commands go through onCommand and handleAllyCommand, which
 * hand the work to the managers. Event handlers limit echest deposits and withdrawals, cancel
 * damage between teammates and allies, and send chat to team or ally channels. The managers read
 * settings through the public getters. Limits that depend on team level come from member-count
 * thresholds, and money costs go through a reflective Vault bridge that drops itself after any
 * failure.
 */
package com.yourname.teams999;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

public class Teams999 extends JavaPlugin implements Listener {
    /**
     * The three managers are created in onEnable and each is passed this plugin. Almost every
     * command branch and event handler calls into them, so they must exist before any command or
     * event is handled.
     */
    private TeamManager teamManager;
    private AllianceManager allianceManager;
    private VaultManager vaultManager;
    /**
     * dataFile and dataConfig are set by loadData. saveData writes to the file only when
     * dataConfig is non-null, so a data.yml that failed to load is never overwritten.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    /**
     * A null bridge means there is no economy. setupEconomy sets it, and any failed bridge call
     * sets it back to null. From then on hasEconomy is false and the effective invite and rename
     * costs are 0. In this class, setupEconomy is called only from onEnable, so /team reload does
     * not restore it.
     */
    private EconomyBridge economyBridge = null;
    
    /**
     * Stored in milliseconds. loadConfigSettings multiplies the configured minutes by 60,000, so
     * the default of 5 becomes 300,000.
     */
    private long inviteExpiryMillis;
    private int maxTeamSize;
    private double teamInviteCost;
    private double teamRenameCost;
    private int teamRenameCooldown;
    private int homeTeleportCooldownSeconds;
    /**
     * A regex string. Only the diagnostics pass compiles it, and an invalid pattern is reported
     * there without being replaced.
     */
    private String teamNameFormat;
    /**
     * loadConfigSettings sets this field, defaultTeamPvpEnabled and randomTeamColors to false on
     * every load; none of the three is read from config.
     */
    private boolean teamNameBracketsEnabled;
    private boolean defaultTeamPvpEnabled;
    private boolean allianceFriendlyFire;
    private int maxTeamHomes;
    private int maxAlliances;
    private int allyBreakCooldownMinutes;
    private int baseVaultSize;
    private boolean randomTeamColors;
    private String startingRoleName;
    /**
     * When false, updatePlayerDisplay and onPlayerQuit do nothing, and onEnable never schedules
     * the display refresh task. The task is created only in onEnable, so changing this flag with a
     * reload does not start or stop it.
     */
    private boolean directDisplayFormattingEnabled;
    private boolean publicChatFormattingEnabled;
    /**
     * Keyed by lowercase role key ("leader", "coleader", "member"). Callers get fresh copies
     * through createConfiguredDefaultRoles rather than these instances.
     */
    private Map<String, Role> defaultRoleTemplates;
    /**
     * A TreeMap from level number to the member count that level requires, so it is walked in
     * ascending level order. loadConfigSettings adds level 1 needing 1 member when config leaves
     * level 1 out.
     */
    private Map<Integer, Integer> teamLevelThresholds;
    /**
     * These per-level maps go from a level to a value. getLevelBasedInt and
     * getEffectiveDailyWithdrawLimit use the entry with the highest key that does not exceed the
     * team's level, and fall back to the flat setting when no key qualifies.
     */
    private Map<Integer, Integer> maxHomesByLevel;
    private Map<Integer, Integer> maxAlliancesByLevel;
    private Map<Integer, Integer> vaultSizeByLevel;
    private Map<Integer, Double> withdrawLimitMultiplierByLevel;
    /**
     * The world toggle sets hold trimmed, lowercased world names. The is...EnabledInWorld checks
     * lowercase the name they are given before the lookup.
     */
    private Set<String> teamChatDisabledWorlds;
    private Set<String> homesDisabledWorlds;
    private Set<String> vaultDisabledWorlds;
    private Set<String> pvpProtectionDisabledWorlds;
    /**
     * Cleared on every loadData, and saveData always writes it as an empty list. Only
     * toggleRoleDisplay adds to it.
     */
    private Set<UUID> rolesEnabled;
    /**
     * toggleTeamChat and toggleAllyChat remove the player from the other set whenever they add
     * them, so a player is normally in at most one channel. onPlayerChat checks team chat first
     * anyway.
     */
    private Set<UUID> teamChatEnabled; // Players with team chat enabled
    private Set<UUID> allyChatEnabled; // Players with ally chat enabled
    /**
     * Both flags are set in onEnable and read only by the diagnostics pass.
     */
    private boolean placeholderApiAvailable;
    private boolean placeholderExpansionRegistered;

    /**
     * Used only to complete the first argument of /team. onCommand also accepts some words not
     * listed here, such as "motd", "role" and "showrole"; each of these just replies with a fixed
     * message.
     */
    private static final List<String> TEAM_SUBCOMMANDS = Arrays.asList(
        "create", "disband", "invite", "accept", "leave", "promote", "demote",
        "info", "level", "online", "list", "sethome", "home", "delhome",
        "setwarp", "warp", "delwarp", "warplist", "chat", "ally", "rename",
        "echest", "pvp", "color", "colors", "kick", "transfer", "mute", "trust",
        "reload"
    );
    /**
     * Completion lists for tabCompleteRole. The first entries are matched at argument index 1 and
     * the perm entries at index 2, because index 0 holds "role".
     */
    private static final List<String> ROLE_SUBCOMMANDS = Arrays.asList("create", "delete", "list", "info", "assign", "perm");
    private static final List<String> ROLE_PERM_SUBCOMMANDS = Arrays.asList("add", "remove");
    /**
     * Completes the first argument of /ally and the second argument of /team ally, because
     * tabCompleteTeam strips the leading "ally" before delegating.
     */
    private static final List<String> ALLY_SUBCOMMANDS = Arrays.asList("invite", "accept", "decline", "break", "chat", "list", "help");

    @Override
    public void onEnable() {
        // The whole startup runs in one try block. Any failure is logged with context and rethrown
        // as IllegalStateException, so the server reports the plugin as failing to enable.
        try {
            getLogger().info("[Diagnostics] Teams999 startup diagnostics beginning...");
            // Runs first because data.yml and vault storage are created inside this folder. It
            // throws if the path is a plain file or cannot be created.
            ensureDataFolderReady();

            // Vault
            if (!setupEconomy()) {
                getLogger().info("Vault economy provider not found. Startup diagnostics will report whether any configured costs require it.");
            }

            // The managers are built before any load call because loadData and loadVaults pass the
            // loaded configuration into them.
            teamManager = new TeamManager(this);
            allianceManager = new AllianceManager(this);
            vaultManager = new VaultManager(this);
            getServer().getPluginManager().registerEvents(this, this);

            rolesEnabled = new HashSet<>();
            // The chat toggles are also read from the async chat thread.
            teamChatEnabled = ConcurrentHashMap.newKeySet();
            allyChatEnabled = ConcurrentHashMap.newKeySet();
            // saveDefaultConfig copies the bundled config.yml only when none exists. Settings are
            // loaded before data and vaults so the getters return configured values by the time
            // the managers load.
            saveDefaultConfig();
            loadConfigSettings();
            loadData();
            vaultManager.loadVaults();

            // Timer delays and periods are in ticks: 6000 ticks is 5 minutes at the normal 20
            // ticks per second. Each task catches its own exceptions, so a failed run is logged
            // and the timer keeps firing.
            new BukkitRunnable() {
                public void run() {
                    try {
                        teamManager.cleanupExpiredInvites();
                    } catch (Exception e) {
                        logException("Scheduled task TeamManager#cleanupExpiredInvites", e);
                    }
                }
            }.runTaskTimer(this, 6000L, 6000L);

            new BukkitRunnable() {
                public void run() {
                    try {
                        vaultManager.saveVaults();
                        getLogger().info("Auto-saved all shared team echests.");
                    } catch (Exception e) {
                        logException("Scheduled task VaultManager#saveVaults", e);
                    }
                }
            }.runTaskTimer(this, 6000L, 6000L);

            // The refresh first runs after 100 ticks and then every 200 ticks (10 seconds). The
            // loop right after it formats players who are already online, for example when the
            // plugin is enabled on a running server.
            if (directDisplayFormattingEnabled) {
                new BukkitRunnable() {
                    public void run() {
                        try {
                            refreshAllPlayerDisplays();
                        } catch (Exception e) {
                            logException("Scheduled task Teams999#refreshAllPlayerDisplays", e);
                        }
                    }
                }.runTaskTimer(this, 100L, 200L);

                for (Player online : Bukkit.getOnlinePlayers()) {
                    updatePlayerDisplay(online);
                }
            } else {
                getLogger().info("Direct player display formatting is disabled. Use PlaceholderAPI placeholders such as %teams999_team% in your chat/tab/name plugins.");
            }

            // PlaceholderAPI is detected only by whether a plugin with that name is loaded. The
            // result of register() is kept only for the diagnostics line.
            placeholderApiAvailable = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
            placeholderExpansionRegistered = false;
            if (placeholderApiAvailable) {
                placeholderExpansionRegistered = new Teams999PlaceholderExpansion(this).register();
                if (placeholderExpansionRegistered) {
                    getLogger().info("PlaceholderAPI support enabled.");
                } else {
                    getLogger().warning("PlaceholderAPI was found, but the Teams999 placeholder expansion did not register.");
                }
            }
            // Both checks only write to the log. Startup continues even when permission nodes are
            // missing or a feature reports ERROR.
            validateExternalPermissionNodes();
            logStartupDiagnosticsSafely("Startup");

            getLogger().info("Teams999 plugin has been enabled!");
        } catch (Exception e) {
            logException("Fatal startup failure in Teams999#onEnable", e);
            throw new IllegalStateException("Teams999 failed to enable cleanly", e);
        }
    }

    /**
     * Loads Vault's Economy interface by name through Vault's own class loader, so this class
     * compiles without Vault. Returns false and leaves economyBridge null when Vault is missing or
     * disabled, when no Economy service is registered, or when the interface lacks a method the
     * bridge needs (NoSuchMethodException is a ReflectiveOperationException). LinkageError is
     * caught as well, for incompatible class versions.
     */
    private boolean setupEconomy() {
        economyBridge = null;
        Plugin vaultPlugin = getServer().getPluginManager().getPlugin("Vault");
        if (vaultPlugin == null || !vaultPlugin.isEnabled()) {
            return false;
        }
        try {
            Class<?> economyClass = Class.forName(
                "net.milkbowl.vault.economy.Economy",
                true,
                vaultPlugin.getClass().getClassLoader()
            );
            // The services registration is looked up with the reflectively loaded class, so its
            // provider is typed only as Object. All later calls go through EconomyBridge.
            RegisteredServiceProvider<?> rsp = getServer().getServicesManager().getRegistration(economyClass);
            if (rsp == null || rsp.getProvider() == null) {
                return false;
            }
            economyBridge = new EconomyBridge(rsp.getProvider(), economyClass);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            logException("Vault economy hook Teams999#setupEconomy", e);
            economyBridge = null;
            return false;
        }
    }

    /**
     * Returns quietly when the folder already exists as a directory. Throws IllegalStateException
     * when the path is a regular file or mkdirs fails, which aborts onEnable through its catch
     * block.
     */
    private void ensureDataFolderReady() {
        File folder = getDataFolder();
        if (folder.exists()) {
            if (!folder.isDirectory()) {
                throw new IllegalStateException("Plugin data path exists but is not a directory: " + folder.getAbsolutePath());
            }
            return;
        }
        if (!folder.mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder: " + folder.getAbsolutePath());
        }
    }

    /**
     * Called from onEnable and from /team reload. Each call replaces every setting, map and set
     * outright instead of merging, so keys removed from config fall back to the defaults given
     * here.
     */
    private void loadConfigSettings() {
        FileConfiguration config = getConfig();
        // The long literals keep the arithmetic in long: 5 minutes becomes 5 × 60 × 1000 = 300,000
        // ms.
        inviteExpiryMillis = config.getLong("team.invite-expiry", 5L) * 60L * 1000L;
        maxTeamSize = config.getInt("team.max-size", 10);
        // The team size never drops below 2; a configured 0 or 1 becomes 2.
        if (maxTeamSize < 2) {
            maxTeamSize = 2;
        }

        teamInviteCost = config.getDouble("team.invite-cost", 0.0);
        teamRenameCost = config.getDouble("team.rename-cost", 1000.0);
        teamRenameCooldown = config.getInt("team.rename-cooldown", 60);
        // Negative cooldowns are clamped to 0, which means no cooldown.
        homeTeleportCooldownSeconds = Math.max(0, config.getInt("team.home-teleport-cooldown-seconds", 0));
        teamNameFormat = config.getString("team.name-format", "^[a-zA-Z0-9_]{3,16}$");
        teamNameBracketsEnabled = false;
        defaultTeamPvpEnabled = false;
        allianceFriendlyFire = config.getBoolean("alliances.friendly-fire", false);
        maxTeamHomes = config.getInt("team.max-homes", 3);
        maxAlliances = config.getInt("alliances.max-alliances", 3);
        allyBreakCooldownMinutes = Math.max(0, config.getInt("alliances.break-cooldown-minutes", 0));
        // The base size is clamped and rounded to whole rows of 9 by sanitizeVaultSize; for
        // example, 40 becomes 36.
        baseVaultSize = sanitizeVaultSize(config.getInt("vault.base-size", 54));
        randomTeamColors = false;
        directDisplayFormattingEnabled = config.getBoolean("display.apply-team-prefixes", false);
        publicChatFormattingEnabled = config.getBoolean("chat.format-public-chat", false);
        teamLevelThresholds = parseIntegerMap(config.getConfigurationSection("team-levels.member-thresholds"));
        // Ensures getTeamLevel and showTeamLevel always have a level 1 that any team with at least
        // one member reaches. An explicit level 1 entry in config is kept as it is.
        if (!teamLevelThresholds.containsKey(1)) {
            teamLevelThresholds.put(1, 1);
        }
        maxHomesByLevel = parseIntegerMap(config.getConfigurationSection("limits.homes.by-level"));
        maxAlliancesByLevel = parseIntegerMap(config.getConfigurationSection("limits.alliances.by-level"));
        vaultSizeByLevel = parseIntegerMap(config.getConfigurationSection("limits.vault-size.by-level"));
        withdrawLimitMultiplierByLevel = parseDoubleMap(config.getConfigurationSection("limits.daily-withdrawals.team-level-multiplier"));
        teamChatDisabledWorlds = parseWorldSet(config.getStringList("world-toggles.team-chat-disabled-worlds"));
        homesDisabledWorlds = parseWorldSet(config.getStringList("world-toggles.homes-disabled-worlds"));
        vaultDisabledWorlds = parseWorldSet(config.getStringList("world-toggles.vault-disabled-worlds"));
        pvpProtectionDisabledWorlds = parseWorldSet(config.getStringList("world-toggles.pvp-protection-disabled-worlds"));
        defaultRoleTemplates = buildDefaultRoleTemplates(config);
        // The configured name is lowercased before the lookup, so "Member" matches the "member"
        // template. A name that matches no template is logged and replaced with "member".
        startingRoleName = config.getString("roles.starting-role", "member").toLowerCase();
        if (!defaultRoleTemplates.containsKey(startingRoleName)) {
            getLogger().warning("Invalid roles.starting-role '" + startingRoleName + "'. Falling back to 'member'.");
            startingRoleName = "member";
        }
    }

    /**
     * Keys that are not whole numbers are skipped without a warning, and values are read with
     * ConfigurationSection.getInt, so a non-numeric value reads as 0. A missing section gives an
     * empty map, which makes the level lookups use their flat defaults.
     */
    private Map<Integer, Integer> parseIntegerMap(ConfigurationSection section) {
        Map<Integer, Integer> values = new TreeMap<>();
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            try {
                int level = Integer.parseInt(key);
                values.put(level, section.getInt(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    /**
     * Same parsing as parseIntegerMap, but the values are read as doubles; the keys are still
     * integer levels.
     */
    private Map<Integer, Double> parseDoubleMap(ConfigurationSection section) {
        Map<Integer, Double> values = new TreeMap<>();
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            try {
                int level = Integer.parseInt(key);
                values.put(level, section.getDouble(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return values;
    }

    /**
     * Null and blank entries are dropped, and the rest are trimmed and lowercased. For example, "
     * World_Nether " is stored as "world_nether".
     */
    private Set<String> parseWorldSet(List<String> worlds) {
        Set<String> worldSet = new HashSet<>();
        for (String world : worlds) {
            if (world != null && !world.trim().isEmpty()) {
                worldSet.add(world.trim().toLowerCase());
            }
        }
        return worldSet;
    }

    /**
     * Matches the ChatColor enum name case-insensitively; for example, "dark_red" gives DARK_RED.
     * A null name, or one that matches no constant (valueOf throws), returns the fallback.
     */
    ChatColor parseChatColor(String colorName, ChatColor fallback) {
        if (colorName == null) {
            return fallback;
        }
        try {
            return ChatColor.valueOf(colorName.toUpperCase());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * For each of the three built-in roles, each field is read from roles.defaults.<key>, and the
     * built-in value is used when config omits it. Every result is marked as a default role. The
     * output is a LinkedHashMap filled in the iteration order of the HashMap of built-ins.
     */
    private Map<String, Role> buildDefaultRoleTemplates(FileConfiguration config) {
        Map<String, Role> templates = new LinkedHashMap<>();
        Map<String, Role> hardcodedDefaults = new HashMap<>();
        hardcodedDefaults.put("leader", Role.createLeaderRole());
        hardcodedDefaults.put("coleader", Role.createCoLeaderRole());
        hardcodedDefaults.put("member", Role.createMemberRole());

        for (Map.Entry<String, Role> entry : hardcodedDefaults.entrySet()) {
            String roleKey = entry.getKey();
            Role fallback = entry.getValue();
            String path = "roles.defaults." + roleKey;
            Role role = new Role(
                roleKey,
                config.getString(path + ".display-name", fallback.getDisplayName()),
                parseChatColor(config.getString(path + ".color"), fallback.getColor()),
                config.getInt(path + ".priority", fallback.getPriority())
            );
            role.setDefault(true);
            role.setCanBeKicked(config.getBoolean(path + ".can-be-kicked", fallback.canBeKicked()));
            role.setCanBeModified(config.getBoolean(path + ".can-be-modified", fallback.canBeModified()));
            role.setDailyWithdrawLimit(config.getDouble(path + ".daily-withdraw-limit", fallback.getDailyWithdrawLimit()));

            // An empty or missing permissions list keeps the built-in permissions. "*" anywhere in
            // the list grants every TeamPermission and ignores the other entries. Otherwise each
            // node is resolved through TeamPermission.fromNode, and unknown nodes are logged and
            // skipped.
            List<String> permissionNodes = config.getStringList(path + ".permissions");
            if (permissionNodes.isEmpty()) {
                role.setPermissions(fallback.getPermissions());
            } else {
                Set<TeamPermission> rolePermissions = new HashSet<>();
                if (permissionNodes.contains("*")) {
                    rolePermissions.addAll(Arrays.asList(TeamPermission.values()));
                } else {
                    for (String node : permissionNodes) {
                        TeamPermission permission = TeamPermission.fromNode(node);
                        if (permission != null) {
                            rolePermissions.add(permission);
                        } else {
                            getLogger().warning("Unknown permission '" + node + "' in config for role '" + roleKey + "'.");
                        }
                    }
                }
                role.setPermissions(rolePermissions);
            }
            templates.put(roleKey, role);
        }

        if (!templates.containsKey("leader")) {
            templates.put("leader", Role.createLeaderRole());
        }

        return templates;
    }

    /**
     * Clamps the size to 9..54, then rounds down to a multiple of 9 so the inventory has whole
     * rows. Examples: 5 becomes 9, 40 becomes 36, 54 stays 54, and 100 becomes 54.
     */
    private int sanitizeVaultSize(int size) {
        int bounded = Math.max(9, Math.min(54, size));
        int remainder = bounded % 9;
        if (remainder == 0) {
            return bounded;
        }
        int roundedDown = bounded - remainder;
        if (roundedDown < 9) {
            return 9;
        }
        return roundedDown;
    }

    /**
     * Logs one info line when every node is declared; otherwise it logs a warning header followed
     * by one line per missing node.
     */
    private void validateExternalPermissionNodes() {
        List<String> missingNodes = getMissingExternalPermissionNodes();
        if (missingNodes.isEmpty()) {
            getLogger().info("Verified external permission mapping: " + TeamPermission.values().length + "/" + TeamPermission.values().length + " internal mappings declared.");
            return;
        }

        getLogger().warning("Missing external permission nodes in plugin.yml:");
        for (String missingNode : missingNodes) {
            getLogger().warning(" - " + missingNode);
        }
    }

    /**
     * Compares lowercased node names declared in plugin.yml against each TeamPermission's external
     * node, plus the two command nodes checked directly in onCommand. The missing names come back
     * sorted case-insensitively.
     */
    private List<String> getMissingExternalPermissionNodes() {
        Set<String> declaredNodes = new HashSet<>();
        for (Permission permission : getDescription().getPermissions()) {
            if (permission != null && permission.getName() != null) {
                declaredNodes.add(permission.getName().toLowerCase());
            }
        }

        List<String> missingNodes = new ArrayList<>();
        for (TeamPermission permission : TeamPermission.values()) {
            String externalNode = permission.getExternalNode().toLowerCase();
            if (!declaredNodes.contains(externalNode)) {
                missingNodes.add(externalNode);
            }
        }

        String[] requiredCommandNodes = {
            "team999.create",
            "team999.reload"
        };
        for (String node : requiredCommandNodes) {
            if (!declaredNodes.contains(node)) {
                missingNodes.add(node);
            }
        }

        missingNodes.sort(String.CASE_INSENSITIVE_ORDER);
        return missingNodes;
    }

    /**
     * When the throwable has no message, its simple class name is used instead. The throwable is
     * also passed to the logger, so the stack trace is printed at SEVERE level.
     */
    public void logException(String context, Throwable throwable) {
        String message = throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
        getLogger().log(Level.SEVERE, "[Diagnostics] [ERROR] " + context + " | "
            + throwable.getClass().getSimpleName() + ": " + message, throwable);
    }

    /**
     * Wraps the diagnostics so an exception while building a report line is logged rather than
     * aborting onEnable or a reload.
     */
    private void logStartupDiagnosticsSafely(String phase) {
        try {
            logStartupDiagnostics(phase);
        } catch (Exception e) {
            logException("Diagnostics pass '" + phase + "'", e);
        }
    }

    /**
     * Writes one status line per feature. ERROR lines go out at SEVERE and WARN lines at WARNING.
     * Apart from reading files, it changes no state, so it can run again after /team reload.
     */
    private void logStartupDiagnostics(String phase) {
        getLogger().info("[Diagnostics] === " + phase + " Feature Check ===");
        logFeatureReady("Paper lifecycle", "start/reload the server", "Teams999#onEnable",
            "plugin-version=" + getDescription().getVersion() + ", server=" + getServer().getVersion());

        boolean teamCommandReady = getCommand("team") != null;
        boolean allyCommandReady = getCommand("ally") != null;
        logFeatureStatus(teamCommandReady ? Level.INFO : Level.SEVERE, teamCommandReady ? "OK" : "ERROR",
            "Team command router", "/team <subcommand>", "Teams999#onCommand", commandRegistrationDetail("team"));
        logFeatureStatus(allyCommandReady ? Level.INFO : Level.SEVERE, allyCommandReady ? "OK" : "ERROR",
            "Alliance command router", "/ally <subcommand>", "Teams999#onCommand", commandRegistrationDetail("ally"));

        boolean managersReady = teamManager != null && allianceManager != null && vaultManager != null;
        logFeatureStatus(managersReady ? Level.INFO : Level.SEVERE, managersReady ? "OK" : "ERROR", "Feature managers",
            "server startup", "new TeamManager/AllianceManager/VaultManager",
            "teamManager=" + readyText(teamManager != null) + ", allianceManager=" + readyText(allianceManager != null)
                + ", vaultManager=" + readyText(vaultManager != null));

        String patternError = getTeamNamePatternError();
        if (patternError == null) {
            logFeatureReady("Configuration", "config.yml", "Teams999#loadConfigSettings",
                "max-team-size=" + maxTeamSize + ", invite-expiry-ms=" + inviteExpiryMillis + ", team-name-format=" + teamNameFormat);
        } else {
            logFeatureError("Configuration", "config.yml", "Teams999#loadConfigSettings",
                "Invalid team.name-format '" + teamNameFormat + "': " + patternError);
        }

        // Ready only when data.yml exists, can be read and written, and loadData got as far as
        // parsing it into dataConfig.
        boolean dataReady = dataFile != null && dataFile.exists() && dataFile.canRead() && dataFile.canWrite() && dataConfig != null;
        logFeatureStatus(dataReady ? Level.INFO : Level.SEVERE, dataReady ? "OK" : "ERROR", "Team data storage",
            "plugins/Teams999/data.yml", "Teams999#loadData/saveData",
            dataFileDetail(dataFile) + ", loaded-teams=" + (teamManager != null ? teamManager.getTeams().size() : 0));

        boolean vaultStorageReady = vaultManager != null && vaultManager.isStorageReady();
        logFeatureStatus(vaultStorageReady ? Level.INFO : Level.SEVERE, vaultStorageReady ? "OK" : "ERROR",
            "Shared team echest storage", "/team echest", "VaultManager#loadVaults/saveVaults",
            vaultStorageReady
                ? "loaded-vaults=" + vaultManager.getLoadedVaultCount() + ", " + dataFileDetail(vaultManager.getVaultsFile())
                : "teamvaults.yml is not ready");

        logFeatureReady("Team create/disband/invite/leave", "/team create|disband|invite|accept|leave",
            "TeamManager#createTeam/disbandTeam/invitePlayer/acceptInvite/leaveTeam",
            "loaded-teams=" + (teamManager != null ? teamManager.getTeams().size() : 0));
        logFeatureReady("Team member management", "/team kick|promote|demote|transfer|trust|mute",
            "TeamManager#kickPlayer/promotePlayer/demotePlayer/transferLeadership/trustPlayer/mutePlayer",
            "role-based permissions active");
        logFeatureReady("Team info and levels", "/team info|level|online|list",
            "TeamManager#showTeamInfo/listOnlineMembers and Teams999#showTeamLevel",
            "thresholds=" + teamLevelThresholds);

        // Homes and warps are both reported against homesDisabledWorlds, because this class has no
        // separate warp world toggle.
        logFeatureStatus(homesDisabledWorlds.isEmpty() ? Level.INFO : Level.WARNING,
            homesDisabledWorlds.isEmpty() ? "OK" : "WARN", "Team homes", "/team sethome|home|delhome",
            "TeamManager#setHome/teleportHome/deleteHome",
            "base-max-homes=" + maxTeamHomes + ", " + disabledWorldDetail(homesDisabledWorlds));
        logFeatureStatus(homesDisabledWorlds.isEmpty() ? Level.INFO : Level.WARNING,
            homesDisabledWorlds.isEmpty() ? "OK" : "WARN", "Team warps", "/team setwarp|warp|delwarp|warplist",
            "TeamManager#setWarp/teleportWarp/deleteWarp/listWarps",
            "uses homes world toggle, " + disabledWorldDetail(homesDisabledWorlds));
        logFeatureStatus(vaultDisabledWorlds.isEmpty() ? Level.INFO : Level.WARNING,
            vaultDisabledWorlds.isEmpty() ? "OK" : "WARN", "Shared team echest GUI", "/team echest",
            "VaultManager#openVault and Teams999#onInventoryClick/onInventoryClose",
            "base-size=" + baseVaultSize + ", " + disabledWorldDetail(vaultDisabledWorlds));
        logFeatureStatus(teamChatDisabledWorlds.isEmpty() ? Level.INFO : Level.WARNING,
            teamChatDisabledWorlds.isEmpty() ? "OK" : "WARN", "Team and ally chat", "/team chat, /ally chat",
            "Teams999#onPlayerChat/sendTeamChatMessage/toggleAllyChat", disabledWorldDetail(teamChatDisabledWorlds));
        logFeatureStatus(Level.INFO, "OK", "Public chat team prefix", "chat.format-public-chat",
            "Teams999#onPlayerChat",
            publicChatFormattingEnabled ? "enabled; Teams999 formats public chat for team members"
                : "disabled; use PlaceholderAPI placeholders in your chat formatter");
        logFeatureStatus(Level.INFO, "OK", "Player display prefixes", "display.apply-team-prefixes",
            "Teams999#updatePlayerDisplay",
            directDisplayFormattingEnabled ? "enabled; Teams999 writes player display, tab-list, and custom names"
                : "disabled; Teams999 does not edit player display names");
        logFeatureStatus(pvpProtectionDisabledWorlds.isEmpty() ? Level.INFO : Level.WARNING,
            pvpProtectionDisabledWorlds.isEmpty() ? "OK" : "WARN", "Team and alliance PvP protection",
            "hit another player", "Teams999#onEntityDamageByEntityEarly/onEntityDamageByEntity",
            "alliance-friendly-fire=" + allianceFriendlyFire + ", " + disabledWorldDetail(pvpProtectionDisabledWorlds));

        int allianceCount = allianceManager != null ? allianceManager.getAlliancePairCount() : 0;
        logFeatureReady("Alliance system", "/ally invite|accept|decline|break|list",
            "AllianceManager#inviteTeam/acceptInvite/declineInvite/breakAlliance",
            "loaded-alliances=" + allianceCount + ", break-cooldown-minutes=" + allyBreakCooldownMinutes);

        List<String> missingPermissionNodes = getMissingExternalPermissionNodes();
        logFeatureStatus(missingPermissionNodes.isEmpty() ? Level.INFO : Level.WARNING,
            missingPermissionNodes.isEmpty() ? "OK" : "WARN", "Internal and external permissions",
            "LuckPerms/Bukkit permissions plus team roles", "TeamPermission#getExternalNode and Team#hasPermission",
            missingPermissionNodes.isEmpty() ? "all declared nodes present"
                : "missing-nodes=" + String.join(", ", missingPermissionNodes));

        double effectiveInviteCost = getTeamInviteCost();
        double effectiveRenameCost = getTeamRenameCost();
        // Whether any cost is configured decides the wording when Vault is absent: without a
        // positive cost, a missing economy is reported as not required.
        boolean economyConfigured = teamInviteCost > 0.0 || teamRenameCost > 0.0;
        logFeatureStatus(Level.INFO, hasEconomy() ? "OK" : "WARN", "Economy integration",
            "/team invite and /team rename costs", "Teams999#setupEconomy and TeamManager#invitePlayer/renameTeam",
            economyDetail(economyConfigured, effectiveInviteCost, effectiveRenameCost));

        logFeatureStatus(placeholderApiAvailable && placeholderExpansionRegistered ? Level.INFO : Level.WARNING,
            placeholderApiAvailable && placeholderExpansionRegistered ? "OK" : "WARN", "PlaceholderAPI expansion",
            "%teams999_team%", "Teams999PlaceholderExpansion#onRequest",
            placeholderApiAvailable
                ? "plugin-found=" + placeholderApiAvailable + ", registered=" + placeholderExpansionRegistered
                : "PlaceholderAPI is optional and not installed");

        // The intervals in this text are fixed strings that match the tick values scheduled in
        // onEnable; they are not read from the tasks.
        logFeatureReady("Background tasks", "automatic runtime maintenance",
            "cleanupExpiredInvites/saveVaults/refreshAllPlayerDisplays",
            "invite-cleanup=5m, vault-autosave=5m, display-refresh=" + (directDisplayFormattingEnabled ? "10s" : "disabled"));
        getLogger().info("[Diagnostics] === End " + phase + " Feature Check ===");
    }

    private void logFeatureReady(String feature, String use, String method, String details) {
        logFeatureStatus(Level.INFO, "OK", feature, use, method, details);
    }

    private void logFeatureError(String feature, String use, String method, String details) {
        logFeatureStatus(Level.SEVERE, "ERROR", feature, use, method, details);
    }

    /**
     * Builds lines such as "[Diagnostics] [OK] Team homes | use=/team sethome|home|delhome |
     * method=... | base-max-homes=3, all worlds enabled". A null or empty use, method or details
     * part is left out together with its separator.
     */
    private void logFeatureStatus(Level level, String status, String feature, String use, String method, String details) {
        StringBuilder message = new StringBuilder("[Diagnostics] [").append(status).append("] ").append(feature);
        if (use != null && !use.isEmpty()) {
            message.append(" | use=").append(use);
        }
        if (method != null && !method.isEmpty()) {
            message.append(" | method=").append(method);
        }
        if (details != null && !details.isEmpty()) {
            message.append(" | ").append(details);
        }
        getLogger().log(level, message.toString());
    }

    private String commandRegistrationDetail(String commandName) {
        return getCommand(commandName) != null ? "plugin.yml command registered" : "plugin.yml command is missing or not loaded";
    }

    private String readyText(boolean ready) {
        return ready ? "ready" : "missing";
    }

    /**
     * Returns null when the pattern compiles. It returns "pattern is empty" for a null or blank
     * pattern, and the regex engine's description for a syntax error.
     */
    private String getTeamNamePatternError() {
        if (teamNameFormat == null || teamNameFormat.trim().isEmpty()) {
            return "pattern is empty";
        }
        try {
            Pattern.compile(teamNameFormat);
            return null;
        } catch (PatternSyntaxException e) {
            return e.getDescription();
        }
    }

    private String dataFileDetail(File file) {
        if (file == null) {
            return "file=null";
        }
        return "file=" + file.getAbsolutePath() + ", exists=" + file.exists() + ", readable=" + file.canRead()
            + ", writable=" + file.canWrite();
    }

    private String disabledWorldDetail(Set<String> disabledWorlds) {
        if (disabledWorlds == null || disabledWorlds.isEmpty()) {
            return "all worlds enabled";
        }
        List<String> sortedWorlds = new ArrayList<>(disabledWorlds);
        sortedWorlds.sort(String.CASE_INSENSITIVE_ORDER);
        return "disabled-worlds=" + String.join(", ", sortedWorlds);
    }

    /**
     * Three cases: with an economy, it shows the provider and both configured and effective costs.
     * With no economy and no positive cost, it reports that Vault is not required. Otherwise it
     * reports that the configured costs are ignored and the effective costs are 0.0.
     */
    private String economyDetail(boolean economyConfigured, double effectiveInviteCost, double effectiveRenameCost) {
        if (hasEconomy()) {
            return "Vault economy provider=" + getEconomyProviderName() + ", configured-invite-cost=" + teamInviteCost
                + ", configured-rename-cost=" + teamRenameCost + ", effective-invite-cost=" + effectiveInviteCost
                + ", effective-rename-cost=" + effectiveRenameCost;
        }
        if (!economyConfigured) {
            return "Vault economy not required because invite-cost and rename-cost are 0";
        }
        return "Vault economy missing; configured costs are ignored. configured-invite-cost=" + teamInviteCost
            + ", configured-rename-cost=" + teamRenameCost + ", effective-invite-cost=0.0, effective-rename-cost=0.0";
    }

    /**
     * True for server operators and for players granted "*", "team999" or "team999.*". A null
     * player gets false.
     */
    public boolean hasAdministrativeAccess(Player player) {
        if (player == null) {
            return false;
        }
        if (player.isOp()) {
            return true;
        }
        if (player.hasPermission("*")) {
            return true;
        }
        if (player.hasPermission("team999")) {
            return true;
        }
        if (player.hasPermission("team999.*")) {
            return true;
        }
        return false;
    }

    /**
     * Operator status is read through OfflinePlayer, so it works for absent players. The
     * permission nodes are checked only when the player is online, so an offline non-operator
     * always gets false.
     */
    public boolean hasAdministrativeAccess(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        if (offline != null && offline.isOp()) {
            return true;
        }

        Player online = Bukkit.getPlayer(playerId);
        if (online != null) {
            if (online.hasPermission("*")) {
                return true;
            }
            if (online.hasPermission("team999")) {
                return true;
            }
            if (online.hasPermission("team999.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: administrative access, then the lowercased node itself, then the umbrella
     * nodes. Then it tries alternate spellings: "team999.home" is also checked as "home", and
     * "team.home" as "team999.home". A null or blank node is denied unless the player has
     * administrative access.
     */
    public boolean hasServerPermission(Player player, String permissionNode) {
        if (player == null) {
            return false;
        }
        if (hasAdministrativeAccess(player)) {
            return true;
        }
        if (permissionNode == null || permissionNode.trim().isEmpty()) {
            return false;
        }
        String normalized = permissionNode.toLowerCase();
        if (player.hasPermission(normalized)) {
            return true;
        }
        if (player.hasPermission("team999")) {
            return true;
        }
        if (player.hasPermission("team999.*")) {
            return true;
        }
        if (normalized.startsWith("team999.")) {
            String stripped = normalized.substring("team999.".length());
            if (player.hasPermission(stripped)) {
                return true;
            }
        }
        if (normalized.startsWith("team.")) {
            String external = "team999." + normalized.substring("team.".length());
            if (player.hasPermission(external)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Team data is saved before vaults. saveData only logs a warning when data.yml never loaded.
     * The null check covers a disable after a failed onEnable that stopped before the managers
     * were built.
     */
    @Override
    public void onDisable() {
        getLogger().info("Saving all team data...");
        saveData();
        if (vaultManager != null) {
            vaultManager.saveVaults();
        }
        getLogger().info("Teams999 plugin has been disabled!");
    }

    /**
     * Only players may run these commands. Every path returns true, so Bukkit never prints the
     * plugin.yml usage text. Any exception thrown below is logged with the full command line, and
     * the sender gets a generic error message.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can use this command.");
                return true;
            }

            Player player = (Player) sender;

            if (command.getName().equalsIgnoreCase("team")) {
                if (args.length == 0) {
                    sendHelp(player);
                    return true;
                }

                switch (args[0].toLowerCase()) {
                    case "create":
                        // Only create and reload check a server permission here; the other
                        // branches pass straight to the managers.
                        if (!hasServerPermission(player, "team999.create")) {
                            player.sendMessage(ChatColor.RED + "You don't have permission to create a team.");
                            return true;
                        }

                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team create <name>");
                            return true;
                        }
                        teamManager.createTeam(player, args[1]);
                        // Only the caller's names are refreshed after a membership change. Other
                        // affected members are updated by the periodic refresh when it is enabled.
                        updatePlayerDisplay(player);
                        return true;

                    case "disband":
                        teamManager.disbandTeam(player);
                        updatePlayerDisplay(player);
                        return true;

                    case "invite":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team invite <player>");
                            return true;
                        }
                        teamManager.invitePlayer(player, args[1]);
                        return true;

                    case "accept":
                        teamManager.acceptInvite(player);
                        updatePlayerDisplay(player);
                        return true;

                    case "leave":
                        teamManager.leaveTeam(player);
                        updatePlayerDisplay(player);
                        return true;

                    case "promote":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team promote <player>");
                            return true;
                        }
                        teamManager.promotePlayer(player, args[1]);
                        return true;

                    case "demote":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team demote <player>");
                            return true;
                        }
                        teamManager.demotePlayer(player, args[1]);
                        return true;

                    case "info":
                        teamManager.showTeamInfo(player);
                        return true;

                    case "level":
                        showTeamLevel(player);
                        return true;

                    case "online":
                        teamManager.listOnlineMembers(player);
                        return true;

                    case "sethome":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team sethome <name>");
                            return true;
                        }
                        teamManager.setHome(player, args[1]);
                        return true;

                    case "home":
                        // With no name argument, null is passed and the manager decides which home
                        // to use.
                        teamManager.teleportHome(player, args.length > 1 ? args[1] : null);
                        return true;

                    case "delhome":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team delhome <name>");
                            return true;
                        }
                        teamManager.deleteHome(player, args[1]);
                        return true;

                    case "setwarp":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team setwarp <name>");
                            return true;
                        }
                        teamManager.setWarp(player, args[1]);
                        return true;

                    case "warp":
                        teamManager.teleportWarp(player, args.length > 1 ? args[1] : null);
                        return true;

                    case "delwarp":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team delwarp <name>");
                            return true;
                        }
                        teamManager.deleteWarp(player, args[1]);
                        return true;

                    case "warplist":
                        teamManager.listWarps(player);
                        return true;

                    case "chat":
                        // Words after "chat" are joined with single spaces and sent once, without
                        // changing the toggle. "/team chat" on its own switches the toggle.
                        if (args.length > 1) {
                            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                            sendTeamChatMessage(player, message);
                        } else {
                            toggleTeamChat(player);
                        }
                        return true;

                    case "ally":
                        // Passes the remaining arguments, so "/team ally invite X" behaves exactly
                        // like "/ally invite X". The prefix only changes the usage and help text.
                        handleAllyCommand(player, Arrays.copyOfRange(args, 1, args.length), "/team ally");
                        return true;

                    case "rename":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team rename <new-name>");
                            return true;
                        }
                        teamManager.renameTeam(player, args[1]);
                        return true;

                    case "motd":
                        player.sendMessage(ChatColor.RED + "Team MOTD has been removed.");
                        return true;

                    case "echest":
                        vaultManager.openVault(player);
                        return true;

                    case "pvp":
                        if (args.length > 1) {
                            player.sendMessage(ChatColor.RED + "Usage: /team pvp");
                            return true;
                        }
                        teamManager.toggleTeamPvp(player);
                        return true;

                    case "kick":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team kick <player>");
                            return true;
                        }
                        teamManager.kickPlayer(player, args[1]);
                        return true;

                    case "list":
                        listTeams(player);
                        return true;

                    case "trust":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team trust <player>");
                            return true;
                        }
                        teamManager.trustPlayer(player, args[1]);
                        return true;

                    case "transfer":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team transfer <player>");
                            return true;
                        }
                        teamManager.transferLeadership(player, args[1]);
                        updatePlayerDisplay(player);
                        return true;

                    case "mute":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team mute <player>");
                            return true;
                        }
                        teamManager.mutePlayer(player, args[1]);
                        return true;

                    case "role":
                        player.sendMessage(ChatColor.RED + "Custom team roles have been removed. Teams now use Leader, Co-Leader, and Member.");
                        return true;

                    case "showrole":
                        player.sendMessage(ChatColor.RED + "Role display has been removed.");
                        return true;

                    case "color":
                        if (args.length < 2) {
                            player.sendMessage(ChatColor.RED + "Usage: /team color <color>");
                            sendTeamColorList(player);
                            return true;
                        }
                        teamManager.setTeamColor(player, args[1]);
                        return true;

                    case "colors":
                        sendTeamColorList(player);
                        return true;

                    case "reload":
                        if (!hasServerPermission(player, "team999.reload")) {
                            player.sendMessage(ChatColor.RED + "You don't have permission to reload the plugin.");
                            return true;
                        }

                        // The order matters. In-memory data and vaults are saved first so nothing
                        // is lost when they are read back from disk. Then the config file, the
                        // settings, data.yml and the vaults are reloaded, displays are refreshed,
                        // and the diagnostics run again.
                        saveData();
                        vaultManager.saveVaults();
                        reloadConfig();
                        loadConfigSettings();
                        loadData();
                        vaultManager.loadVaults();
                        for (Player online : Bukkit.getOnlinePlayers()) {
                            updatePlayerDisplay(online);
                        }
                        logStartupDiagnosticsSafely("Reload");
                        player.sendMessage(ChatColor.GREEN + "Teams999 config reloaded and data saved.");
                        return true;

                    default:
                        sendHelp(player);
                        return true;
                }
            } else if (command.getName().equalsIgnoreCase("ally")) {
                handleAllyCommand(player, args, "/ally");
                return true;
            }
            return true;
        } catch (Exception e) {
            logException("Command handler Teams999#onCommand for /" + label + " " + String.join(" ", args), e);
            if (sender instanceof Player) {
                sender.sendMessage(ChatColor.RED + "Teams999 hit an internal error while running that command. Check the console diagnostics.");
            } else {
                sender.sendMessage("Teams999 hit an internal error while running that command. Check the console diagnostics.");
            }
            return true;
        }
    }

    /**
     * Called with the arguments after "ally", or after the /ally label itself. No arguments,
     * "help" or an unknown word shows the alliance help with the prefix the player typed.
     */
    private void handleAllyCommand(Player player, String[] args, String commandPrefix) {
        if (args.length == 0) {
            sendAllyHelp(player, commandPrefix);
            return;
        }

        switch (args[0].toLowerCase()) {
            case "invite":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: " + commandPrefix + " invite <team>");
                    return;
                }
                allianceManager.inviteTeam(player, args[1]);
                break;

            case "accept":
                allianceManager.acceptInvite(player);
                break;

            case "decline":
                allianceManager.declineInvite(player);
                break;

            case "break":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: " + commandPrefix + " break <team>");
                    return;
                }
                allianceManager.breakAlliance(player, args[1]);
                break;

            case "chat":
                if (args.length > 1) {
                    String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                    sendAllyChatMessage(player, message);
                } else {
                    toggleAllyChat(player);
                }
                break;

            case "list":
                listAlliances(player);
                break;

            case "help":
                sendAllyHelp(player, commandPrefix);
                break;

            default:
                sendAllyHelp(player, commandPrefix);
                break;
        }
    }

    /**
     * Any exception while completing is logged, and the player gets no suggestions instead of an
     * error.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        try {
            if (command.getName().equalsIgnoreCase("team")) {
                return tabCompleteTeam(sender, args);
            }
            if (command.getName().equalsIgnoreCase("ally")) {
                return tabCompleteAlly(sender, args);
            }
        } catch (Exception e) {
            logException("Tab completion Teams999#onTabComplete for /" + alias + " " + String.join(" ", args), e);
        }
        return Collections.emptyList();
    }

    /**
     * The first argument completes from TEAM_SUBCOMMANDS. Later arguments that suggest names need
     * a Player sender, because they look up the sender's team, so the console only gets subcommand
     * and colour suggestions.
     */
    private List<String> tabCompleteTeam(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return completeMatches(TEAM_SUBCOMMANDS, args[0]);
        }

        String sub = args[0].toLowerCase();
        Player player = sender instanceof Player ? (Player) sender : null;
        switch (sub) {
            case "invite":
                if (args.length == 2 && player != null) {
                    return completeMatches(getInviteTargetNames(player), args[1]);
                }
                break;
            case "promote":
            case "demote":
            case "kick":
            case "transfer":
            case "mute":
            case "trust":
                if (args.length == 2 && player != null) {
                    return completeMatches(getOnlineTeamMemberNames(player, false), args[1]);
                }
                break;
            case "home":
            case "delhome":
                if (args.length == 2 && player != null) {
                    return completeMatches(getTeamHomeNames(player), args[1]);
                }
                break;
            case "warp":
            case "delwarp":
                if (args.length == 2 && player != null) {
                    return completeMatches(getTeamWarpNames(player), args[1]);
                }
                break;
            case "color":
                if (args.length == 2) {
                    return completeMatches(getTeamColorNames(), args[1]);
                }
                break;
            case "ally":
                // The leading "ally" is stripped so the alliance completer sees the same argument
                // positions as for /ally.
                return tabCompleteAlly(sender, Arrays.copyOfRange(args, 1, args.length));
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * args[0] is "role" here, so the role subcommand is at index 1 and its arguments start at
     * index 2. Role names and permission nodes come from the player's team and from
     * TeamPermission.
     */
    private List<String> tabCompleteRole(Player player, String[] args) {
        if (args.length == 2) {
            return completeMatches(ROLE_SUBCOMMANDS, args[1]);
        }

        String roleSub = args[1].toLowerCase();
        switch (roleSub) {
            case "delete":
            case "info":
                if (args.length == 3) {
                    return completeMatches(getTeamRoleNames(player), args[2]);
                }
                break;
            case "assign":
                if (args.length == 3) {
                    return completeMatches(getOnlineTeamMemberNames(player, false), args[2]);
                }
                if (args.length == 4) {
                    return completeMatches(getTeamRoleNames(player), args[3]);
                }
                break;
            case "perm":
                if (args.length == 3) {
                    return completeMatches(ROLE_PERM_SUBCOMMANDS, args[2]);
                }
                if (args.length == 4 && (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove"))) {
                    return completeMatches(getTeamRoleNames(player), args[3]);
                }
                if (args.length == 5 && (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove"))) {
                    return completeMatches(getPermissionNodes(), args[4]);
                }
                break;
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * After the first argument, only invite and break complete: invite offers other teams and
     * break offers current allies.
     */
    private List<String> tabCompleteAlly(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return completeMatches(ALLY_SUBCOMMANDS, args[0]);
        }

        if (!(sender instanceof Player)) {
            return Collections.emptyList();
        }
        Player player = (Player) sender;
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "invite":
                if (args.length == 2) {
                    return completeMatches(getOtherTeamNames(player), args[1]);
                }
                break;
            case "break":
                if (args.length == 2) {
                    return completeMatches(getAlliedTeamNames(player), args[1]);
                }
                break;
            default:
                break;
        }
        return Collections.emptyList();
    }

    /**
     * Offers online players other than the sender who are not in any team.
     */
    private List<String> getInviteTargetNames(Player player) {
        List<String> names = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            if (teamManager.getPlayerTeam(online.getUniqueId()) != null) {
                continue;
            }
            names.add(online.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Lists team members who are currently online; includeSelf controls whether the sender's own
     * name is kept. A player without a team gets an empty list.
     */
    private List<String> getOnlineTeamMemberNames(Player player, boolean includeSelf) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (UUID memberId : team.getAllMembers()) {
            if (!includeSelf && memberId.equals(player.getUniqueId())) {
                continue;
            }
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                names.add(member.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> getTeamRoleNames(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return Collections.emptyList();
        }
        List<String> roleNames = new ArrayList<>();
        for (Role role : team.getRoles().values()) {
            roleNames.add(role.getName());
        }
        roleNames.sort(String.CASE_INSENSITIVE_ORDER);
        return roleNames;
    }

    private List<String> getTeamHomeNames(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(team.getHomes().keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> getTeamWarpNames(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>(team.getWarps().keySet());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Lists every team except the sender's own, compared by name case-insensitively. A player
     * without a team sees every team.
     */
    private List<String> getOtherTeamNames(Player player) {
        Team ownTeam = teamManager.getPlayerTeam(player.getUniqueId());
        List<String> names = new ArrayList<>();
        for (Team team : teamManager.getTeams().values()) {
            if (ownTeam != null && team.getName().equalsIgnoreCase(ownTeam.getName())) {
                continue;
            }
            names.add(team.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * The alliance manager returns stored names. When the team still exists, its current spelling
     * is used; otherwise the stored name is kept.
     */
    private List<String> getAlliedTeamNames(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String alliedName : allianceManager.getAlliancesForTeam(team.getName())) {
            Team alliedTeam = teamManager.getTeamByName(alliedName);
            names.add(alliedTeam != null ? alliedTeam.getName() : alliedName);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private List<String> getTeamColorNames() {
        List<String> colors = new ArrayList<>();
        for (ChatColor color : Team.getAvailableColors()) {
            colors.add(color.name().toLowerCase());
        }
        return colors;
    }

    private List<String> getPermissionNodes() {
        List<String> nodes = new ArrayList<>();
        for (TeamPermission permission : TeamPermission.values()) {
            nodes.add(permission.getNode());
        }
        nodes.sort(String.CASE_INSENSITIVE_ORDER);
        return nodes;
    }

    /**
     * Case-insensitive prefix match, sorted. For example, the token "CO" against [create, color,
     * colors] gives [color, colors]. A null token is treated as empty and matches every option.
     */
    private List<String> completeMatches(List<String> options, String token) {
        String lowerToken = token == null ? "" : token.toLowerCase();
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(lowerToken)) {
                matches.add(option);
            }
        }
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches;
    }

    /**
     * Like the completer, this expects "role" at args[0]. After an assign, the target's display is
     * refreshed only when Bukkit resolves the given name to an online player.
     */
    private void handleRoleCommand(Player player, String[] args) {
        if (args.length < 2) {
            sendRoleHelp(player);
            return;
        }

        switch (args[1].toLowerCase()) {
            case "create":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role create <name>");
                    return;
                }
                teamManager.createRole(player, args[2]);
                break;

            case "delete":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role delete <name>");
                    return;
                }
                teamManager.deleteRole(player, args[2]);
                break;

            case "list":
                teamManager.listRoles(player);
                break;

            case "info":
                if (args.length < 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role info <name>");
                    return;
                }
                teamManager.showRoleInfo(player, args[2]);
                break;

            case "assign":
                if (args.length < 4) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role assign <player> <role>");
                    return;
                }
                teamManager.assignRole(player, args[2], args[3]);
                Player target = Bukkit.getPlayer(args[2]);
                if (target != null) {
                    updatePlayerDisplay(target);
                }
                break;

            case "perm":
                handleRolePermCommand(player, args);
                break;

            default:
                sendRoleHelp(player);
                break;
        }
    }

    private void handleRolePermCommand(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.RED + "Usage: /team role perm <add|remove> <role> <permission>");
            return;
        }

        switch (args[2].toLowerCase()) {
            case "add":
                if (args.length < 5) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role perm add <role> <permission>");
                    return;
                }
                teamManager.addRolePermission(player, args[3], args[4]);
                break;

            case "remove":
                if (args.length < 5) {
                    player.sendMessage(ChatColor.RED + "Usage: /team role perm remove <role> <permission>");
                    return;
                }
                teamManager.removeRolePermission(player, args[3], args[4]);
                break;

            default:
                player.sendMessage(ChatColor.RED + "Usage: /team role perm <add|remove> <role> <permission>");
                break;
        }
    }

    /**
     * Flips the player's membership in rolesEnabled, then refreshes their display and saves.
     * saveData writes rolesEnabled as an empty list either way.
     */
    private void toggleRoleDisplay(Player player) {
        UUID uuid = player.getUniqueId();
        
        if (rolesEnabled.contains(uuid)) {
            rolesEnabled.remove(uuid);
            player.sendMessage(ChatColor.YELLOW + "Role prefix display disabled.");
        } else {
            rolesEnabled.add(uuid);
            player.sendMessage(ChatColor.GREEN + "Role prefix display enabled.");
        }
        
        updatePlayerDisplay(player);
        saveData();
    }

    /**
     * Checks run in order: team, world, mute, then the CHAT_TEAM permission. Failing the team,
     * world or permission check also clears the player's team-chat toggle so later chat goes
     * public; a mute leaves the toggle on. The return value tells whether the message was sent.
     */
    private boolean sendTeamChatMessage(Player player, String message) {
        UUID uuid = player.getUniqueId();
        Team team = teamManager.getPlayerTeam(uuid);
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team. Team chat disabled.");
            teamChatEnabled.remove(uuid);
            return false;
        }
        if (!isTeamChatEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team chat is disabled in this world.");
            teamChatEnabled.remove(uuid);
            return false;
        }
        if (team.isMuted(uuid)) {
            player.sendMessage(ChatColor.RED + "You are muted in team chat.");
            return false;
        }
        if (!team.hasPermission(uuid, TeamPermission.CHAT_TEAM)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use team chat.");
            teamChatEnabled.remove(uuid);
            return false;
        }

        // The sender is a member too, so they see their own message. Offline members are skipped.
        String formattedMessage = team.getTeamColor() + "[Team] " + ChatColor.WHITE +
                                 player.getName() + team.getTeamColor() + ": " +
                                 ChatColor.WHITE + message;
        
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(formattedMessage);
            }
        }
        return true;
    }

    /**
     * Mirrors sendTeamChatMessage, with two differences: the world check uses the team-chat
     * toggle, and the mute check uses the team mute list. Recipients are whatever
     * allianceManager.getAlliedMembers returns for the team.
     */
    private boolean sendAllyChatMessage(Player player, String message) {
        UUID uuid = player.getUniqueId();
        Team team = teamManager.getPlayerTeam(uuid);
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team. Ally chat disabled.");
            allyChatEnabled.remove(uuid);
            return false;
        }
        if (!isTeamChatEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Ally chat is disabled in this world.");
            allyChatEnabled.remove(uuid);
            return false;
        }
        if (team.isMuted(uuid)) {
            player.sendMessage(ChatColor.RED + "You are muted in team chat.");
            return false;
        }
        if (!team.hasPermission(uuid, TeamPermission.CHAT_ALLY)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use ally chat.");
            allyChatEnabled.remove(uuid);
            return false;
        }

        String formattedMessage = ChatColor.AQUA + "[Ally] " + team.getColoredName() + " " +
                                 ChatColor.WHITE + player.getName() + ChatColor.WHITE + ": " + message;

        for (UUID memberId : allianceManager.getAlliedMembers(team)) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                member.sendMessage(formattedMessage);
            }
        }
        return true;
    }

    private void toggleTeamChat(Player player) {
        // The world check comes before the team check and clears any team-chat toggle. A player in
        // a disabled world is therefore dropped back to public chat even if they have no team.
        if (!isTeamChatEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team chat is disabled in this world.");
            teamChatEnabled.remove(player.getUniqueId());
            return;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.CHAT_TOGGLE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to toggle team chat.");
            return;
        }

        UUID uuid = player.getUniqueId();
        // Turning team chat on also turns off ally chat, which keeps the player in at most one
        // channel.
        if (teamChatEnabled.contains(uuid)) {
            teamChatEnabled.remove(uuid);
            player.sendMessage(ChatColor.GREEN + "Now everyone can see your messages.");
        } else {
            teamChatEnabled.add(uuid);
            allyChatEnabled.remove(uuid); // Disable ally chat if enabled
            player.sendMessage(ChatColor.YELLOW + "Only team members can see your messages now.");
        }
    }

    private void toggleAllyChat(Player player) {
        if (!isTeamChatEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team and ally chat are disabled in this world.");
            allyChatEnabled.remove(player.getUniqueId());
            return;
        }

        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.CHAT_ALLY)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use ally chat.");
            return;
        }

        UUID uuid = player.getUniqueId();
        // Turning ally chat on also turns off team chat.
        if (allyChatEnabled.contains(uuid)) {
            allyChatEnabled.remove(uuid);
            player.sendMessage(ChatColor.GREEN + "Now everyone can see your messages.");
        } else {
            allyChatEnabled.add(uuid);
            teamChatEnabled.remove(uuid); // Disable team chat if enabled
            player.sendMessage(ChatColor.YELLOW + "Only allied members can see your messages now.");
        }
    }

    /**
     * The next level is the first threshold key, in ascending order, above the current level.
     * Example: thresholds {1:1, 2:5, 3:10} with 7 members give level 2, next level 3, and progress
     * 7/10 (70.0%).
     */
    private void showTeamLevel(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.VIEW_INFO)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to view team info.");
            return;
        }

        int members = team.getAllMembers().size();
        int level = getTeamLevel(team);
        Integer nextLevel = null;
        Integer nextThreshold = null;
        for (Map.Entry<Integer, Integer> entry : teamLevelThresholds.entrySet()) {
            if (entry.getKey() > level) {
                nextLevel = entry.getKey();
                nextThreshold = entry.getValue();
                break;
            }
        }

        player.sendMessage(ChatColor.GOLD + "=== Team Level ===");
        player.sendMessage(ChatColor.YELLOW + "Level: " + ChatColor.WHITE + level);
        player.sendMessage(ChatColor.YELLOW + "Members: " + ChatColor.WHITE + members);
        if (nextLevel != null && nextThreshold != null) {
            // A zero or negative requirement would divide by zero in the percentage, so progress
            // is shown as N/A.
            if (nextThreshold <= 0) {
                player.sendMessage(ChatColor.YELLOW + "Next Level: " + ChatColor.WHITE + nextLevel);
                player.sendMessage(ChatColor.YELLOW + "Progress: " + ChatColor.WHITE + "N/A");
            } else {
                // Capped at 100 because the team can meet the next threshold's count without that
                // level becoming its current one. For example, with thresholds {1:1, 2:20, 3:5}
                // and 6 members, getTeamLevel gives level 3, but if the thresholds were {1:5, 2:3}
                // with 4 members, level 2 is current and no next level exists.
                double percent = Math.min(100.0, (members * 100.0) / nextThreshold);
                player.sendMessage(ChatColor.YELLOW + "Next Level: " + ChatColor.WHITE + nextLevel +
                    ChatColor.GRAY + " (" + nextThreshold + " members)");
                player.sendMessage(ChatColor.YELLOW + "Progress: " + ChatColor.WHITE + members + "/" +
                    nextThreshold + ChatColor.GRAY + " (" + String.format("%.1f", percent) + "%)");
            }
        } else {
            player.sendMessage(ChatColor.YELLOW + "Next Level: " + ChatColor.WHITE + "Max level reached");
        }
    }

    /**
     * The reload line is shown only to players who pass the same permission check that /team
     * reload itself uses.
     */
    private void sendHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "=== Teams999 Commands ===");
        player.sendMessage(ChatColor.YELLOW + "/team create <name> " + ChatColor.GRAY + "- Create a new team");
        player.sendMessage(ChatColor.YELLOW + "/team disband " + ChatColor.GRAY + "- Disband your team (Leader/admin)");
        player.sendMessage(ChatColor.YELLOW + "/team invite <player> " + ChatColor.GRAY + "- Invite a player");
        player.sendMessage(ChatColor.YELLOW + "/team accept " + ChatColor.GRAY + "- Accept a team invitation");
        player.sendMessage(ChatColor.YELLOW + "/team leave " + ChatColor.GRAY + "- Leave your current team");
        player.sendMessage(ChatColor.YELLOW + "/team kick <player> " + ChatColor.GRAY + "- Kick a player");
        player.sendMessage(ChatColor.YELLOW + "/team promote <player> " + ChatColor.GRAY + "- Promote a player");
        player.sendMessage(ChatColor.YELLOW + "/team demote <player> " + ChatColor.GRAY + "- Demote a player");
        player.sendMessage(ChatColor.YELLOW + "/team transfer <player> " + ChatColor.GRAY + "- Transfer leadership");
        player.sendMessage(ChatColor.YELLOW + "/team info " + ChatColor.GRAY + "- View team information");
        player.sendMessage(ChatColor.YELLOW + "/team level " + ChatColor.GRAY + "- View team level progress");
        player.sendMessage(ChatColor.YELLOW + "/team list " + ChatColor.GRAY + "- List all teams");
        player.sendMessage(ChatColor.YELLOW + "/team online " + ChatColor.GRAY + "- List online members");
        player.sendMessage(ChatColor.YELLOW + "/team sethome <name> " + ChatColor.GRAY + "- Set a team home");
        player.sendMessage(ChatColor.YELLOW + "/team home [name] " + ChatColor.GRAY + "- Teleport to team home");
        player.sendMessage(ChatColor.YELLOW + "/team delhome <name> " + ChatColor.GRAY + "- Delete a team home");
        player.sendMessage(ChatColor.YELLOW + "/team setwarp <name> " + ChatColor.GRAY + "- Set a team warp");
        player.sendMessage(ChatColor.YELLOW + "/team warp [name] " + ChatColor.GRAY + "- Teleport to team warp");
        player.sendMessage(ChatColor.YELLOW + "/team delwarp <name> " + ChatColor.GRAY + "- Delete a team warp");
        player.sendMessage(ChatColor.YELLOW + "/team warplist " + ChatColor.GRAY + "- List team warps");
        player.sendMessage(ChatColor.YELLOW + "/team chat [message] " + ChatColor.GRAY + "- Toggle or send team-only chat");
        player.sendMessage(ChatColor.YELLOW + "/team ally " + ChatColor.GRAY + "- Show alliance commands");
        player.sendMessage(ChatColor.YELLOW + "/team ally chat [message] " + ChatColor.GRAY + "- Toggle or send alliance-only chat");
        player.sendMessage(ChatColor.YELLOW + "/team ally invite <team> " + ChatColor.GRAY + "- Invite a team to ally");
        player.sendMessage(ChatColor.YELLOW + "/team ally list " + ChatColor.GRAY + "- List your team's alliances");
        player.sendMessage(ChatColor.YELLOW + "/team color <color> " + ChatColor.GRAY + "- Change your team's prefix color");
        player.sendMessage(ChatColor.YELLOW + "/team colors " + ChatColor.GRAY + "- List available team colors");
        player.sendMessage(ChatColor.YELLOW + "/team mute <player> " + ChatColor.GRAY + "- Mute/unmute a player");
        player.sendMessage(ChatColor.YELLOW + "/team trust <player> " + ChatColor.GRAY + "- Toggle trust for a player");
        player.sendMessage(ChatColor.YELLOW + "/team echest " + ChatColor.GRAY + "- Access shared team storage");
        player.sendMessage(ChatColor.YELLOW + "/team pvp " + ChatColor.GRAY + "- Toggle whether teammates can fight each other");
        player.sendMessage(ChatColor.YELLOW + "/team rename <new-name> " + ChatColor.GRAY + "- Rename your team");
        if (hasServerPermission(player, "team999.reload")) {
            player.sendMessage(ChatColor.YELLOW + "/team reload " + ChatColor.GRAY + "- Reload config and save data");
        }
    }

    private void sendRoleHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "=== Role Commands ===");
        player.sendMessage(ChatColor.YELLOW + "/team role create <name> " + ChatColor.GRAY + "- Create a custom role");
        player.sendMessage(ChatColor.YELLOW + "/team role delete <name> " + ChatColor.GRAY + "- Delete a custom role");
        player.sendMessage(ChatColor.YELLOW + "/team role list " + ChatColor.GRAY + "- List all roles");
        player.sendMessage(ChatColor.YELLOW + "/team role info <name> " + ChatColor.GRAY + "- View role details");
        player.sendMessage(ChatColor.YELLOW + "/team role assign <player> <role> " + ChatColor.GRAY + "- Assign a role");
        player.sendMessage(ChatColor.YELLOW + "/team role perm add <role> <perm> " + ChatColor.GRAY + "- Add permission");
        player.sendMessage(ChatColor.YELLOW + "/team role perm remove <role> <perm> " + ChatColor.GRAY + "- Remove permission");
    }

    /**
     * Prints one line per member, so a team of three takes three lines. Teams are sorted by name
     * case-insensitively, and a team with no members gets a single "No members" line.
     */
    private void listTeams(Player player) {
        Map<String, Team> teams = teamManager.getTeams();
        if (teams.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "There are no teams on this server.");
            return;
        }

        List<Team> sortedTeams = new ArrayList<>(teams.values());
        sortedTeams.sort((first, second) -> first.getName().compareToIgnoreCase(second.getName()));

        player.sendMessage(ChatColor.GOLD + "=== Team Members (" + teams.size() + " teams) ===");
        for (Team team : sortedTeams) {
            List<String> memberNames = getTeamMemberDisplayNames(team);
            if (memberNames.isEmpty()) {
                player.sendMessage(team.getTeamColor() + team.getName() + ChatColor.GRAY + " - " + ChatColor.WHITE + "No members");
                continue;
            }

            for (String memberName : memberNames) {
                player.sendMessage(team.getTeamColor() + team.getName() + ChatColor.GRAY + " - " + ChatColor.WHITE + memberName);
            }
        }
    }

    /**
     * Members whose offline name is unknown or blank are shown as the first 8 characters of their
     * UUID.
     */
    private List<String> getTeamMemberDisplayNames(Team team) {
        List<String> names = new ArrayList<>();
        for (UUID memberId : team.getAllMembers()) {
            String memberName = Bukkit.getOfflinePlayer(memberId).getName();
            if (memberName == null || memberName.trim().isEmpty()) {
                memberName = memberId.toString().substring(0, 8);
            }
            names.add(memberName);
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private void listAlliances(Player player) {
        Team team = teamManager.getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Each ally is shown with its member count and the name of its owner. A stored ally name
        // that no longer matches a team is printed on its own.
        Set<String> alliances = allianceManager.getAlliancesForTeam(team.getName());
        if (alliances.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "Your team has no active alliances.");
            return;
        }

        player.sendMessage(ChatColor.GOLD + "=== Your Team's Alliances (" + alliances.size() + ") ===");
        for (String allyTeamName : alliances) {
            Team allyTeam = teamManager.getTeamByName(allyTeamName);
            if (allyTeam != null) {
                int memberCount = allyTeam.getAllMembers().size();
                String ownerName = Bukkit.getOfflinePlayer(allyTeam.getOwner()).getName();
                player.sendMessage(allyTeam.getTeamColor() + allyTeam.getName() + ChatColor.WHITE + " - " +
                                 ChatColor.YELLOW + "Members: " + memberCount + ChatColor.GRAY + " | Leader: " + ownerName);
            } else {
                player.sendMessage(ChatColor.GREEN + allyTeamName);
            }
        }
    }

    private void sendAllyHelp(Player player) {
        sendAllyHelp(player, "/ally");
    }

    /**
     * The prefix is the label the player used ("/ally" or "/team ally"), so the usage text matches
     * what they typed.
     */
    private void sendAllyHelp(Player player, String commandPrefix) {
        player.sendMessage(ChatColor.GOLD + "=== Alliance Commands ===");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " invite <team> " + ChatColor.GRAY + "- Invite a team to ally");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " accept " + ChatColor.GRAY + "- Accept alliance invitation");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " decline " + ChatColor.GRAY + "- Decline alliance invitation");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " break <team> " + ChatColor.GRAY + "- Break an alliance");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " chat [message] " + ChatColor.GRAY + "- Toggle or send alliance-only chat");
        player.sendMessage(ChatColor.YELLOW + commandPrefix + " list " + ChatColor.GRAY + "- List all alliances");
    }

    /**
     * Views whose title contains "Team Info" have every click cancelled. Shared echests are
     * recognised only by the blue "Team EChest: " title prefix, so renaming that title breaks both
     * this check and the save in onInventoryClose.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        try {
            if (event.getView().getTitle().contains("Team Info")) {
                event.setCancelled(true);
                return;
            }

            if (!event.getView().getTitle().startsWith(ChatColor.BLUE + "Team EChest: ")) {
                return;
            }

            Player player = (Player) event.getWhoClicked();
            Team team = teamManager.getPlayerTeam(player.getUniqueId());

            // A click in the player's own inventory counts as a possible deposit, and a click in
            // the top (echest) inventory counts as a possible withdrawal. This is refined below
            // for clicks that place the cursor's items.
            boolean isDeposit = event.getClickedInventory() == player.getInventory();
            boolean isWithdraw = event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory());
            // A click on an echest slot with items on the cursor puts them there: a deposit, and a
            // withdrawal too only when it swaps them with a different stack in that slot.
            ItemStack cursor = event.getCursor();
            boolean isPlace = isWithdraw && cursor != null && cursor.getType().isItem();
            if (isPlace) {
                ItemStack slotItem = event.getCurrentItem();
                // Example: with dirt on the cursor, clicking a stone slot swaps them, so it counts
                // as both a deposit and a withdrawal. Clicking an empty slot, or a slot holding
                // dirt that can stack, is only a deposit.
                isWithdraw = slotItem != null && slotItem.getType().isItem() && !slotItem.isSimilar(cursor);
            }

            // Withdraw permission is checked before the daily limit, so a player without
            // permission never has a withdrawal recorded.
            if (isWithdraw && !vaultManager.canWithdraw(player)) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You don't have permission to withdraw from the team echest.");
                return;
            }

            // The amount is counted in items, not value, and is recorded before the click takes
            // effect. Example: a limit of 64 with 60 already taken, left-clicking a stack of 8
            // gives 68 > 64, so the click is cancelled and 4.00 remaining is shown.
            if (isWithdraw && team != null) {
                ItemStack currentItem = event.getCurrentItem();
                if (currentItem != null && currentItem.getType().isItem() && currentItem.getAmount() > 0) {
                    double withdrawAmount = estimateWithdrawAmount(event, currentItem);
                    double limit = getEffectiveDailyWithdrawLimit(team, player.getUniqueId());
                    // A negative limit means unlimited: no team role, administrative access, or a
                    // negative role limit.
                    if (limit >= 0) {
                        double current = team.getDailyWithdrawal(player.getUniqueId());
                        if (current + withdrawAmount > limit) {
                            event.setCancelled(true);
                            double remaining = Math.max(0, limit - current);
                            player.sendMessage(ChatColor.RED + "Daily team echest withdrawal limit reached. Remaining: " + String.format("%.2f", remaining));
                            return;
                        }
                        team.addDailyWithdrawal(player.getUniqueId(), withdrawAmount);
                    }
                }
            }

            // Deposit permission is enforced on shift-clicks from the player's own inventory,
            // which move items into the echest directly, and on clicks that put the cursor's items
            // into an echest slot.
            if (((isDeposit && event.isShiftClick()) || isPlace) && !vaultManager.canDeposit(player)) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You don't have permission to deposit to the team echest.");
            }
        } catch (Exception e) {
            logException("Event InventoryClickEvent in Teams999#onInventoryClick", e);
        }
    }

    /**
     * A right-click picks up half the stack, rounded up, so 5 items count as 3. Every other click
     * type counts the whole stack.
     */
    private double estimateWithdrawAmount(InventoryClickEvent event, ItemStack currentItem) {
        if (event.getClick() == ClickType.RIGHT) {
            return Math.ceil(currentItem.getAmount() / 2.0);
        }
        return currentItem.getAmount();
    }

    /**
     * Saves whenever an echest view closes. The title is passed along so the vault manager can
     * tell which team's storage the contents belong to.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        try {
            if (event.getView().getTitle().startsWith(ChatColor.BLUE + "Team EChest: ")) {
                vaultManager.saveVault(event.getInventory(), event.getView().getTitle());
            }
        } catch (Exception e) {
            logException("Event InventoryCloseEvent in Teams999#onInventoryClose", e);
        }
    }

    /**
     * The LOWEST pass skips events already cancelled and tells the damager why their hit was
     * blocked. It runs before other plugins' listeners.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEntityDamageByEntityEarly(EntityDamageByEntityEvent event) {
        try {
            cancelProtectedTeamDamage(event, true);
        } catch (Exception e) {
            logException("Event EntityDamageByEntityEvent in Teams999#onEntityDamageByEntityEarly", e);
        }
    }

    /**
     * The HIGHEST pass also sees cancelled events but returns early for them. It re-applies
     * protection silently when another listener has un-cancelled the damage, so the damager is
     * messaged at most once.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        try {
            cancelProtectedTeamDamage(event, false);
        } catch (Exception e) {
            logException("Event EntityDamageByEntityEvent in Teams999#onEntityDamageByEntity", e);
        }
    }

    /**
     * Only player-on-player damage between two team members is considered. Self-damage, damage
     * from entities not traced to a player, and fights involving a player without a team pass
     * through unchanged.
     */
    private void cancelProtectedTeamDamage(EntityDamageByEntityEvent event, boolean notifyDamager) {
        if (event.isCancelled()) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player damager = resolvePlayerDamager(event.getDamager());
        if (damager == null) {
            return;
        }

        Player target = (Player) event.getEntity();
        if (damager.getUniqueId().equals(target.getUniqueId())) {
            return;
        }

        Team damagerTeam = teamManager.getPlayerTeam(damager.getUniqueId());
        Team targetTeam = teamManager.getPlayerTeam(target.getUniqueId());
        if (damagerTeam == null || targetTeam == null) {
            return;
        }

        if (areOnSameTeam(damagerTeam, targetTeam)) {
            // Teammates are protected only while their team's PvP toggle is off and the target's
            // world has protection enabled.
            if (!damagerTeam.isTeamPvpEnabled() && isPvpProtectionEnabledInWorld(target.getWorld().getName())) {
                cancelPlayerDamage(event, damager, notifyDamager ? "Team PvP is disabled for your team." : null);
            }
            return;
        }

        // Allies are protected unless alliance friendly fire is on in config or protection is
        // disabled in the target's world.
        if (allianceManager.areAllied(damagerTeam.getName(), targetTeam.getName())
            && !allianceFriendlyFire
            && isPvpProtectionEnabledInWorld(target.getWorld().getName())) {
            cancelPlayerDamage(event, damager, notifyDamager ? "You cannot harm your allies!" : null);
        }
    }

    private void cancelPlayerDamage(EntityDamageByEntityEvent event, Player damager, String message) {
        // The damage is zeroed as well as cancelled, so if a later listener un-cancels the event,
        // the hit still deals nothing.
        event.setDamage(0.0);
        event.setCancelled(true);
        if (message != null && damager != null) {
            damager.sendMessage(ChatColor.RED + message);
        }
    }

    /**
     * Arrows and other projectiles are traced to their shooting player, and tamed animals to their
     * owning player. Any other source, or a projectile fired by a dispenser, gives null, so the
     * damage is not checked.
     */
    private Player resolvePlayerDamager(Entity damagerEntity) {
        if (damagerEntity instanceof Player) {
            return (Player) damagerEntity;
        }
        if (damagerEntity instanceof Projectile) {
            ProjectileSource shooter = ((Projectile) damagerEntity).getShooter();
            if (shooter instanceof Player) {
                return (Player) shooter;
            }
        }
        if (damagerEntity instanceof Tameable) {
            Tameable tameable = (Tameable) damagerEntity;
            if (tameable.getOwner() instanceof Player) {
                return (Player) tameable.getOwner();
            }
        }
        return null;
    }

    /**
     * Same instance, or names that are equal ignoring case. Two null teams are never the same
     * team.
     */
    private boolean areOnSameTeam(Team firstTeam, Team secondTeam) {
        if (firstTeam == null || secondTeam == null) {
            return false;
        }
        if (firstTeam == secondTeam) {
            return true;
        }
        return firstTeam.getName().equalsIgnoreCase(secondTeam.getName());
    }

    /**
     * Doubles each % so the text is taken literally in a Bukkit chat format string. For example, a
     * team named "100%" becomes "100%%".
     */
    private String escapeChatFormat(String text) {
        return text == null ? "" : text.replace("%", "%%");
    }

    /**
     * Runs on the async chat thread at HIGHEST priority. It only reads the concurrent chat sets
     * and the team lookup; the actual team or ally delivery is scheduled back onto the main
     * thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        try {
            Player player = event.getPlayer();
            UUID uuid = player.getUniqueId();
            Team team = teamManager.getPlayerTeam(uuid);
            // A muted player in team or ally mode has their message cancelled outright instead of
            // letting it fall through to public chat.
            if (team != null && team.isMuted(uuid) && (teamChatEnabled.contains(uuid) || allyChatEnabled.contains(uuid))) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.RED + "You are muted in team chat.");
                return;
            }

            if (teamChatEnabled.contains(uuid)) {
                event.setCancelled(true);
                String message = event.getMessage();
                // The message text is captured first, and the send runs on the next main-thread
                // tick so that team lookups and sendMessage happen on the server thread.
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        sendTeamChatMessage(player, message);
                    } catch (Exception e) {
                        logException("Scheduled chat send Teams999#sendTeamChatMessage", e);
                    }
                });
            } else if (allyChatEnabled.contains(uuid)) {
                event.setCancelled(true);
                String message = event.getMessage();
                Bukkit.getScheduler().runTask(this, () -> {
                    try {
                        sendAllyChatMessage(player, message);
                    } catch (Exception e) {
                        logException("Scheduled chat send Teams999#sendAllyChatMessage", e);
                    }
                });
            } else if (publicChatFormattingEnabled && team != null) {
                String chatPrefix = formatTeamChatPrefix(team);
                // Only the prefix and the literal player name are escaped. The trailing %2$s is
                // the chat event's message argument, and the player's name is written literally
                // instead of using %1$s.
                event.setFormat(escapeChatFormat(chatPrefix + " " + ChatColor.WHITE + "<" + player.getName() + "> ") + "%2$s");
            }
        } catch (Exception e) {
            logException("Event AsyncPlayerChatEvent in Teams999#onPlayerChat", e);
        }
    }

    /**
     * Produces "[Name]" in the team colour followed by a reset code. A null team gives an empty
     * string.
     */
    public String formatTeamChatPrefix(Team team) {
        if (team == null) {
            return "";
        }
        return team.getTeamColor() + "[" + team.getName() + "]" + ChatColor.RESET;
    }

    /**
     * Each colour name is written in its own colour, with grey commas between entries.
     */
    private void sendTeamColorList(Player player) {
        StringBuilder colors = new StringBuilder(ChatColor.YELLOW + "Available team colors: ");
        boolean first = true;
        for (ChatColor color : Team.getAvailableColors()) {
            if (!first) {
                colors.append(ChatColor.GRAY).append(", ");
            }
            colors.append(color).append(color.name().toLowerCase());
            first = false;
        }
        player.sendMessage(colors.toString());
    }

    /**
     * Writes the same "<coloured team name> <player name>" text to the tab-list, display and
     * custom names, and makes the custom name visible. A player with no team gets just their name.
     * It does nothing when direct formatting is off, and catches exceptions so a failure does not
     * stop the periodic loop.
     */
    public void updatePlayerDisplay(Player player) {
        if (player == null) {
            return;
        }
        if (!directDisplayFormattingEnabled) {
            return;
        }
        try {
            UUID uuid = player.getUniqueId();
            Team team = teamManager.getPlayerTeam(uuid);
            String teamName = "";
            if (team != null) {
                teamName = team.getColoredName() + " ";
            }
            String baseName = player.getName();
            player.setPlayerListName(teamName + baseName);
            player.setDisplayName(teamName + baseName);
            player.setCustomName(teamName + baseName);
            player.setCustomNameVisible(true);
        } catch (Exception e) {
            logException("Player display update Teams999#updatePlayerDisplay for " + player.getName(), e);
        }
    }

    private void refreshAllPlayerDisplays() {
        for (Player online : Bukkit.getOnlinePlayers()) {
            updatePlayerDisplay(online);
        }
    }

    /**
     * Delayed by 5 ticks, and skipped if the player has already left. This handler is always
     * registered, but updatePlayerDisplay returns early when direct formatting is off.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        new BukkitRunnable() {
            public void run() {
                try {
                    if (player.isOnline()) {
                        updatePlayerDisplay(player);
                    }
                } catch (Exception e) {
                    logException("Delayed join display update for " + player.getName(), e);
                }
            }
        }.runTaskLater(this, 5L);
    }

    /**
     * Clears the tab-list, display and custom names this class set, so the player's names no
     * longer carry the team prefix.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            if (!directDisplayFormattingEnabled) {
                return;
            }
            Player player = event.getPlayer();
            player.setPlayerListName(null);
            player.setDisplayName(null);
            player.setCustomName(null);
            player.setCustomNameVisible(false);
        } catch (Exception e) {
            logException("Event PlayerQuitEvent in Teams999#onPlayerQuit", e);
        }
    }

    /**
     * Called from onEnable and /team reload. The file is created empty when it is missing, then
     * parsed and passed to the team manager and then the alliance manager.
     */
    private void loadData() {
        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                logException("Could not create data.yml file at " + dataFile.getAbsolutePath(), e);
                // When the file cannot be created, dataConfig keeps its previous value; that is
                // null on first load, which makes saveData skip writing.
                return;
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Errors from the managers' loading are logged and startup continues. How much data was
        // loaded before the failure depends on the managers.
        try {
            teamManager.loadFromConfig(dataConfig);
            allianceManager.loadFromConfig(dataConfig);
            rolesEnabled.clear();
            getLogger().info("Team data loaded successfully!");
        } catch (Exception e) {
            logException("Data load Teams999#loadData from " + dataFile.getAbsolutePath(), e);
            getLogger().info("Initializing empty team data due to loading error");
        }
    }

    /**
     * Both managers write into the same in-memory configuration, and then the whole file is saved.
     * Only IOException is caught here, so an exception thrown by a manager propagates to the
     * caller.
     */
    public void saveData() {
        if (dataConfig != null) {
            try {
                teamManager.saveToConfig(dataConfig);
                allianceManager.saveToConfig(dataConfig);
                dataConfig.set("rolesEnabled", Collections.emptyList());
                dataConfig.save(dataFile);
            } catch (IOException e) {
                logException("Data save Teams999#saveData to " + dataFile, e);
            }
        } else {
            getLogger().warning("[Diagnostics] [WARN] Data save skipped | method=Teams999#saveData | data.yml is not loaded.");
        }
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    public AllianceManager getAllianceManager() {
        return allianceManager;
    }

    public int getMaxTeamSize() {
        return maxTeamSize;
    }

    public long getInviteExpiryMillis() {
        return inviteExpiryMillis;
    }

    public boolean hasEconomy() {
        return economyBridge != null;
    }

    /**
     * Non-positive costs always give 0. A positive cost applies only while an economy is hooked:
     * 1000 stays 1000 with Vault and becomes 0 without it.
     */
    private double getEffectiveEconomyCost(double configuredCost) {
        if (configuredCost <= 0.0) {
            return 0.0;
        }
        return hasEconomy() ? configuredCost : 0.0;
    }

    /**
     * False when there is no economy. A failure in the call drops the bridge, so later effective
     * costs become 0 until the next setupEconomy.
     */
    public boolean hasEconomyBalance(Player player, double amount) {
        if (economyBridge == null) {
            return false;
        }
        try {
            return economyBridge.has(player, amount);
        } catch (Exception | LinkageError e) {
            logException("Vault economy balance check Teams999#hasEconomyBalance", e);
            economyBridge = null;
            return false;
        }
    }

    /**
     * Returns true whenever the reflective withdraw call returns without throwing; its return
     * value is not examined. Any failure drops the bridge.
     */
    public boolean withdrawEconomy(Player player, double amount) {
        if (economyBridge == null) {
            return false;
        }
        try {
            economyBridge.withdrawPlayer(player, amount);
            return true;
        } catch (Exception | LinkageError e) {
            logException("Vault economy withdrawal Teams999#withdrawEconomy", e);
            economyBridge = null;
            return false;
        }
    }

    /**
     * Falls back to two decimals, such as 1000.0 shown as "1000.00", when there is no economy or
     * the provider's formatter fails.
     */
    public String formatEconomy(double amount) {
        if (economyBridge == null) {
            return String.format("%.2f", amount);
        }
        try {
            return economyBridge.format(amount);
        } catch (Exception | LinkageError e) {
            logException("Vault economy formatter Teams999#formatEconomy", e);
            economyBridge = null;
            return String.format("%.2f", amount);
        }
    }

    /**
     * Returns "none" without an economy and "unknown" when the provider call fails, which also
     * drops the bridge.
     */
    public String getEconomyProviderName() {
        if (economyBridge == null) {
            return "none";
        }
        try {
            return economyBridge.getName();
        } catch (Exception | LinkageError e) {
            logException("Vault economy provider name Teams999#getEconomyProviderName", e);
            economyBridge = null;
            return "unknown";
        }
    }

    public double getTeamRenameCost() {
        return getEffectiveEconomyCost(teamRenameCost);
    }

    public double getConfiguredTeamRenameCost() {
        return teamRenameCost;
    }

    public int getTeamRenameCooldown() {
        return teamRenameCooldown;
    }

    public String getTeamNameFormat() {
        return teamNameFormat;
    }

    public boolean isTeamNameBracketsEnabled() {
        return teamNameBracketsEnabled;
    }

    public boolean isDefaultTeamPvpEnabled() {
        return defaultTeamPvpEnabled;
    }

    public double getTeamInviteCost() {
        return getEffectiveEconomyCost(teamInviteCost);
    }

    public double getConfiguredTeamInviteCost() {
        return teamInviteCost;
    }

    public int getHomeTeleportCooldownSeconds() {
        return homeTeleportCooldownSeconds;
    }

    /**
     * The long literals prevent int overflow: 30 minutes becomes 30 × 60 × 1000 = 1,800,000 ms.
     */
    public long getAllyBreakCooldownMillis() {
        return allyBreakCooldownMinutes * 60L * 1000L;
    }

    public String getStartingRoleName() {
        return startingRoleName;
    }

    /**
     * Builds a fresh Role for each template, copying every field, so per-team changes to these
     * roles do not alter the shared templates. Keys and order follow defaultRoleTemplates.
     */
    public Map<String, Role> createConfiguredDefaultRoles() {
        Map<String, Role> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Role> entry : defaultRoleTemplates.entrySet()) {
            Role source = entry.getValue();
            Role cloned = new Role(source.getName(), source.getDisplayName(), source.getColor(), source.getPriority());
            cloned.setDefault(source.isDefault());
            cloned.setCanBeKicked(source.canBeKicked());
            cloned.setCanBeModified(source.canBeModified());
            cloned.setDailyWithdrawLimit(source.getDailyWithdrawLimit());
            cloned.setPermissions(source.getPermissions());
            copy.put(entry.getKey(), cloned);
        }
        return copy;
    }

    /**
     * Picks the highest level whose required member count the team meets. Example: thresholds
     * {1:1, 2:5, 3:10} with 7 members give level 2. A null team, or a team that meets no
     * threshold, gets level 1.
     */
    public int getTeamLevel(Team team) {
        if (team == null) {
            return 1;
        }
        int members = team.getAllMembers().size();
        int level = 1;
        for (Map.Entry<Integer, Integer> entry : teamLevelThresholds.entrySet()) {
            int candidateLevel = entry.getKey();
            int requiredMembers = entry.getValue();
            if (members >= requiredMembers && candidateLevel > level) {
                level = candidateLevel;
            }
        }
        return level;
    }

    /**
     * The map is ascending, so the last key not above the team's level wins. Example: homes {1:2,
     * 3:5} give 2 at level 2 and 5 at level 4. If the smallest key is above the level, the default
     * is used.
     */
    private int getLevelBasedInt(Map<Integer, Integer> levelMap, int defaultValue, Team team) {
        int level = getTeamLevel(team);
        int selected = defaultValue;
        for (Map.Entry<Integer, Integer> entry : levelMap.entrySet()) {
            if (level >= entry.getKey()) {
                selected = entry.getValue();
            }
        }
        return selected;
    }

    /**
     * The home and alliance limits are floored at 1, so a configured 0 or negative still allows
     * one.
     */
    public int getMaxHomesForTeam(Team team) {
        return Math.max(1, getLevelBasedInt(maxHomesByLevel, maxTeamHomes, team));
    }

    public int getMaxAlliancesForTeam(Team team) {
        return Math.max(1, getLevelBasedInt(maxAlliancesByLevel, maxAlliances, team));
    }

    /**
     * Per-level vault sizes are raw config values, so they go through the same clamping and row
     * rounding as the base size.
     */
    public int getVaultSizeForTeam(Team team) {
        return sanitizeVaultSize(getLevelBasedInt(vaultSizeByLevel, baseVaultSize, team));
    }

    /**
     * Returns -1 to mean unlimited: no team, administrative access, no role, or a negative role
     * limit. Otherwise the role's limit is multiplied by the last multiplier whose level key is
     * not above the team's level. Example: limit 64, multipliers {2:1.5}, level 3 give 96.0.
     */
    public double getEffectiveDailyWithdrawLimit(Team team, UUID playerId) {
        if (team == null) {
            return -1;
        }
        if (hasAdministrativeAccess(playerId)) {
            return -1;
        }
        Role role = team.getMemberRole(playerId);
        if (role == null) {
            return -1;
        }
        double baseLimit = role.getDailyWithdrawLimit();
        if (baseLimit < 0) {
            return -1;
        }
        int level = getTeamLevel(team);
        double multiplier = 1.0;
        for (Map.Entry<Integer, Double> entry : withdrawLimitMultiplierByLevel.entrySet()) {
            if (level >= entry.getKey()) {
                multiplier = entry.getValue();
            }
        }
        return baseLimit * multiplier;
    }

    /**
     * A null world name counts as enabled. Names are lowercased to match the lowercased config
     * sets; the three checks below follow the same rule.
     */
    public boolean isTeamChatEnabledInWorld(String worldName) {
        if (worldName == null) {
            return true;
        }
        return !teamChatDisabledWorlds.contains(worldName.toLowerCase());
    }

    public boolean isHomesEnabledInWorld(String worldName) {
        if (worldName == null) {
            return true;
        }
        return !homesDisabledWorlds.contains(worldName.toLowerCase());
    }

    public boolean isVaultEnabledInWorld(String worldName) {
        if (worldName == null) {
            return true;
        }
        return !vaultDisabledWorlds.contains(worldName.toLowerCase());
    }

    public boolean isPvpProtectionEnabledInWorld(String worldName) {
        if (worldName == null) {
            return true;
        }
        return !pvpProtectionDisabledWorlds.contains(worldName.toLowerCase());
    }

    public int getMaxTeamHomes() {
        return maxTeamHomes;
    }

    public int getMaxAlliances() {
        return maxAlliances;
    }

    public boolean isRandomTeamColors() {
        return randomTeamColors;
    }

    /**
     * Colour code, then the name, then a reset, so the following text is not tinted. A null name
     * gives an empty string.
     */
    public String formatTeamDisplayName(ChatColor color, String teamName) {
        if (teamName == null) {
            return "";
        }
        return color + teamName + ChatColor.RESET;
    }

    /**
     * Holds the Vault Economy provider and the reflective handles for the four calls this class
     * uses. The handles are looked up once in the constructor, and a missing method fails
     * construction with NoSuchMethodException, which setupEconomy catches.
     */
    private static final class EconomyBridge {
        private final Object provider;
        private final java.lang.reflect.Method hasMethod;
        private final java.lang.reflect.Method withdrawPlayerMethod;
        private final java.lang.reflect.Method formatMethod;
        private final java.lang.reflect.Method getNameMethod;

        private EconomyBridge(Object provider, Class<?> economyClass) throws NoSuchMethodException {
            this.provider = provider;
            this.hasMethod = economyClass.getMethod("has", OfflinePlayer.class, double.class);
            this.withdrawPlayerMethod = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            this.formatMethod = economyClass.getMethod("format", double.class);
            this.getNameMethod = economyClass.getMethod("getName");
        }

        /**
         * A null or non-Boolean result counts as false.
         */
        private boolean has(Player player, double amount) throws ReflectiveOperationException {
            Object result = invoke(hasMethod, player, amount);
            return Boolean.TRUE.equals(result);
        }

        private void withdrawPlayer(Player player, double amount) throws ReflectiveOperationException {
            invoke(withdrawPlayerMethod, player, amount);
        }

        private String format(double amount) throws ReflectiveOperationException {
            Object result = invoke(formatMethod, amount);
            return result != null ? result.toString() : String.format("%.2f", amount);
        }

        private String getName() throws ReflectiveOperationException {
            Object result = invoke(getNameMethod);
            return result != null ? result.toString() : "unknown";
        }

        /**
         * Unwraps InvocationTargetException, so runtime exceptions and errors from the provider
         * reach the caller as themselves. A checked cause stays wrapped as the original reflective
         * exception.
         */
        private Object invoke(java.lang.reflect.Method method, Object... args) throws ReflectiveOperationException {
            try {
                return method.invoke(provider, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
        }
    }
}
