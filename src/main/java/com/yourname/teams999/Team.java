/*
 * Holds one team's state in memory: the owner, the member, officer and trusted sets, homes and
 * warps keyed by lowercase name, roles keyed by lowercase name, each player's role name, mutes,
 * and per-player withdrawal totals. Permission and hierarchy checks first ask the plugin about
 * administrative access, then compare Role priorities found through the player's role name. The
 * owner is kept out of members and officers and mapped to "leader", so getAllMembers rebuilds the
 * full roster as a union. Most getters hand out the live collections, while roles, member roles
 * and mutes are returned as copies.
 */
package com.yourname.teams999;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One team's roster, roles, locations and limits, with checks that defer to the plugin for
 * administrative and server permissions.
 */
class Team {
    private final Teams999 plugin;
    private String name;
    private UUID owner;
    /**
     * Ordinary members only; setOwner removes the current owner from this set, so the owner is
     * counted separately.
     */
    private Set<UUID> members;
    private Set<UUID> officers;
    private Set<UUID> trustedMembers;
    private Map<String, Location> homes;
    private Map<String, Location> warps;
    private String motd;
    private long lastRenameTimestamp;

    // Role system fields
    private Map<String, Role> roles; // Role name -> Role object
    /**
     * Values are stored lowercase by setMemberRole and addMember; a player with no entry reads as
     * "member".
     */
    private Map<UUID, String> memberRoles; // Player UUID -> Role name
    private Set<UUID> mutedMembers;
    /**
     * Running sum of withdrawals per player since lastWithdrawReset; cleared for everyone at once
     * by checkWithdrawReset.
     */
    private Map<UUID, Double> dailyWithdrawals;
    private long lastWithdrawReset;
    private ChatColor teamColor;
    private boolean teamPvpEnabled;

    /**
     * Fifteen colors that getRandomColor picks from uniformly.
     */
    private static final ChatColor[] AVAILABLE_COLORS = {
        ChatColor.RED, ChatColor.BLUE, ChatColor.GREEN, ChatColor.YELLOW,
        ChatColor.GOLD, ChatColor.AQUA, ChatColor.LIGHT_PURPLE, ChatColor.WHITE,
        ChatColor.DARK_RED, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA,
        ChatColor.DARK_PURPLE, ChatColor.DARK_GRAY, ChatColor.GRAY
    };

    /**
     * The plugin must be assigned and non-null before isDefaultTeamPvpEnabled and the role
     * defaults are read, and roles must exist before the owner is mapped to "leader". The owner is
     * not added to members.
     */
    public Team(String name, UUID owner, Teams999 plugin) {
        this.plugin = plugin;
        this.name = name;
        this.owner = owner;
        this.members = new HashSet<>();
        this.officers = new HashSet<>();
        this.trustedMembers = new HashSet<>();
        this.homes = new HashMap<>();
        this.warps = new HashMap<>();
        this.motd = "";
        this.lastRenameTimestamp = 0L;

        // Initialize role system
        this.roles = new HashMap<>();
        this.memberRoles = new HashMap<>();
        this.mutedMembers = new HashSet<>();
        this.dailyWithdrawals = new HashMap<>();
        this.lastWithdrawReset = System.currentTimeMillis();
        this.teamColor = ChatColor.BLUE;
        this.teamPvpEnabled = plugin.isDefaultTeamPvpEnabled();

        // Configured roles go in first, so a configured leader, member or coleader takes
        // precedence over the built-in one.
        initializeDefaultRoles(plugin.createConfiguredDefaultRoles());
        memberRoles.put(owner, "leader");
    }

    // Optionally assigns a random team color
    public Team(String name, UUID owner, boolean randomColor, Teams999 plugin) {
        this(name, owner, plugin);
        if (randomColor) {
            this.teamColor = getRandomColor();
        }
    }

    public static ChatColor getRandomColor() {
        Random random = new Random();
        // nextInt(15) returns 0 to 14, so every index of the array is valid.
        return AVAILABLE_COLORS[random.nextInt(AVAILABLE_COLORS.length)];
    }

    public static ChatColor[] getAvailableColors() {
        // Hands out the shared array itself, so writing into it changes what getRandomColor can
        // return.
        return AVAILABLE_COLORS;
    }

    private void initializeDefaultRoles(Map<String, Role> defaults) {
        // Keys are copied as the configuration gives them; afterwards the three roles the rest of
        // the class names directly are guaranteed to exist.
        roles.putAll(defaults);

        // Ensure the required roles exist
        if (!roles.containsKey("leader")) {
            roles.put("leader", Role.createLeaderRole());
        }
        if (!roles.containsKey("member")) {
            roles.put("member", Role.createMemberRole());
        }

        if (!roles.containsKey("coleader")) {
            roles.put("coleader", Role.createCoLeaderRole());
        }
    }

    // Getters and setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public UUID getOwner() { return owner; }
    /**
     * A null owner is ignored. Passing the current owner only re-normalizes them: out of members
     * and officers, role "leader". For a real transfer, where A owns the team and B is a member,
     * setOwner(B) puts A into members with the fallback role, removes B from members and officers,
     * and maps B to "leader".
     */
    public void setOwner(UUID owner) {
        if (owner == null) return;
        if (owner.equals(this.owner)) {
            members.remove(owner);
            officers.remove(owner);
            memberRoles.put(owner, "leader");
            return;
        }

        UUID previousOwner = this.owner;
        // The demoted owner takes the first role that exists: coleader, then member, then recruit,
        // and "leader" only if none of those are present, for example after setRoles replaced the
        // map.
        String fallbackRole = roles.containsKey("coleader") ? "coleader" :
                             (roles.containsKey("member") ? "member" :
                             (roles.containsKey("recruit") ? "recruit" : "leader"));

        if (previousOwner != null) {
            members.add(previousOwner);
            officers.remove(previousOwner);
            memberRoles.put(previousOwner, fallbackRole);
        }

        this.owner = owner;
        members.remove(owner);
        officers.remove(owner);
        memberRoles.put(owner, "leader");
    }
    /**
     * These three return the live sets, so callers add and remove players directly.
     */
    public Set<UUID> getMembers() { return members; }
    public Set<UUID> getOfficers() { return officers; }
    public Set<UUID> getTrustedMembers() { return trustedMembers; }
    public Map<String, Location> getHomes() { return homes; }
    /**
     * Names are lowercased on every get, set and remove, so "Base" and "base" refer to one entry;
     * a null name throws.
     */
    public Location getHome(String name) { return homes.get(name.toLowerCase()); }
    public void setHome(String name, Location location) { homes.put(name.toLowerCase(), location); }
    public void removeHome(String name) { homes.remove(name.toLowerCase()); }
    public Map<String, Location> getWarps() { return warps; }
    public Location getWarp(String name) { return warps.get(name.toLowerCase()); }
    public void setWarp(String name, Location location) { warps.put(name.toLowerCase(), location); }
    public void removeWarp(String name) { warps.remove(name.toLowerCase()); }
    /**
     * Returns true only when the set changed, so adding an already trusted player returns false.
     */
    public boolean addTrustedMember(UUID playerId) { return trustedMembers.add(playerId); }
    public boolean removeTrustedMember(UUID playerId) { return trustedMembers.remove(playerId); }
    public boolean isTrusted(UUID playerId) { return trustedMembers.contains(playerId); }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public long getLastRenameTimestamp() { return lastRenameTimestamp; }
    public void setLastRenameTimestamp(long lastRenameTimestamp) { this.lastRenameTimestamp = lastRenameTimestamp; }
    public Set<UUID> getAllMembers() {
        // A fresh set each call; duplicates collapse, so owner A, officers {B} and members {B, C}
        // give {A, B, C} with size 3.
        Set<UUID> all = new HashSet<>();
        all.add(owner);
        all.addAll(officers);
        all.addAll(members);
        return all;
    }

    // Color methods
    public ChatColor getTeamColor() { return teamColor; }
    public void setTeamColor(ChatColor teamColor) { this.teamColor = teamColor; }
    public String getColoredName() {
        // Formatting is left to the plugin so the style of every team display name is set in one
        // place.
        return plugin.formatTeamDisplayName(teamColor, name);
    }

    public boolean isTeamPvpEnabled() { return teamPvpEnabled; }
    public void setTeamPvpEnabled(boolean enabled) { this.teamPvpEnabled = enabled; }

    // Role system methods
    public Map<String, Role> getRoles() { return new HashMap<>(roles); }
    public Role getRole(String roleName) { return roles.get(roleName.toLowerCase()); }

    public boolean addRole(Role role) {
        // The duplicate check and the stored key both use the lowercase name, so "Guard" is
        // rejected once "guard" exists.
        if (roles.containsKey(role.getName().toLowerCase())) return false;
        roles.put(role.getName().toLowerCase(), role);
        return true;
    }

    /**
     * Returns false for unknown roles and for any role marked default, so those can never be
     * deleted. Players holding the removed role are moved to "member" before the role disappears.
     */
    public boolean removeRole(String roleName) {
        Role role = roles.get(roleName.toLowerCase());
        if (role == null || role.isDefault()) return false;

        // Reset all members with this role to default member role
        for (Map.Entry<UUID, String> entry : memberRoles.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(roleName)) {
                // Replacing the value of a key that already exists is not a structural change to
                // the HashMap, so iterating its entrySet here does not throw.
                memberRoles.put(entry.getKey(), "member");
            }
        }

        roles.remove(roleName.toLowerCase());
        return true;
    }

    public String getMemberRoleName(UUID playerId) {
        // Players with no mapping, including players outside the team, are treated as "member".
        return memberRoles.getOrDefault(playerId, "member");
    }

    public Role getMemberRole(UUID playerId) {
        String roleName = getMemberRoleName(playerId);
        // The stored name is used as is; this returns null when it names a role that no longer
        // exists in the map.
        return roles.get(roleName);
    }

    public void setMemberRole(UUID playerId, String roleName) {
        // Null or unknown role names are ignored without any signal; known names are stored
        // lowercase.
        if (roleName != null && roles.containsKey(roleName.toLowerCase())) {
            memberRoles.put(playerId, roleName.toLowerCase());
        }
    }

    public boolean hasPermission(UUID playerId, TeamPermission permission) {
        // The checks run in order: missing input denies; administrative access and ownership
        // grant; an online player holding either the external node or the internal node on the
        // server is granted; otherwise the member's role decides. Offline players skip the server
        // checks. For PROMOTE the nodes tried are "team999.promote" and then "team.promote".
        if (permission == null || playerId == null) return false;

        // Admins bypass all team permission checks
        if (plugin.hasAdministrativeAccess(playerId)) {
            return true;
        }

        // Owner always has all permissions
        if (playerId.equals(owner)) return true;

        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            if (plugin.hasServerPermission(player, permission.getExternalNode())) {
                return true;
            }
            if (plugin.hasServerPermission(player, permission.getNode())) {
                return true;
            }
        }

        Role role = getMemberRole(playerId);
        if (role == null) return false;

        return role.hasPermission(permission);
    }

    public boolean canKick(UUID kicker, UUID target) {
        // The owner can never be kicked, not even through administrative access. Otherwise the
        // kicker's priority must be strictly higher, so two players of equal priority cannot kick
        // each other.
        if (target.equals(owner)) return false; // Can't kick owner

        if (plugin.hasAdministrativeAccess(kicker)) return true; // Administrators can kick anyone except owner

        Role kickerRole = getMemberRole(kicker);
        Role targetRole = getMemberRole(target);

        if (kickerRole == null || targetRole == null) return false;
        if (!targetRole.canBeKicked()) return false;

        return kickerRole.getPriority() > targetRole.getPriority();
    }

    public boolean canModifyRole(UUID modifier, UUID target) {
        // Same rules as canKick, but without the canBeKicked flag; equal priority is refused.
        if (target.equals(owner)) return false; // Can't modify owner's role

        if (plugin.hasAdministrativeAccess(modifier)) return true;

        Role modifierRole = getMemberRole(modifier);
        Role targetRole = getMemberRole(target);

        if (modifierRole == null || targetRole == null) return false;

        return modifierRole.getPriority() > targetRole.getPriority();
    }

    public boolean canAssignRole(UUID assigner, String roleName) {
        // Unknown roles are refused. The leader check comes before the administrative bypass, so
        // only the owner can hand out "leader". For other roles the assigner's priority must be
        // strictly higher than the role's own priority.
        Role targetRole = roles.get(roleName.toLowerCase());
        if (targetRole == null) return false;

        // Only owner can assign leader role
        if (roleName.equalsIgnoreCase("leader")) {
            return assigner.equals(owner);
        }

        if (plugin.hasAdministrativeAccess(assigner)) return true;

        Role assignerRole = getMemberRole(assigner);
        if (assignerRole == null) return false;

        // Can only assign roles with lower priority than your own
        return assignerRole.getPriority() > targetRole.getPriority();
    }

    // Mute system methods
    public boolean isMuted(UUID playerId) {
        return mutedMembers.contains(playerId);
    }

    public void setMuted(UUID playerId, boolean muted) {
        if (muted) {
            mutedMembers.add(playerId);
        } else {
            mutedMembers.remove(playerId);
        }
    }

    /**
     * A copy, so callers cannot change who is muted without going through setMuted.
     */
    public Set<UUID> getMutedMembers() { return new HashSet<>(mutedMembers); }

    // Withdraw limit methods
    public double getDailyWithdrawal(UUID playerId) {
        // The reset runs first so a total from a finished window is never returned.
        checkWithdrawReset();
        return dailyWithdrawals.getOrDefault(playerId, 0.0);
    }

    public void addDailyWithdrawal(UUID playerId, double amount) {
        // Adds the amount without consulting any limit; canWithdraw is the only place the role's
        // limit is checked.
        checkWithdrawReset();
        double current = dailyWithdrawals.getOrDefault(playerId, 0.0);
        dailyWithdrawals.put(playerId, current + amount);
    }

    /**
     * Administrative access and a negative role limit both return early, skipping the reset check.
     * With a limit of 1000 and 800 already withdrawn, an amount of 200 passes because 1000 <=
     * 1000, while 201 fails.
     */
    public boolean canWithdraw(UUID playerId, double amount) {
        if (plugin.hasAdministrativeAccess(playerId)) return true;

        Role role = getMemberRole(playerId);
        if (role == null) return false;

        double limit = role.getDailyWithdrawLimit();
        if (limit < 0) return true; // Unlimited

        double current = getDailyWithdrawal(playerId);
        return (current + amount) <= limit;
    }

    /**
     * One window covers the whole team, starting at construction rather than at a calendar day. If
     * the last reset was at T, a withdrawal at T+23h still counts, and the first call at or after
     * T+24h clears every total and starts the next window at that moment.
     */
    private void checkWithdrawReset() {
        long now = System.currentTimeMillis();
        long dayMillis = 24L * 60L * 60L * 1000L; // 24 hours in milliseconds

        if (now - lastWithdrawReset >= dayMillis) {
            dailyWithdrawals.clear();
            lastWithdrawReset = now;
        }
    }

    // Serialization support methods
    public Map<UUID, String> getMemberRolesMap() { return new HashMap<>(memberRoles); }
    /**
     * Replaces the whole mapping with a copy; values are used exactly as given.
     */
    public void setMemberRolesMap(Map<UUID, String> memberRoles) { this.memberRoles = new HashMap<>(memberRoles); }
    /**
     * Replaces every role without adding leader, member or coleader back, so stored role names
     * missing from the new map make getMemberRole return null.
     */
    public void setRoles(Map<String, Role> roles) { this.roles = new HashMap<>(roles); }

    /**
     * An existing mapping is kept, so a restored or earlier role survives. Otherwise a null or
     * unknown starting role falls back to "member": addMember(x, "Recruit") gives "recruit" only
     * if that role exists.
     */
    public void addMember(UUID playerId, String startingRoleName) {
        members.add(playerId);

        if (!memberRoles.containsKey(playerId)) {
            String normalized = startingRoleName == null ? "member" : startingRoleName.toLowerCase();
            if (!roles.containsKey(normalized)) {
                normalized = "member";
            }
            memberRoles.put(playerId, normalized);
        }
    }

    /**
     * Clears the player from every per-player structure so that no role, mute, trust or withdrawal
     * total carries over if they join again.
     */
    public void removeMember(UUID playerId) {
        members.remove(playerId);
        officers.remove(playerId);
        trustedMembers.remove(playerId);
        memberRoles.remove(playerId);
        mutedMembers.remove(playerId);
        dailyWithdrawals.remove(playerId);
    }
}
