/*
 * Lists the team actions, each tied to an internal node under "team.". getExternalNode maps that
 * node to the "team999." prefix used for server permissions, and fromNode parses either form back
 * to a constant. Team.hasPermission tests both nodes on the server before falling back to the
 * member's role.
 */
package com.yourname.teams999;

/**
 * Enum representing all possible permissions in the team system.
 * Each permission has a unique string identifier.
 */
enum TeamPermission {
    // Member management
    INVITE("team.invite"),
    KICK("team.kick"),
    PROMOTE("team.promote"),
    DEMOTE("team.demote"),
    ROLE_ASSIGN("team.role.assign"),
    ROLE_CREATE("team.role.create"),
    ROLE_DELETE("team.role.delete"),

    // Team settings
    MOTD_SET("team.motd.set"),
    NAME_CHANGE("team.name.change"),
    COLOR_CHANGE("team.color.change"),
    PVP_TOGGLE("team.pvp.toggle"),
    DISBAND("team.disband"),
    TRANSFER_LEADERSHIP("team.transfer"),

    // Vault
    VAULT_OPEN("team.vault.open"),
    VAULT_DEPOSIT("team.vault.deposit"),
    VAULT_WITHDRAW("team.vault.withdraw"),
    VAULT_LOCKED_SLOTS("team.vault.lockedSlots"),

    // Communication
    CHAT_TOGGLE("team.chat.toggle"),
    CHAT_TEAM("team.chat.team"),
    CHAT_ALLY("team.chat.ally"),
    CHAT_MODERATE("team.chat.moderate"),

    // Alliance
    ALLY_INVITE("team.ally.invite"),
    ALLY_ACCEPT("team.ally.accept"),
    ALLY_BREAK("team.ally.break"),

    // Home and Warp
    HOME_SET("team.home.set"),
    HOME_DELETE("team.home.delete"),
    HOME_USE("team.home.use"),
    WARP_SET("team.warp.set"),
    WARP_DELETE("team.warp.delete"),
    WARP_USE("team.warp.use"),

    // Territory
    CLAIM("team.claim"),
    UNCLAIM("team.unclaim"),

    // War
    WAR_START("team.war.start"),
    WAR_ACCEPT("team.war.accept"),

    // Information
    VIEW_INFO("team.info.view"),
    TRUST("team.trust");

    /**
     * The internal node; every constant here begins with "team.".
     */
    private final String node;

    TeamPermission(String node) {
        this.node = node;
    }

    public String getNode() {
        return node;
    }

    /**
     * Swaps the prefix, so "team.vault.lockedSlots" becomes "team999.vault.lockedSlots"; a node
     * without "team." would get "team999." put in front of it.
     */
    public String getExternalNode() {
        if (node.startsWith("team.")) {
            return "team999." + node.substring("team.".length());
        }
        return "team999." + node;
    }

    /**
     * Blank or null input yields null. Input is trimmed and lowercased, and both forms are
     * compared case-insensitively, so " TEAM999.Vault.LockedSlots " resolves to
     * VAULT_LOCKED_SLOTS.
     */
    public static TeamPermission fromNode(String node) {
        if (node == null || node.trim().isEmpty()) {
            return null;
        }

        String normalized = node.trim().toLowerCase();

        for (TeamPermission perm : values()) {
            if (perm.getNode().equalsIgnoreCase(normalized) || perm.getExternalNode().equalsIgnoreCase(normalized)) {
                return perm;
            }
        }

        // Turns a "team999." node back into its internal form and compares it against the internal
        // nodes.
        if (normalized.startsWith("team999.")) {
            String internal = "team." + normalized.substring("team999.".length());
            for (TeamPermission perm : values()) {
                if (perm.getNode().equalsIgnoreCase(internal)) {
                    return perm;
                }
            }
        }

        // Unknown nodes return null rather than throwing, so callers must check for it.
        return null;
    }
}
