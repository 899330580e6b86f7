/*
 * Serves PlaceholderAPI placeholders under the identifier "teams999". Each request looks up the
 * player's team through the plugin's team manager, then formats one field of that team. Fixed
 * fallback text is used when the player has no team, and null is returned for keys this expansion
 * does not handle.
 */
package com.yourname.teams999;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for Teams999
 * Provides team-related placeholders for other plugins
 */
public class Teams999PlaceholderExpansion extends PlaceholderExpansion {

    private final Teams999 plugin;

    public Teams999PlaceholderExpansion(Teams999 plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "teams999";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true; // This expansion should persist across reloads
    }

    /**
     * Matching is case-insensitive because params is lowercased before the switch, so "Team_Name"
     * is answered like "team_name". Null or empty input returns an empty string.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null || params == null || params.isEmpty()) {
            return "";
        }

        UUID playerId = player.getUniqueId();
        Team team = plugin.getTeamManager().getPlayerTeam(playerId);

        String placeholderKey = params.toLowerCase();

        switch (placeholderKey) {
            // Two keys are aliases for the same chat prefix.
            case "team_prefix":
            case "team":
                return team != null ? plugin.formatTeamChatPrefix(team) : "";

            case "team_name":
                // Fallback texts differ in case by key ("None", "none", "NONE"), so displays
                // relying on them must match exactly.
                return team != null ? team.getName() : "None";

            case "team_colored_name":
                return team != null ? team.getColoredName() : "";

            case "team_color":
                // The enum constant name, such as "BLUE", rather than a color code.
                return team != null ? team.getTeamColor().name() : "NONE";

            case "team_level":
                return team != null ? String.valueOf(plugin.getTeamLevel(team)) : "0";

            case "team_members":
                // getAllMembers includes the owner, so a team with only its owner reports 1.
                return team != null ? String.valueOf(team.getAllMembers().size()) : "0";

            case "team_online_members":
            case "team_online":
                return team != null ? String.valueOf(countOnlineMembers(team)) : "0";

            // Not tied to the player's team, so it is answered even without one.
            case "team_max_members":
                return String.valueOf(plugin.getMaxTeamSize());

            case "team_role":
                if (team == null) {
                    return "none";
                }
                // Can still be "none" for a team member whose stored role name no longer exists in
                // the team.
                Role role = team.getMemberRole(playerId);
                return role != null ? role.getName() : "none";

            case "team_role_display":
                if (team == null) {
                    return "None";
                }
                Role displayRole = team.getMemberRole(playerId);
                return displayRole != null ? displayRole.getDisplayName() : "None";

            case "team_homes":
                return team != null ? String.valueOf(team.getHomes().size()) : "0";

            case "team_max_homes":
                // Without a team, the plugin's global maximum stands in for a team-specific one;
                // team_max_alliances below works the same way.
                return team != null ? String.valueOf(plugin.getMaxHomesForTeam(team)) : String.valueOf(plugin.getMaxTeamHomes());

            case "team_warps":
                return team != null ? String.valueOf(team.getWarps().size()) : "0";

            case "team_alliances":
                return team != null ? String.valueOf(plugin.getAllianceManager().getAlliancesForTeam(team.getName()).size()) : "0";

            case "team_max_alliances":
                return team != null ? String.valueOf(plugin.getMaxAlliancesForTeam(team)) : String.valueOf(plugin.getMaxAlliances());

            case "team_motd":
                // Always empty, whether or not the player has a team.
                return ""; // MOTD is not exposed as a placeholder

            case "team_owner":
                if (team == null) {
                    return "";
                }
                // getName can be null for a player the server has no name for, so that case
                // becomes an empty string.
                String ownerName = Bukkit.getOfflinePlayer(team.getOwner()).getName();
                return ownerName != null ? ownerName : "";

            case "team_trusted":
                return team != null ? String.valueOf(team.isTrusted(playerId)) : "false";

            default:
                return null;
        }
    }

    /**
     * Count how many team members are currently online
     */
    private int countOnlineMembers(Team team) {
        // Bukkit.getPlayer only finds online players; the isOnline test keeps the count to players
        // actually connected. The owner is included in the count.
        int count = 0;
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && member.isOnline()) {
                count++;
            }
        }
        return count;
    }
}
