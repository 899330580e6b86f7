/*
 * Describes one team role: a fixed internal name, a display name and color, a numeric priority, a
 * set of TeamPermission values, and flags for being default, kickable and modifiable, plus a daily
 * withdraw limit. Permission checks go through hasPermission, while getPermissions and
 * setPermissions copy the set so no outside set is shared with the role. Five static factories
 * build the built-in roles with priorities 100, 90, 70, 50 and 10, each marked default and not
 * modifiable.
 */
package com.yourname.teams999;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.ChatColor;

class Role {
    
    /**
     * Fixed at construction; unlike displayName, it has no setter.
     */
    private String name;
    private String displayName;
    private ChatColor color;
    private int priority;
    /**
     * Owned by the role; only addPermission, removePermission and setPermissions change it.
     */
    private Set<TeamPermission> permissions;
    private boolean isDefault;
    /**
     * Starts at -1; among the built-in roles only the officer sets a different value.
     */
    private double dailyWithdrawLimit;
    private boolean canBeKicked;
    private boolean canBeModified;
    
    /**
     * A new role begins with no permissions, not default, kickable and modifiable; callers set
     * anything else through the setters.
     */
    public Role(String name, String displayName, ChatColor color, int priority) {
        this.name = name;
        this.displayName = displayName;
        this.color = color;
        this.priority = priority;
        this.permissions = new HashSet<>();
        this.isDefault = false;
        this.dailyWithdrawLimit = -1;
        this.canBeKicked = true;
        this.canBeModified = true;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public ChatColor getColor() {
        return color;
    }
    
    public void setColor(ChatColor color) {
        this.color = color;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    /**
     * Returns a copy, so changes to the result do not reach the role; addPermission and
     * removePermission change the stored set.
     */
    public Set<TeamPermission> getPermissions() {
        return new HashSet<>(permissions);
    }
    
    public boolean hasPermission(TeamPermission permission) {
        return permissions.contains(permission);
    }
    
    public void addPermission(TeamPermission permission) {
        permissions.add(permission);
    }
    
    public void removePermission(TeamPermission permission) {
        permissions.remove(permission);
    }
    
    /**
     * Copies the given set, so later changes to the caller's set do not affect the role.
     */
    public void setPermissions(Set<TeamPermission> permissions) {
        this.permissions = new HashSet<>(permissions);
    }
    
    public boolean isDefault() {
        return isDefault;
    }
    
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
    
    public double getDailyWithdrawLimit() {
        return dailyWithdrawLimit;
    }
    
    public void setDailyWithdrawLimit(double limit) {
        this.dailyWithdrawLimit = limit;
    }
    
    public boolean canBeKicked() {
        return canBeKicked;
    }
    
    public void setCanBeKicked(boolean canBeKicked) {
        this.canBeKicked = canBeKicked;
    }
    
    public boolean canBeModified() {
        return canBeModified;
    }
    
    public void setCanBeModified(boolean canBeModified) {
        this.canBeModified = canBeModified;
    }
    
    /**
     * The color's text form comes first, so the bracketed name shows in that color, such as GOLD
     * followed by [Leader].
     */
    public String getFormattedName() {
        return color + "[" + displayName + "]";
    }
    
    // Predefined roles
    public static Role createLeaderRole() {
        // The leader is the only built-in role marked not kickable; the other factories keep the
        // constructor's kickable default.
        Role role = new Role("leader", "Leader", ChatColor.GOLD, 100);
        role.setDefault(true);
        role.setCanBeKicked(false);
        role.setCanBeModified(false);
        // Leader gets all permissions
        for (TeamPermission perm : TeamPermission.values()) {
            // Every TeamPermission constant is granted, so a constant added to the enum reaches
            // the leader without changing this method.
            role.addPermission(perm);
        }
        return role;
    }
    
    /**
     * Setting canBeKicked to true repeats the constructor default; unlike a leader, a co-leader
     * can be kicked.
     */
    public static Role createCoLeaderRole() {
        Role role = new Role("coleader", "Co-Leader", ChatColor.YELLOW, 90);
        role.setDefault(true);
        role.setCanBeKicked(true);
        role.setCanBeModified(false);
        // Co-leaders get most management permissions
        role.addPermission(TeamPermission.INVITE);
        role.addPermission(TeamPermission.KICK);
        role.addPermission(TeamPermission.PROMOTE);
        role.addPermission(TeamPermission.DEMOTE);
        role.addPermission(TeamPermission.ROLE_ASSIGN);
        role.addPermission(TeamPermission.PVP_TOGGLE);
        role.addPermission(TeamPermission.VAULT_OPEN);
        role.addPermission(TeamPermission.VAULT_DEPOSIT);
        role.addPermission(TeamPermission.VAULT_WITHDRAW);
        role.addPermission(TeamPermission.VAULT_LOCKED_SLOTS);
        role.addPermission(TeamPermission.CHAT_TOGGLE);
        role.addPermission(TeamPermission.CHAT_TEAM);
        role.addPermission(TeamPermission.CHAT_ALLY);
        role.addPermission(TeamPermission.CHAT_MODERATE);
        role.addPermission(TeamPermission.ALLY_INVITE);
        role.addPermission(TeamPermission.ALLY_ACCEPT);
        role.addPermission(TeamPermission.ALLY_BREAK);
        role.addPermission(TeamPermission.HOME_SET);
        role.addPermission(TeamPermission.HOME_DELETE);
        role.addPermission(TeamPermission.HOME_USE);
        role.addPermission(TeamPermission.WARP_USE);
        role.addPermission(TeamPermission.VIEW_INFO);
        role.addPermission(TeamPermission.TRUST);
        return role;
    }
    
    /**
     * The officer is the only built-in role with a daily withdraw limit set (1000), and the only
     * one below co-leader granted INVITE and KICK.
     */
    public static Role createOfficerRole() {
        Role role = new Role("officer", "Officer", ChatColor.BLUE, 70);
        role.setDefault(true);
        role.setCanBeModified(false);
        role.setDailyWithdrawLimit(1000);
        // Officers get basic management and vault permissions
        role.addPermission(TeamPermission.INVITE);
        role.addPermission(TeamPermission.KICK);
        role.addPermission(TeamPermission.VAULT_OPEN);
        role.addPermission(TeamPermission.VAULT_DEPOSIT);
        role.addPermission(TeamPermission.VAULT_WITHDRAW);
        role.addPermission(TeamPermission.CHAT_TOGGLE);
        role.addPermission(TeamPermission.CHAT_TEAM);
        role.addPermission(TeamPermission.CHAT_ALLY);
        role.addPermission(TeamPermission.CHAT_MODERATE);
        role.addPermission(TeamPermission.HOME_SET);
        role.addPermission(TeamPermission.HOME_DELETE);
        role.addPermission(TeamPermission.HOME_USE);
        role.addPermission(TeamPermission.WARP_USE);
        role.addPermission(TeamPermission.VIEW_INFO);
        return role;
    }
    
    /**
     * Members can open the vault and deposit into it but are not granted VAULT_WITHDRAW, which
     * officers, co-leaders and leaders hold.
     */
    public static Role createMemberRole() {
        Role role = new Role("member", "Member", ChatColor.GREEN, 50);
        role.setDefault(true);
        role.setCanBeModified(false);
        // Members get basic permissions
        role.addPermission(TeamPermission.VAULT_OPEN);
        role.addPermission(TeamPermission.VAULT_DEPOSIT);
        role.addPermission(TeamPermission.CHAT_TOGGLE);
        role.addPermission(TeamPermission.CHAT_TEAM);
        role.addPermission(TeamPermission.CHAT_ALLY);
        role.addPermission(TeamPermission.HOME_USE);
        role.addPermission(TeamPermission.WARP_USE);
        role.addPermission(TeamPermission.VIEW_INFO);
        return role;
    }
    
    /**
     * Has the lowest built-in priority, and CHAT_TEAM and VIEW_INFO are the only two permissions
     * granted.
     */
    public static Role createRecruitRole() {
        Role role = new Role("recruit", "Recruit", ChatColor.GRAY, 10);
        role.setDefault(true);
        role.setCanBeModified(false);
        // Recruits have minimal permissions
        role.addPermission(TeamPermission.CHAT_TEAM);
        role.addPermission(TeamPermission.VIEW_INFO);
        return role;
    }
}
