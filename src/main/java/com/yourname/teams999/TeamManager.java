/*
 * Keeps the server's team registry in memory and carries out the player-facing team commands
 * against it: creating, disbanding and renaming teams, invites and membership, role changes and
 * role permissions, homes and warps, PvP, color, MOTD, mutes and trust. Two maps must stay in
 * step, one from lowercased team name to Team and one from each member's UUID to that same Team
 * object, so the methods that add or remove members or rename a team update both. Most commands
 * find the caller's team, check a TeamPermission through it, validate the target, change the Team,
 * message online members, refresh displays and call the plugin's saveData. saveToConfig and
 * loadFromConfig move the teams section of a FileConfiguration to and from these maps, while
 * pending invites and teleport cooldowns are kept only in memory.
 */
package com.yourname.teams999;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Manages teams, including creation, invitations, and membership.
 */
class TeamManager {
    
    /**
     * Supplies the configured limits and formats (name regex, max team size, costs, invite expiry,
     * cooldowns), the economy calls, the alliance manager, display refreshes and saveData, so most
     * checks here read their thresholds from it on each call rather than caching them.
     */
    private final Teams999 plugin;
    /**
     * Keys must equal the lowercased current team name; renameTeam removes the old key and puts
     * the new one, and disbandTeam removes the key before members are unmapped.
     */
    private Map<String, Team> teams; // team name (lowercase) -> Team
    /**
     * Holds one entry for each member of each team, owner included, pointing at the same Team
     * object stored in teams; a player has at most one team because the map has one value per
     * UUID.
     */
    private Map<UUID, Team> playerTeams; // player UUID -> Team
    /**
     * Holds at most one invite per invitee, because invitePlayer refuses a target that already has
     * an entry; entries leave through acceptInvite, cleanupExpiredInvites,
     * removePendingInvitesFromTeam or createTeam.
     */
    private Map<UUID, PendingInvite> pendingInvites; // player UUID -> pending invite
    /**
     * Time in epoch milliseconds of each player's last successful home teleport; saveToConfig
     * doesn't write it, so it starts empty for every new manager.
     */
    private Map<UUID, Long> lastHomeTeleportTimestamps;
    /**
     * Kept apart from the home timestamps, so a home teleport never starts the warp cooldown or
     * the reverse, even though both use the same configured length.
     */
    private Map<UUID, Long> lastWarpTeleportTimestamps;
    
    /**
     * Starts with every map empty; loadFromConfig fills the team maps, while invites and cooldowns
     * fill only as commands run.
     */
    public TeamManager(Teams999 plugin) {
        this.plugin = plugin;
        this.teams = new HashMap<>();
        this.playerTeams = new HashMap<>();
        this.pendingInvites = new HashMap<>();
        this.lastHomeTeleportTimestamps = new HashMap<>();
        this.lastWarpTeleportTimestamps = new HashMap<>();
    }
    
    /**
     * Gets the team a player belongs to
     * @param playerId The player's UUID
     * @return The team, or null if not in a team
     */
    public Team getPlayerTeam(UUID playerId) {
        // Returns null both for a player who never joined and for one removed by leave, kick or
        // disband, since those remove the map entry.
        return playerTeams.get(playerId);
    }
    
    /**
     * Gets a team by name (case-insensitive)
     * @param name The team name
     * @return The team, or null if not found
     */
    public Team getTeamByName(String name) {
        // A null name is answered with null here because toLowerCase would otherwise throw.
        if (name == null) return null;
        // The lookup lowercases the name, so "Red", "RED" and "red" all find the team stored under
        // "red".
        return teams.get(name.toLowerCase());
    }
    
    /**
     * Creates a new team
     * @param player The player creating the team
     * @param name The team name
     */
    public void createTeam(Player player, String name) {
        // Check if team name already exists
        if (teams.containsKey(name.toLowerCase())) {
            // The name test is case-insensitive because keys are lowercased: with a team "Red"
            // registered, creating "red" is refused.
            player.sendMessage(ChatColor.RED + "Team name '" + name + "' is already in use.");
            return;
        }
        
        // Check if player is already in a team
        if (playerTeams.containsKey(player.getUniqueId())) {
            // Checked after the name test, so a player in a team who asks for a taken name sees
            // the name message first.
            player.sendMessage(ChatColor.RED + "You are already in a team.");
            return;
        }
        
        // Validate team name format
        if (!Pattern.matches(plugin.getTeamNameFormat(), name)) {
            // Pattern.matches needs the whole name to match the configured regex, not just a part
            // of it; for a format of [a-zA-Z]{3,16}, "Red1" fails because of the digit.
            player.sendMessage(ChatColor.RED + "Team name does not match the required format: " + 
                    plugin.getTeamNameFormat());
            // Every refusal returns before any map is touched, so a rejected name leaves no
            // partial team behind.
            return;
        }
        
        // Create the team
        Team team = new Team(name, player.getUniqueId(), plugin.isRandomTeamColors(), plugin);
        // Both maps are written together so the creator is at once both the registered owner and a
        // mapped member; skipping the second put would let them create another team.
        teams.put(name.toLowerCase(), team);
        // The creator's own stale invite is dropped next, since acceptInvite would otherwise
        // report them as already in a team.
        playerTeams.put(player.getUniqueId(), team);
        
        // Clear any pending invites for this player
        pendingInvites.remove(player.getUniqueId());
        
        // The save happens only after both maps and the invite table are updated, so the written
        // state includes the new team.
        player.sendMessage(ChatColor.GREEN + "Team '" + name + "' created successfully! " +
                "You are now the leader.");
        
        // Save data
        plugin.saveData();
    }

    /**
     * Sets the team color (color change permission required).
     */
    public void setTeamColor(Player player, String colorName) {
        // Any member can reach this step; only the COLOR_CHANGE check below limits who may change
        // the color.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Permission is asked of the Team for this member, so it follows whatever role the member
        // holds in that team.
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.COLOR_CHANGE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to change the team color.");
            return;
        }

        // Stays null unless the loop finds a match, and that null is what picks the error branch
        // below.
        ChatColor newColor = null;
        // Matching is against the enum constant name, ignoring case: "dark_red" matches DARK_RED,
        // while "dark red" or "darkred" do not.
        for (ChatColor c : Team.getAvailableColors()) {
            // The loop stops at the first match, so the order of getAvailableColors doesn't change
            // the result because enum names are unique.
            if (c.name().equalsIgnoreCase(colorName)) {
                newColor = c;
                break;
            }
        }

        // With no match, every available color is listed, each written in its own color and
        // followed by a gray comma, so the list ends in ", ".
        if (newColor == null) {
            player.sendMessage(ChatColor.RED + "Invalid color. Available colors:");
            StringBuilder colors = new StringBuilder();
            for (ChatColor c : Team.getAvailableColors()) {
                // Appending the ChatColor itself inserts its formatting code, which colors the
                // name that follows; GRAY then resets the separator.
                colors.append(c).append(c.name()).append(ChatColor.GRAY).append(", ");
            }
            player.sendMessage(colors.toString());
            return;
        }

        // The Team is changed before saving and before displays are refreshed, so
        // updatePlayerDisplay reads the new color.
        team.setTeamColor(newColor);
        // Saving happens once, before the notice loop, so offline members also get the new color
        // from the saved data.
        plugin.saveData();

        // Notify team members
        for (UUID memberId : team.getAllMembers()) {
            // Bukkit.getPlayer by UUID returns null for offline members, who are skipped here and
            // see the color at their next display refresh.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(ChatColor.GREEN + "Team color changed to: " + newColor + newColor.name());
                // The actor is in getAllMembers too, so their own display is refreshed in this
                // same loop.
                plugin.updatePlayerDisplay(member);
            }
        }
    }

    /**
     * Shows the current team PvP status.
     * @param player The player requesting the status
     */
    public void showTeamPvpStatus(Player player) {
        // Reading the status needs only team membership; no TeamPermission is checked here.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Green for enabled and red for disabled, matching the colors setTeamPvp broadcasts.
        String statusColor = team.isTeamPvpEnabled() ? ChatColor.GREEN.toString() : ChatColor.RED.toString();
        String statusText = team.isTeamPvpEnabled() ? "enabled" : "disabled";
        player.sendMessage(ChatColor.YELLOW + "Team PvP is currently " + statusColor + statusText + ChatColor.YELLOW + ".");
    }

    /**
     * Toggles team PvP (team PvP permission required).
     * @param player The player toggling
     */
    public void toggleTeamPvp(Player player) {
        // Membership is checked here only to read the current state; permission and broadcast are
        // left to setTeamPvp.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Passing the inverse of the current flag means the "already" branch in setTeamPvp does
        // not fire on a toggle.
        setTeamPvp(player, !team.isTeamPvpEnabled());
    }

    /**
     * Sets team PvP (team PvP permission required).
     * @param player The player setting PvP
     * @param enabled Whether PvP should be enabled
     */
    public void setTeamPvp(Player player, boolean enabled) {
        // Looked up again here because this method is also called directly with an explicit value,
        // not only through toggleTeamPvp.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // PVP_TOGGLE guards both the toggle and the explicit set, since toggleTeamPvp routes
        // through this method.
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.PVP_TOGGLE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to change team PvP.");
            return;
        }

        // Setting the state it already has sends a notice and returns without broadcasting or
        // saving.
        if (team.isTeamPvpEnabled() == enabled) {
            player.sendMessage(ChatColor.YELLOW + "Team PvP is already " + (enabled ? "enabled" : "disabled") + ".");
            return;
        }

        // The flag changes before the message is built so members get the news only after the
        // state is in place.
        team.setTeamPvpEnabled(enabled);
        String statusText = enabled ? "enabled" : "disabled";

        // The message names the actor and colors the new state green or red; it is built once and
        // sent to every online member.
        String message = ChatColor.YELLOW + player.getName() + " has " + (enabled ? ChatColor.GREEN : ChatColor.RED) + statusText + ChatColor.YELLOW + " team PvP.";
        // The actor is a member, so they receive this broadcast too; no separate confirmation is
        // sent.
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(message);
            }
        }

        // Saved after the broadcast; an exception inside sendMessage would skip the save, though
        // the in-memory flag is already changed.
        plugin.saveData();
    }
    
    /**
     * Disbands a team (disband permission required)
     * @param player The player disbanding the team
     */
    public void disbandTeam(Player player) {
        // Disbanding starts from the caller's own team; there is no way here to disband a team by
        // name.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check disband permission
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.DISBAND)) {
            // Without DISBAND permission nothing is removed and no invite or alliance is touched.
            player.sendMessage(ChatColor.RED + "You don't have permission to disband the team.");
            return;
        }
        
        // Collect all members before removing
        Set<UUID> allMembers = new HashSet<>(team.getAllMembers());
        
        // Clear pending invites for this team
        removePendingInvitesFromTeam(team);

        // Remove team from alliances
        plugin.getAllianceManager().removeTeam(team.getName());

        // Remove team from registry
        teams.remove(team.getName().toLowerCase());
        
        // Remove all members
        for (UUID memberId : allMembers) {
            // Each member is unmapped from the member snapshot taken above; the Team object itself
            // keeps its members and name, which the messages below still read.
            playerTeams.remove(memberId);
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                // Offline members are unmapped too but get no message; their display is refreshed
                // only here for those online.
                member.sendMessage(ChatColor.RED + "Your team '" + team.getName() + "' has been disbanded.");
                plugin.updatePlayerDisplay(member);
            }
        }
        
        // The caller is also in allMembers, so they get both the member notice above and this
        // confirmation.
        player.sendMessage(ChatColor.GREEN + "Team '" + team.getName() + "' has been disbanded.");
        
        // Save data
        plugin.saveData();
    }
    
    /**
     * Invites a player to a team
     * @param sender The player sending the invitation
     * @param targetName The name of the player being invited
     */
    public void invitePlayer(Player sender, String targetName) {
        // Check if sender is in a team
        Team team = playerTeams.get(sender.getUniqueId());
        // Invites are sent on behalf of the sender's current team; a player with no team can't
        // invite.
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if sender has invite permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.INVITE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to invite players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        // Bukkit.getPlayer by name finds only online players, so offline players can't be invited.
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is already in a team
        if (playerTeams.containsKey(target.getUniqueId())) {
            // A target already mapped to any team, including the sender's own, is refused before
            // any cost is charged.
            sender.sendMessage(ChatColor.RED + target.getName() + " is already in a team.");
            return;
        }
        
        // Check if target already has a pending invitation
        if (pendingInvites.containsKey(target.getUniqueId())) {
            // Refusing a second invite keeps at most one entry per target; a stale invite blocks
            // new ones until it is accepted, expires and is cleaned, or its team is disbanded.
            sender.sendMessage(ChatColor.RED + target.getName() + " already has a pending invitation.");
            return;
        }
        
        // Check if team is at max size
        int currentSize = team.getAllMembers().size();
        // The size test counts current members only; outstanding invites are not counted, so a
        // team of 4 with a maximum of 5 may send several invites, and acceptInvite checks the size
        // again.
        if (currentSize >= plugin.getMaxTeamSize()) {
            sender.sendMessage(ChatColor.RED + "Your team has reached the maximum size of " + 
                    plugin.getMaxTeamSize() + ".");
            return;
        }

        // Charge economy cost for invite
        double inviteCost = plugin.getTeamInviteCost();
        // A cost of zero or less skips the economy entirely.
        if (inviteCost > 0) {
            // The balance test comes first so a player short of funds gets a clear "you need"
            // message instead of the generic withdrawal failure.
            if (!plugin.hasEconomyBalance(sender, inviteCost)) {
                sender.sendMessage(ChatColor.RED + "You need " + plugin.formatEconomy(inviteCost) + " to send a team invite.");
                return;
            }
            // A failed withdrawal returns before the invite is stored, so no invite exists without
            // payment.
            if (!plugin.withdrawEconomy(sender, inviteCost)) {
                sender.sendMessage(ChatColor.RED + "Economy withdrawal failed. Invite was not sent.");
                return;
            }
            // The charge is already taken at this point; nothing after it can fail and refund it,
            // since the invite is stored right below.
            sender.sendMessage(ChatColor.GREEN + "You paid " + plugin.formatEconomy(inviteCost) + " to send this invite.");
        }
        
        // Send the invitation
        PendingInvite invite = new PendingInvite(team, sender.getUniqueId(), System.currentTimeMillis());
        // The invite records the team object, the sender and the creation time; acceptInvite and
        // cleanupExpiredInvites measure expiry from that time.
        pendingInvites.put(target.getUniqueId(), invite);
        
        sender.sendMessage(ChatColor.GREEN + "Invitation sent to " + target.getName() + ".");
        target.sendMessage(ChatColor.GOLD + "You have been invited to join team '" + 
                team.getName() + "' by " + sender.getName() + ".");
        // The minutes shown are the expiry in milliseconds divided by 60000 with integer division,
        // so 300000 shows 5 and 90000 shows 1.
        target.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.GREEN + "/team accept" + 
                ChatColor.YELLOW + " to join. (Expires in " + 
                (plugin.getInviteExpiryMillis() / 60000) + " minutes)");
    }
    
    /**
     * Accepts a team invitation
     * @param player The player accepting the invitation
     */
    public void acceptInvite(Player player) {
        // Check if player has a pending invite
        PendingInvite invite = pendingInvites.get(player.getUniqueId());
        // Each player holds at most one invite, so there is nothing to choose between here.
        if (invite == null) {
            player.sendMessage(ChatColor.RED + "You don't have any pending team invitations.");
            return;
        }
        
        // Double-check player is not in a team
        if (playerTeams.containsKey(player.getUniqueId())) {
            // The stale invite is removed on this path too, so the player doesn't keep hitting the
            // same refusal.
            player.sendMessage(ChatColor.RED + "You are already in a team.");
            pendingInvites.remove(player.getUniqueId());
            return;
        }
        
        // Check if the team still exists
        Team team = invite.getTeam();
        // containsValue checks that this exact team is still registered; a disbanded team is gone
        // from teams, so its old invite fails here even if not yet cleared.
        if (team == null || !teams.containsValue(team)) {
            player.sendMessage(ChatColor.RED + "This invitation is no longer valid.");
            pendingInvites.remove(player.getUniqueId());
            return;
        }

        // Expiry check
        if (System.currentTimeMillis() - invite.getTimestamp() > plugin.getInviteExpiryMillis()) {
            // Expiry uses a strict greater-than, so an invite accepted exactly at the expiry time
            // is still valid; with a 300000 ms expiry, an invite made at time 0 fails at 300001.
            player.sendMessage(ChatColor.RED + "This invitation has expired.");
            pendingInvites.remove(player.getUniqueId());
            return;
        }
        
        // Check team size again (could have filled up since invite was sent)
        int currentSize = team.getAllMembers().size();
        // The size is checked again because other invitees may have joined after this invite was
        // sent; the invite is dropped either way.
        if (currentSize >= plugin.getMaxTeamSize()) {
            player.sendMessage(ChatColor.RED + "The team has reached the maximum size of " + 
                    plugin.getMaxTeamSize() + ". You cannot join.");
            pendingInvites.remove(player.getUniqueId());
            return;
        }

        // Add the player to the team using configured starting role
        String startingRoleName = plugin.getStartingRoleName();
        // The role name comes from configuration; the team decides how the name maps to a role.
        team.addMember(player.getUniqueId(), startingRoleName);
        // Both the Team and the player map are updated, so the player counts as a member for every
        // later lookup.
        playerTeams.put(player.getUniqueId(), team);
        
        // Remove the invitation
        pendingInvites.remove(player.getUniqueId());
        
    // Use actual assigned role display name (team may have custom names)
    Role joinedRole = team.getMemberRole(player.getUniqueId());
    // The role actually stored is read back for the message; if the team has no role for the
    // member, the configured name is shown instead.
    String joinedRoleDisplay = joinedRole != null ? joinedRole.getDisplayName() : startingRoleName;

    // The joiner's display is refreshed before members are notified, so it shows the new team
    // right away.
    player.sendMessage(ChatColor.GREEN + "You have joined team '" + team.getName() + "' as " + joinedRoleDisplay + "!");
        plugin.updatePlayerDisplay(player);

        // Notify all team members
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // The joiner is skipped here since they already got their own message and display
            // refresh above.
            if (member != null && !member.getUniqueId().equals(player.getUniqueId())) {
        member.sendMessage(ChatColor.GREEN + player.getName() + " has joined the team as " + joinedRoleDisplay + "!");
                plugin.updatePlayerDisplay(member);
            }
        }
        
        // Save data
        plugin.saveData();
    }
    
    /**
     * Leaves the current team
     * @param player The player leaving the team
     */
    public void leaveTeam(Player player) {
        // Only the team the player is mapped to can be left.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if player is the leader
        if (team.getOwner().equals(player.getUniqueId())) {
            // The owner must transfer or disband first, so a team never loses its owner through
            // this method.
            player.sendMessage(ChatColor.RED + "You cannot leave the team as the leader. " +
                    "Use " + ChatColor.YELLOW + "/team transfer <player>" + ChatColor.RED + " or " +
                    ChatColor.YELLOW + "/team disband" + ChatColor.RED + " instead.");
            return;
        }
        
        // Remove the player
        team.removeMember(player.getUniqueId());
        // Both the team and the player map are cleared before notices go out, so the leaver is not
        // in the member loop below.
        playerTeams.remove(player.getUniqueId());
        
        player.sendMessage(ChatColor.GREEN + "You have left team '" + team.getName() + "'.");
        plugin.updatePlayerDisplay(player);
        
        // Notify team members
        for (UUID memberId : team.getAllMembers()) {
            // Each remaining online member is told and has their display refreshed; offline
            // members get nothing.
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                member.sendMessage(ChatColor.YELLOW + player.getName() + " has left the team.");
                plugin.updatePlayerDisplay(member);
            }
        }
        
        // Save data
        plugin.saveData();
    }
    
    /**
     * Promotes a player in the team
     * @param sender The player promoting
     * @param targetName The name of the target player
     */
    public void promotePlayer(Player sender, String targetName) {
        // Promotion acts inside the sender's team only; the target must share it, checked below.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if sender has promote permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.PROMOTE)) {
            // Without PROMOTE permission nothing else is checked, so the reply doesn't reveal
            // whether the target exists.
            sender.sendMessage(ChatColor.RED + "You don't have permission to promote players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        // Only online targets can be promoted, because they are looked up by name through
        // Bukkit.getPlayer.
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        // A target in another team, or in none, is refused with the same message.
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + target.getName() + " is not in your team.");
            return;
        }
        
        // Check role hierarchy
        if (!team.canModifyRole(sender.getUniqueId(), target.getUniqueId())) {
            // The team compares the sender's and target's standing; its rule decides whether a
            // sender can promote themselves.
            sender.sendMessage(ChatColor.RED + "You cannot promote this player.");
            return;
        }

        // The next role is derived from the target's current role name through getNextHigherRole.
        String currentRoleName = team.getMemberRoleName(target.getUniqueId());
        // For roles of priority 10, 40 and 50 plus a leader role, a member at 10 moves to 40; the
        // leader role is never chosen.
        String newRoleName = getNextHigherRole(team, currentRoleName);

        // Null means no eligible role with a higher priority exists, or the current role name is
        // not known to the team.
        if (newRoleName == null) {
            sender.sendMessage(ChatColor.RED + "This player cannot be promoted further.");
            return;
        }

        // After finding the next role, the sender must also be allowed to hand out that specific
        // role; passing the hierarchy test alone isn't enough.
        if (!team.canAssignRole(sender.getUniqueId(), newRoleName)) {
            sender.sendMessage(ChatColor.RED + "You cannot assign this role.");
            return;
        }

        // Only the target's role changes here; the owner field and other members stay as they are.
        team.setMemberRole(target.getUniqueId(), newRoleName);

        // The role is fetched again by name for its display name; it exists because
        // getNextHigherRole took the name from the team's own roles.
        Role newRole = team.getRole(newRoleName);
        sender.sendMessage(ChatColor.GREEN + "Promoted " + target.getName() + " to " + newRole.getDisplayName() + ".");
        target.sendMessage(ChatColor.GREEN + "You have been promoted to " + newRole.getDisplayName() + " in team '" + team.getName() + "'!");

        // Both sender and target displays are refreshed because each has just been messaged.
        plugin.updatePlayerDisplay(target);
        plugin.updatePlayerDisplay(sender);

        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // Sender and target are skipped since they got personal messages; every other online
            // member gets the broadcast and a display refresh.
            if (member != null && !member.getUniqueId().equals(sender.getUniqueId()) && !member.getUniqueId().equals(target.getUniqueId())) {
                member.sendMessage(ChatColor.YELLOW + target.getName() + " has been promoted to " + newRole.getDisplayName() + ".");
                plugin.updatePlayerDisplay(member);
            }
        }

        plugin.saveData();
    }
    
    /**
     * Finds the next higher role in the hierarchy
     * @param team The team
     * @param currentRoleName The current role name
     * @return The name of the next higher role, or null if none exists
     */
    private String getNextHigherRole(Team team, String currentRoleName) {
        // Returns null at once for a role name the team doesn't have, which promotePlayer treats
        // as "cannot be promoted".
        Role currentRole = team.getRole(currentRoleName);
        if (currentRole == null) {
            return null;
        }
        
        // Find roles with higher priority
        String nextRoleName = null;
        // Starts at the largest int so the first higher candidate always replaces it.
        int nextPriority = Integer.MAX_VALUE;
        
        // Scans all roles and keeps the one with the smallest priority still above the current
        // one, i.e. the next step up.
        for (Role candidate : team.getRoles().values()) {
            // Skip leader role
            if (candidate.getName().equalsIgnoreCase("leader")) {
                continue;
            }
            
            // Both comparisons are strict, so a role with the same priority as the current one is
            // never picked, and on a tie between two candidates the first one met in the map's
            // iteration order wins.
            if (candidate.getPriority() > currentRole.getPriority() && 
                candidate.getPriority() < nextPriority) {
                nextPriority = candidate.getPriority();
                nextRoleName = candidate.getName();
            }
        }
        
        // Null when every other non-leader role has a priority at or below the current one.
        return nextRoleName;
    }
    
    /**
     * Finds the next lower role in the hierarchy
     * @param team The team
     * @param currentRoleName The current role name
     * @return The name of the next lower role, or null if none exists
     */
    private String getNextLowerRole(Team team, String currentRoleName) {
        // An unknown current role name yields null, which demotePlayer reports as "cannot be
        // demoted further".
        Role currentRole = team.getRole(currentRoleName);
        if (currentRole == null) {
            return null;
        }
        
        // Find roles with lower priority
        String nextRoleName = null;
        // Starts at the smallest int so the first lower candidate always replaces it.
        int nextPriority = Integer.MIN_VALUE;
        
        // Unlike the upward search, no role is skipped by name here, so any role with a lower
        // priority can be the result.
        for (Role candidate : team.getRoles().values()) {
            // Keeps the largest priority still below the current one: from 40 with roles at 10 and
            // 20, the result is 20.
            if (candidate.getPriority() < currentRole.getPriority() && 
                candidate.getPriority() > nextPriority) {
                nextPriority = candidate.getPriority();
                nextRoleName = candidate.getName();
            }
        }
        
        // Null when the current role already has the lowest priority among the team's roles.
        return nextRoleName;
    }
    
    /**
     * Demotes a player in the team
     * @param sender The player demoting
     * @param targetName The name of the target player
     */
    public void demotePlayer(Player sender, String targetName) {
        // Demotion acts inside the sender's team only, like promotePlayer.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if sender has demote permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.DEMOTE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to demote players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + target.getName() + " is not in your team.");
            return;
        }
        
        // Check role hierarchy
        if (!team.canModifyRole(sender.getUniqueId(), target.getUniqueId())) {
            // The team's hierarchy rule decides whether this sender may change this target's role.
            sender.sendMessage(ChatColor.RED + "You cannot demote this player.");
            return;
        }
        
        // Find the next lower role
        String currentRoleName = team.getMemberRoleName(target.getUniqueId());
        // The step down is one rank at a time, taken from getNextLowerRole.
        String newRoleName = getNextLowerRole(team, currentRoleName);
        
        // A target already at the lowest priority stays unchanged.
        if (newRoleName == null) {
            sender.sendMessage(ChatColor.RED + "This player cannot be demoted further.");
            return;
        }
        
        // Assign new role
        team.setMemberRole(target.getUniqueId(), newRoleName);
        
        // Fetched by name for its display name; the name came from the team's own roles.
        Role newRole = team.getRole(newRoleName);
        sender.sendMessage(ChatColor.GREEN + "Demoted " + target.getName() + " to " +
                newRole.getDisplayName() + ".");
        target.sendMessage(ChatColor.YELLOW + "You have been demoted to " +
                newRole.getDisplayName() + " in team '" + team.getName() + "'.");
        
        plugin.updatePlayerDisplay(target);
        plugin.updatePlayerDisplay(sender);
        
        // Notify team members
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // Sender and target are excluded from the broadcast because each already received a
            // direct message.
            if (member != null && !member.getUniqueId().equals(sender.getUniqueId()) && 
                    !member.getUniqueId().equals(target.getUniqueId())) {
                member.sendMessage(ChatColor.YELLOW + target.getName() +
                        " has been demoted to " + newRole.getDisplayName() + ".");
                plugin.updatePlayerDisplay(member);
            }
        }
        
        // Save data
        plugin.saveData();
    }
    
    /**
     * Shows team information in an inventory GUI
     * @param player The player viewing the info
     */
    public void showTeamInfo(Player player) {
        // The GUI always shows the caller's own team; there is no name argument.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if player has view info permission
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.VIEW_INFO)) {
            // VIEW_INFO gates the whole GUI; without it no inventory is opened.
            player.sendMessage(ChatColor.RED + "You don't have permission to view team info.");
            return;
        }
        
        // Create inventory GUI
        Inventory gui = Bukkit.createInventory(null, 54, ChatColor.BLUE + "Team Info: " + team.getName());
        
        // Add team info item (slot 4)
        ItemStack infoItem = new ItemStack(Material.BOOK);
        // Item meta is edited on a detached object and must be written back with setItemMeta for
        // the changes to appear.
        ItemMeta infoMeta = infoItem.getItemMeta();
        // The team name is the book's title; the details go into its lore lines below.
        infoMeta.setDisplayName(ChatColor.GOLD + team.getName());
        
        // The lore lines are added in display order: leader, level, members, PvP, homes, then
        // warps.
        List<String> infoLore = new ArrayList<>();
    // The leader name comes from the offline player record, so it is shown even when the owner is
    // offline.
    infoLore.add(ChatColor.GRAY + "Leader: " + ChatColor.WHITE + 
        Bukkit.getOfflinePlayer(team.getOwner()).getName());
    // The level is computed by the plugin for this team on each opening.
    infoLore.add(ChatColor.GRAY + "Team Level: " + ChatColor.WHITE + plugin.getTeamLevel(team));
        infoLore.add(ChatColor.GRAY + "Total Members: " + ChatColor.WHITE + 
                team.getAllMembers().size());
    infoLore.add(ChatColor.GRAY + "Team PvP: " + (team.isTeamPvpEnabled() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        // Shows the count against the team's maximum, such as "2/3" for two homes with a limit of
        // three.
        infoLore.add(ChatColor.GRAY + "Homes: " + ChatColor.WHITE + team.getHomes().size() + "/" + plugin.getMaxHomesForTeam(team));
        // The home name list is added only when there is at least one home, so empty teams show
        // just the count.
        if (!team.getHomes().isEmpty()) {
            infoLore.add(ChatColor.GRAY + "Available homes: " + ChatColor.WHITE + String.join(", ", team.getHomes().keySet()));
        }
        infoLore.add(ChatColor.GRAY + "Warps: " + ChatColor.WHITE + team.getWarps().size());
        if (!team.getWarps().isEmpty()) {
            infoLore.add(ChatColor.GRAY + "Available warps: " + ChatColor.WHITE + String.join(", ", team.getWarps().keySet()));
        }
        
        // The lore list is attached after all lines are built; changes to the list after this
        // would not be included.
        infoMeta.setLore(infoLore);
        infoItem.setItemMeta(infoMeta);
        // Slot 4 is the middle of the first nine-slot row of the 54-slot inventory.
        gui.setItem(4, infoItem);
        
        // Add team members (starting at slot 9)
        int slot = 9;
        // Member heads fill from slot 9, the start of the second row, in the iteration order of
        // getAllMembers.
        for (UUID memberId : team.getAllMembers()) {
            // Slots 9 through 53 give room for 45 heads; members past that are not shown.
            if (slot >= 54) break; // Inventory full
            
            // Each head gets its own ItemStack and meta so the members' skins and names don't
            // overwrite each other.
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            // Setting the owning player is what gives the head that member's skin.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(memberId));
            
            // A member with no role record is shown as "Unknown" in white rather than failing.
            Role role = team.getMemberRole(memberId);
            String roleName = role != null ? role.getDisplayName() : "Unknown";
            // The role's color tints the whole display name, so ranks are visible at a glance.
            ChatColor roleColor = role != null ? role.getColor() : ChatColor.WHITE;
            
            // The name is looked up from offline player data, so offline members appear too.
            meta.setDisplayName(roleColor + Bukkit.getOfflinePlayer(memberId).getName() + " (" + roleName + ")");
            head.setItemMeta(meta);
            // The post-increment places this head and moves to the next slot for the following
            // member.
            gui.setItem(slot++, head);
        }
        
        // Open the inventory
        player.openInventory(gui);
    }
    
    /**
     * Lists online team members
     * @param player The player requesting the list
     */
    public void listOnlineMembers(Player player) {
        // Any member may list online members; no TeamPermission is checked.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Lines are gathered first so the empty case can send a single notice instead of a bare
        // header.
        List<String> onlineList = new ArrayList<>();
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // Bukkit.getPlayer by UUID already returns online players only; isOnline is an extra
            // check on the same condition.
            if (member != null && member.isOnline()) {
                Role role = team.getMemberRole(memberId);
                String roleName = role != null ? role.getDisplayName() : "Unknown";
                ChatColor roleColor = role != null ? role.getColor() : ChatColor.WHITE;
                onlineList.add(roleColor + member.getName() + " (" + roleName + ")");
            }
        }
        
        // The caller is always online and a member, so this branch is reached only if their own
        // lookup fails.
        if (onlineList.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "No team members are currently online.");
            return;
        }
        
        player.sendMessage(ChatColor.GREEN + "=== Online Team Members ===");
        for (String entry : onlineList) {
            player.sendMessage(entry);
        }
    }

    /**
     * Sets a team home at the player's current location.
     */
    public void setHome(Player player, String homeName) {
        // The player's current world is checked first; setting a home in a disabled world is
        // refused before the team is even looked up.
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team homes are disabled in this world.");
            return;
        }

        // Homes belong to the caller's team, not the player.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // HOME_SET governs both adding a new home and overwriting an existing one.
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.HOME_SET)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to set team homes.");
            return;
        }

        // The maximum comes from the plugin for this team, the same figure showTeamInfo displays.
        int maxHomes = plugin.getMaxHomesForTeam(team);
        // At the limit, an existing name can still be overwritten: with a limit of 3 and homes a,
        // b, c, setting "b" passes while setting "d" is refused; the test uses the lowercased
        // name.
        if (team.getHomes().size() >= maxHomes && !team.getHomes().containsKey(homeName.toLowerCase())) {
            player.sendMessage(ChatColor.RED + "Your team has reached the maximum number of homes (" + maxHomes + ").");
            return;
        }

        // Stores the player's exact location, including facing direction.
        team.setHome(homeName, player.getLocation());
        player.sendMessage(ChatColor.GREEN + "Team home '" + homeName + "' set!");
        // Saved right away so the home survives a restart.
        plugin.saveData();
    }

    /**
     * Teleports a player to a team home.
     */
    public void teleportHome(Player player, String homeName) {
        // Teleporting out of a world where homes are disabled is refused, even when the home
        // itself is elsewhere.
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team home teleport is disabled in this world.");
            return;
        }

        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.HOME_USE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use team homes.");
            return;
        }

        // An empty home list is reported before the name is looked at, so a null name on a team
        // with no homes gives this message.
        if (team.getHomes().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Your team has no homes set.");
            return;
        }

        // A null name lists the homes instead of teleporting, and this bypasses the cooldown
        // check.
        if (homeName == null) {
            player.sendMessage(ChatColor.GREEN + "Available homes: " + String.join(", ", team.getHomes().keySet()));
            return;
        }

        // A cooldown of zero or less turns the check off entirely.
        int cooldownSeconds = plugin.getHomeTeleportCooldownSeconds();
        if (cooldownSeconds > 0) {
            long now = System.currentTimeMillis();
            // A missing entry reads as 0, and the lastTeleport > 0 test then lets a first teleport
            // through.
            long lastTeleport = lastHomeTeleportTimestamps.getOrDefault(player.getUniqueId(), 0L);
            long cooldownMillis = cooldownSeconds * 1000L;
            // With a 30-second cooldown, a player who teleported 12500 ms ago is within the window
            // and is refused.
            if (lastTeleport > 0 && (now - lastTeleport) < cooldownMillis) {
                // Adding 999 before dividing rounds up: (30000 − 12500 + 999) / 1000 = 18499 /
                // 1000 = 18, so 17.5 seconds left shows as 18, never 0.
                long remainingSeconds = (cooldownMillis - (now - lastTeleport) + 999) / 1000;
                player.sendMessage(ChatColor.RED + "You must wait " + remainingSeconds + "s before teleporting to a team home again.");
                return;
            }
        }

        // The cooldown check comes first, so a wrong home name during the cooldown is answered
        // with the wait message.
        Location home = team.getHome(homeName);
        if (home == null) {
            player.sendMessage(ChatColor.RED + "Home '" + homeName + "' not found.");
            return;
        }

        // The destination world must be loaded and allowed too, so a home set before its world was
        // disabled can't be used.
        if (home.getWorld() == null || !plugin.isHomesEnabledInWorld(home.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "That home is in a world where team homes are disabled.");
            return;
        }

        // The timestamp is stored only after the teleport call, so refused attempts never start a
        // cooldown.
        player.teleport(home);
        // Uses a fresh time rather than the earlier now, which is only set when the cooldown is
        // enabled.
        lastHomeTeleportTimestamps.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(ChatColor.GREEN + "Teleported to team home '" + homeName + "'!");
    }

    /**
     * Deletes a team home.
     */
    public void deleteHome(Player player, String homeName) {
        // Like setting, deleting is refused while the player stands in a world where homes are
        // disabled.
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team homes are disabled in this world.");
            return;
        }

        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.HOME_DELETE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to delete team homes.");
            return;
        }

        // Checks existence first so a missing name gets a clear message and no save happens.
        if (team.getHome(homeName) == null) {
            player.sendMessage(ChatColor.RED + "Home '" + homeName + "' not found.");
            return;
        }

        // The team handles the name's case; the same name passed here found the home just above.
        team.removeHome(homeName);
        player.sendMessage(ChatColor.GREEN + "Team home '" + homeName + "' deleted!");
        plugin.saveData();
    }

    /**
     * Warps follow the same world setting as homes: isHomesEnabledInWorld decides where warps may
     * be set, used or deleted.
     */
    public void setWarp(Player player, String warpName) {
        // There is no cap on the number of warps, unlike homes.
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team warps are disabled in this world.");
            return;
        }

        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.WARP_SET)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to set team warps.");
            return;
        }

        // A null or whitespace-only name is refused here, before any warp is stored under it.
        if (warpName == null || warpName.trim().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Usage: /team setwarp <name>");
            return;
        }

        // Setting a warp with an existing name replaces it with the new location.
        team.setWarp(warpName, player.getLocation());
            player.sendMessage(ChatColor.GREEN + "Team warp '" + warpName + "' set!");
            plugin.saveData();
    }

    /**
     * Mirrors teleportHome step for step but reads the warp map and its own timestamp table.
     */
    public void teleportWarp(Player player, String warpName) {
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team warp teleport is disabled in this world.");
            return;
        }

        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.WARP_USE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use team warps.");
            return;
        }

        if (team.getWarps().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Your team has no warps set.");
            return;
        }

        if (warpName == null) {
            player.sendMessage(ChatColor.GREEN + "Available warps: " + String.join(", ", team.getWarps().keySet()));
            return;
        }

        // The cooldown length is the home teleport setting, shared by both kinds of teleport.
        int cooldownSeconds = plugin.getHomeTeleportCooldownSeconds();
        if (cooldownSeconds > 0) {
            long now = System.currentTimeMillis();
            // Read from the warp table, so a recent home teleport does not delay a warp teleport.
            long lastTeleport = lastWarpTeleportTimestamps.getOrDefault(player.getUniqueId(), 0L);
            long cooldownMillis = cooldownSeconds * 1000L;
            if (lastTeleport > 0 && (now - lastTeleport) < cooldownMillis) {
                long remainingSeconds = (cooldownMillis - (now - lastTeleport) + 999) / 1000;
                player.sendMessage(ChatColor.RED + "You must wait " + remainingSeconds + "s before teleporting to a team warp again.");
                return;
            }
        }

        Location warp = team.getWarp(warpName);
        if (warp == null) {
            player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' not found.");
            return;
        }

        // A warp whose world is unloaded or has homes disabled can't be used, even if the player's
        // own world allows it.
        if (warp.getWorld() == null || !plugin.isHomesEnabledInWorld(warp.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "That warp is in a world where team warps are disabled.");
            return;
        }

        player.teleport(warp);
        // Recorded only after teleporting, so failed lookups never start the warp cooldown.
        lastWarpTeleportTimestamps.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(ChatColor.GREEN + "Teleported to team warp '" + warpName + "'!");
    }

    /**
     * Deletion needs WARP_DELETE and a non-blank name, checked in that order after the world
     * check.
     */
    public void deleteWarp(Player player, String warpName) {
        if (!plugin.isHomesEnabledInWorld(player.getWorld().getName())) {
            player.sendMessage(ChatColor.RED + "Team warps are disabled in this world.");
            return;
        }

        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.WARP_DELETE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to delete team warps.");
            return;
        }

        // Blank names get the usage text instead of a "not found" message.
        if (warpName == null || warpName.trim().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Usage: /team delwarp <name>");
            return;
        }

        if (team.getWarp(warpName) == null) {
            player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' not found.");
            return;
        }

        // Saved right after removal so the warp doesn't reappear after a reload.
        team.removeWarp(warpName);
        player.sendMessage(ChatColor.GREEN + "Team warp '" + warpName + "' deleted!");
        plugin.saveData();
    }

    /**
     * Viewing warps needs WARP_USE, the same permission as teleporting to them.
     */
    public void listWarps(Player player) {
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        // Without that permission the warp names stay hidden as well.
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.WARP_USE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to view team warps.");
            return;
        }

        if (team.getWarps().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Your team has no warps set.");
            return;
        }

        // Copied into a new list so sorting doesn't touch the team's own map.
        List<String> names = new ArrayList<>(team.getWarps().keySet());
        // Sorted ignoring case, so "alpha", "Beta", "gamma" come out in that order, unlike the
        // unsorted list from teleportWarp with no name.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        player.sendMessage(ChatColor.GREEN + "Available warps: " + String.join(", ", names));
    }
    
    /**
     * Renames a team (name change permission required)
     * @param player The player renaming the team
     * @param newName The new team name
     */
    public void renameTeam(Player player, String newName) {
        // Renaming applies to the caller's own team.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(player.getUniqueId(), TeamPermission.NAME_CHANGE)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to rename the team.");
            return;
        }
        
        // Check if new name is already taken
        if (teams.containsKey(newName.toLowerCase())) {
            // The taken-name test includes the team's own key, so changing only case ("Red" to
            // "RED") is refused as already in use.
            player.sendMessage(ChatColor.RED + "Team name '" + newName + "' is already in use.");
            return;
        }
        
        // Validate team name format
        if (!Pattern.matches(plugin.getTeamNameFormat(), newName)) {
            // The same regex as createTeam, applied to the whole new name.
            player.sendMessage(ChatColor.RED + "New team name does not match the required format: " + 
                    plugin.getTeamNameFormat());
            return;
        }
        
        // Check cooldown
        long currentTime = System.currentTimeMillis();
        // The setting is in minutes; 10 minutes gives 10 × 60 × 1000 = 600000 ms.
        long cooldownMillis = plugin.getTeamRenameCooldown() * 60L * 1000L;
        // A timestamp of 0 means the team was never renamed, so the first rename is never delayed.
        if (team.getLastRenameTimestamp() != 0 && 
                (currentTime - team.getLastRenameTimestamp() < cooldownMillis)) {
            // Seconds are truncated: with 600000 ms cooldown and 125000 ms elapsed, 475000 ms left
            // gives 475 s, shown as 7 minutes and 55 seconds.
            long remainingSeconds = (cooldownMillis - (currentTime - team.getLastRenameTimestamp())) / 1000;
            player.sendMessage(ChatColor.RED + "You must wait " + 
                    (remainingSeconds / 60) + " minutes and " + 
                    (remainingSeconds % 60) + " seconds before renaming your team again.");
            return;
        }

        // Charge economy cost for rename
        double cost = plugin.getTeamRenameCost();
        // Cost is charged only after all checks pass, so a refused rename costs nothing.
        if (cost > 0) {
            if (!plugin.hasEconomyBalance(player, cost)) {
                player.sendMessage(ChatColor.RED + "You need " + plugin.formatEconomy(cost) + " to rename your team.");
                return;
            }
            // A failed withdrawal stops the rename with nothing changed.
            if (!plugin.withdrawEconomy(player, cost)) {
                player.sendMessage(ChatColor.RED + "Economy withdrawal failed. Team was not renamed.");
                return;
            }
            player.sendMessage(ChatColor.GREEN + "You paid " + plugin.formatEconomy(cost) + " to rename your team.");
        }
        
        // Update team name
        String oldName = team.getName();
        // The old key must go before the name changes, because afterwards it can't be derived from
        // the team.
        teams.remove(oldName.toLowerCase());
        // The Team object keeps its identity, so the member map and invites pointing at it stay
        // valid.
        team.setName(newName);
        // The timestamp is set with the time read before the economy step, which starts the next
        // cooldown.
        team.setLastRenameTimestamp(currentTime);
        // Re-keyed under the new lowercased name so getTeamByName finds it by the new name.
        teams.put(newName.toLowerCase(), team);

        // Update alliance references
        plugin.getAllianceManager().renameTeam(oldName, newName);
        
        // Update player mapping for all members
        for (UUID memberId : team.getAllMembers()) {
            // Each member is put again against the same Team object, so the member map stays
            // pointing at this team.
            playerTeams.put(memberId, team);
            Player member = Bukkit.getPlayer(memberId);
            if (member != null) {
                plugin.updatePlayerDisplay(member);
            }
        }
        
        player.sendMessage(ChatColor.GREEN + "Your team has been renamed to '" + newName + "'!");
        
        // Notify other team members
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // The renamer gets their own confirmation above, so they are left out of this notice.
            if (member != null && !member.getUniqueId().equals(player.getUniqueId())) {
                member.sendMessage(ChatColor.YELLOW + "Your team has been renamed to '" + newName + "'.");
            }
        }
        // Saving writes the team under its new name, since saveToConfig rebuilds the whole teams
        // section.
        plugin.saveData();
    }

    /**
     * Sets the team MOTD (MOTD permission required).
     */
    public void setMotd(Player player, String motd) {
        // Any member with MOTD_SET can replace the message for the whole team.
        Team team = playerTeams.get(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.MOTD_SET)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to set the MOTD.");
            return;
        }

        // The text is stored as given; there is no length or format check here.
        team.setMotd(motd);
    player.sendMessage(ChatColor.GREEN + "Team MOTD set to: " + ChatColor.YELLOW + motd);

        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // Other online members are told, with the setter's name, but the setter gets only the
            // confirmation above.
            if (member != null && !member.getUniqueId().equals(player.getUniqueId())) {
        member.sendMessage(ChatColor.YELLOW + player.getName() + " has updated the team MOTD: " + ChatColor.GOLD + motd);
            }
        }

    // Saved after notices so the MOTD persists.
    plugin.saveData();
    }
    
    /**
     * Kicks a player from the team
     * @param sender The player doing the kicking
     * @param targetName The name of the target
     */
    public void kickPlayer(Player sender, String targetName) {
        // Kicking acts within the sender's team only.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check if sender has kick permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.KICK)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to kick players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not in your team.");
            return;
        }
        
        // Check role hierarchy
        if (!team.canKick(sender.getUniqueId(), target.getUniqueId())) {
            // Whether the sender may kick this target is left to the team's canKick rule, separate
            // from the KICK permission.
            sender.sendMessage(ChatColor.RED + "You cannot kick this player.");
            return;
        }
        
        // Remove the player
        team.removeMember(target.getUniqueId());
        // Both the team and the player map drop the target, so they may join or create another
        // team at once.
        playerTeams.remove(target.getUniqueId());
        
        sender.sendMessage(ChatColor.GREEN + "Kicked " + target.getName() + " from the team.");
        target.sendMessage(ChatColor.RED + "You have been kicked from team '" + team.getName() + "'.");
        // The target's display is refreshed right away so it no longer shows the team.
        plugin.updatePlayerDisplay(target);
        
        // Notify other members
        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            // Sender and target both got direct messages, so they are skipped in the broadcast.
            if (member != null && !member.getUniqueId().equals(sender.getUniqueId()) &&
                    !member.getUniqueId().equals(target.getUniqueId())) {
                member.sendMessage(ChatColor.YELLOW + target.getName() + " has been kicked from the team by " + sender.getName() + ".");
                plugin.updatePlayerDisplay(member);
            }
        }
        plugin.saveData();
    }
    
    /**
     * Transfers leadership to another player
     * @param sender The leader doing the transfer
     * @param targetName The name of the new leader
     */
    public void transferLeadership(Player sender, String targetName) {
        // Only the caller's own team can be handed over.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check transfer permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.TRANSFER_LEADERSHIP)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to transfer leadership.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not in your team.");
            return;
        }
        
        // Check if target is not already the leader
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            // Checked after the membership test; picking yourself is refused without change.
            sender.sendMessage(ChatColor.RED + "You are already the leader.");
            return;
        }
        
        // Transfer leadership
        team.setOwner(target.getUniqueId());
        
        // Only the owner field is changed here; whatever happens to the old leader's role is up to
        // Team.setOwner.
        sender.sendMessage(ChatColor.GREEN + "You have transferred leadership to " + target.getName() + ". You are now a Co-Leader.");
        target.sendMessage(ChatColor.GOLD + "You are now the Leader of team '" + team.getName() + "'!");

        // Both displays are refreshed since the leader mark moves from one to the other.
        plugin.updatePlayerDisplay(sender);
        plugin.updatePlayerDisplay(target);

        for (UUID memberId : team.getAllMembers()) {
            Player member = Bukkit.getPlayer(memberId);
            if (member != null && !member.getUniqueId().equals(sender.getUniqueId()) &&
                    !member.getUniqueId().equals(target.getUniqueId())) {
                member.sendMessage(ChatColor.YELLOW + target.getName() + " is now the Leader of the team.");
                plugin.updatePlayerDisplay(member);
            }
        }
        plugin.saveData();
    }
    
    /**
     * Assigns a role to a team member
     * @param sender The player assigning the role
     * @param targetName The name of the target
     * @param roleName The name of the role
     */
    public void assignRole(Player sender, String targetName, String roleName) {
        // Assigning works on the sender's own team only.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.ROLE_ASSIGN)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to assign roles.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not in your team.");
            return;
        }
        
        // Check if role exists
        Role role = team.getRole(roleName);
        // The role must already exist in this team; no role is created here.
        if (role == null) {
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' does not exist.");
            return;
        }
        
        // Check if sender can assign this role
        if (!team.canAssignRole(sender.getUniqueId(), roleName)) {
            // The role itself is checked first, then the target's standing, so both rules must
            // pass.
            sender.sendMessage(ChatColor.RED + "You cannot assign this role.");
            return;
        }
        
        // Check role hierarchy
        if (!team.canModifyRole(sender.getUniqueId(), target.getUniqueId())) {
            // The team's hierarchy rule can block changing a target who outranks or matches the
            // sender.
            sender.sendMessage(ChatColor.RED + "You cannot modify this player's role.");
            return;
        }
        
        // Assign role
        team.setMemberRole(target.getUniqueId(), roleName);
        
    sender.sendMessage(ChatColor.GREEN + "Assigned " + target.getName() + " to role " + role.getFormattedName() + ChatColor.GREEN + ".");
    target.sendMessage(ChatColor.GREEN + "You have been assigned to role " + role.getFormattedName() + ChatColor.GREEN + ".");
        
        // Only the target's display changes; other members are not told of the new role.
        plugin.updatePlayerDisplay(target);
        plugin.saveData();
    }
    
    /**
     * Creates a custom role
     * @param sender The player creating the role
     * @param roleName The name of the role
     */
    public void createRole(Player sender, String roleName) {
        // Roles are created in the sender's team only.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.ROLE_CREATE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to create roles.");
            return;
        }
        
        // Check if role already exists
        if (team.getRole(roleName) != null) {
            // An existing name is refused so a custom role can't replace another role with the
            // same name.
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' already exists.");
            return;
        }
        
        // Create new role with default permissions
        Role newRole = new Role(roleName.toLowerCase(), roleName, ChatColor.WHITE, 40);
        // The role is stored under the lowercased name, keeps the given case for display, starts
        // white at priority 40, and has only VIEW_INFO and CHAT_TEAM.
        newRole.addPermission(TeamPermission.VIEW_INFO);
        newRole.addPermission(TeamPermission.CHAT_TEAM);
        
        // The role exists only in this team; other teams are unaffected.
        team.addRole(newRole);
        
        sender.sendMessage(ChatColor.GREEN + "Role '" + roleName + "' created successfully!");
        plugin.saveData();
    }
    
    /**
     * Deletes a custom role
     * @param sender The player deleting the role
     * @param roleName The name of the role
     */
    public void deleteRole(Player sender, String roleName) {
        // Deletion acts within the sender's own team only.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.ROLE_DELETE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to delete roles.");
            return;
        }
        
        // Check if role exists
        Role role = team.getRole(roleName);
        if (role == null) {
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' does not exist.");
            return;
        }
        
        // Default roles cannot be deleted
        if (role.isDefault()) {
            // Default roles are refused, so only roles made with createRole can be removed.
            sender.sendMessage(ChatColor.RED + "You cannot delete default roles.");
            return;
        }
        
        // Remove role and update members
        team.removeRole(roleName);
        
        // What happens to members holding the role is left to Team.removeRole.
        sender.sendMessage(ChatColor.GREEN + "Role '" + roleName + "' deleted. Members with this role have been set to 'Member'.");
        plugin.saveData();
    }
    
    /**
     * Lists all roles in the team
     * @param sender The player requesting the list
     */
    public void listRoles(Player sender) {
        // Any member can list roles; no TeamPermission is checked.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== Team Roles ===");
        
        // Sort roles by priority (highest first)
        List<Role> sortedRoles = new ArrayList<>(team.getRoles().values());
        // Sorted highest priority first: roles at 10, 100 and 40 print as 100, 40, 10.
        sortedRoles.sort((a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
        
        for (Role role : sortedRoles) {
            // Default roles get a gray tag so custom ones stand out.
            String defaultTag = role.isDefault() ? ChatColor.GRAY + " (Default)" : "";
            sender.sendMessage(role.getFormattedName() + ChatColor.WHITE + " - Priority: " + role.getPriority() + defaultTag);
        }
    }
    
    /**
     * Shows detailed information about a role
     * @param sender The player requesting info
     * @param roleName The name of the role
     */
    public void showRoleInfo(Player sender, String roleName) {
        // Any member may view a role's details in their own team.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        Role role = team.getRole(roleName);
        if (role == null) {
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' does not exist.");
            return;
        }
        
    sender.sendMessage(ChatColor.GOLD + "=== Role: " + role.getFormattedName() + ChatColor.GOLD + " ===");
    sender.sendMessage(ChatColor.YELLOW + "Priority: " + ChatColor.WHITE + role.getPriority());
    sender.sendMessage(ChatColor.YELLOW + "Can be kicked: " + ChatColor.WHITE + (role.canBeKicked() ? "Yes" : "No"));
    // A negative limit is shown as "Unlimited"; zero or higher prints the number as is.
    sender.sendMessage(ChatColor.YELLOW + "Daily withdraw limit: " + ChatColor.WHITE + (role.getDailyWithdrawLimit() < 0 ? "Unlimited" : role.getDailyWithdrawLimit()));
    sender.sendMessage(ChatColor.YELLOW + "Permissions:");
        
        // Each permission is listed by its node, the same text addRolePermission accepts.
        for (TeamPermission perm : role.getPermissions()) {
            sender.sendMessage(ChatColor.GRAY + "  - " + perm.getNode());
        }
    }
    
    /**
     * Adds a permission to a role
     * @param sender The player adding the permission
     * @param roleName The name of the role
     * @param permissionNode The permission node
     */
    public void addRolePermission(Player sender, String roleName, String permissionNode) {
        // Adding permissions is gated by ROLE_CREATE; there is no separate permission for editing
        // roles.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.ROLE_CREATE)) {
            // The same message is used by removeRolePermission, which checks the same permission.
            sender.sendMessage(ChatColor.RED + "You don't have permission to modify roles.");
            return;
        }
        
        // Check if role exists
        Role role = team.getRole(roleName);
        if (role == null) {
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' does not exist.");
            return;
        }
        
        // Check if role is modifiable
        if (!role.canBeModified()) {
            // A role that refuses modification keeps its permissions unchanged.
            sender.sendMessage(ChatColor.RED + "This role cannot be modified.");
            return;
        }
        
        // Parse permission
        TeamPermission permission = TeamPermission.fromNode(permissionNode);
        // Nodes are parsed by TeamPermission.fromNode; null means no permission has that node.
        if (permission == null) {
            sender.sendMessage(ChatColor.RED + "Unknown permission: " + permissionNode);
            sender.sendMessage(ChatColor.YELLOW + "Available permissions:");
            // On an unknown node every valid node is printed to help the sender pick one.
            for (TeamPermission p : TeamPermission.values()) {
                sender.sendMessage(ChatColor.GRAY + "  - " + p.getNode());
            }
            return;
        }
        
        // Add permission
        role.addPermission(permission);
        
        // Saved so the added permission persists; custom roles write their permissions in
        // saveToConfig.
        sender.sendMessage(ChatColor.GREEN + "Added permission '" + permissionNode + "' to role '" + roleName + "'.");
        plugin.saveData();
    }
    
    /**
     * Removes a permission from a role
     * @param sender The player removing the permission
     * @param roleName The name of the role
     * @param permissionNode The permission node
     */
    public void removeRolePermission(Player sender, String roleName, String permissionNode) {
        // Removing uses the same ROLE_CREATE gate and checks as adding.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.ROLE_CREATE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to modify roles.");
            return;
        }
        
        // Check if role exists
        Role role = team.getRole(roleName);
        if (role == null) {
            sender.sendMessage(ChatColor.RED + "Role '" + roleName + "' does not exist.");
            return;
        }
        
        // Check if role is modifiable
        if (!role.canBeModified()) {
            sender.sendMessage(ChatColor.RED + "This role cannot be modified.");
            return;
        }
        
        // Parse permission
        TeamPermission permission = TeamPermission.fromNode(permissionNode);
        // Unlike adding, an unknown node here gives no list of valid nodes.
        if (permission == null) {
            sender.sendMessage(ChatColor.RED + "Unknown permission: " + permissionNode);
            return;
        }
        
        // Remove permission
        role.removePermission(permission);
        
        sender.sendMessage(ChatColor.GREEN + "Removed permission '" + permissionNode + "' from role '" + roleName + "'.");
        plugin.saveData();
    }
    
    /**
     * Mutes or unmutes a player in team chat
     * @param sender The player doing the muting
     * @param targetName The name of the target
     */
    public void mutePlayer(Player sender, String targetName) {
        // Muting is within the sender's team only.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.CHAT_MODERATE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to mute players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not in your team.");
            return;
        }
        
        // Check role hierarchy
        if (!team.canModifyRole(sender.getUniqueId(), target.getUniqueId())) {
            // Uses the same hierarchy rule as role changes, so a sender can't mute someone the
            // team ranks above them.
            sender.sendMessage(ChatColor.RED + "You cannot mute this player.");
            return;
        }
        
        // Toggle mute status
        if (team.isMuted(target.getUniqueId())) {
            // The command toggles: a muted target is unmuted and an unmuted one is muted.
            team.setMuted(target.getUniqueId(), false);
            sender.sendMessage(ChatColor.GREEN + "Unmuted " + target.getName() + " in team chat.");
            target.sendMessage(ChatColor.GREEN + "You have been unmuted in team chat.");
        } else {
            team.setMuted(target.getUniqueId(), true);
            sender.sendMessage(ChatColor.GREEN + "Muted " + target.getName() + " in team chat.");
            target.sendMessage(ChatColor.RED + "You have been muted in team chat.");
        }
        
        // Mute state is saved, so it survives a reload through the muted list.
        plugin.saveData();
    }
    
    /**
     * Cleans up expired invites
     */
    public void cleanupExpiredInvites() {
        // One time is read for the whole sweep so every invite is judged against the same moment.
        long currentTime = System.currentTimeMillis();
        // An explicit iterator is used because iterator.remove is the way to delete from a HashMap
        // while walking it without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, PendingInvite>> iterator = pendingInvites.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingInvite> entry = iterator.next();
            // Uses the same strict greater-than as acceptInvite, so both agree on when an invite
            // has expired.
            if (currentTime - entry.getValue().getTimestamp() > plugin.getInviteExpiryMillis()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player != null) {
                    player.sendMessage(ChatColor.RED + "Your team invitation has expired.");
                }
                // Removed whether or not the invitee is online; offline invitees are not told.
                iterator.remove();
            }
        }
    }
    
    /**
     * Removes all pending invites associated with a team
     * @param team The team whose invites should be removed
     */
    private void removePendingInvitesFromTeam(Team team) {
        // Iterates with an explicit iterator so matching entries can be removed mid-loop.
        Iterator<Map.Entry<UUID, PendingInvite>> iterator = pendingInvites.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingInvite> entry = iterator.next();
            PendingInvite invite = entry.getValue();
            // Compares by identity, which matches since each invite holds the Team object it was
            // made for.
            if (invite != null && invite.getTeam() == team) {
                // Clearing these frees each invitee to receive new invites, which invitePlayer
                // refuses while any invite is pending.
                iterator.remove();
            }
        }
    }
    
    /**
     * Trusts or untrusts a player
     * @param sender The player trusting/untrusting
     * @param targetName The name of the target
     */
    public void trustPlayer(Player sender, String targetName) {
        // Trust is toggled only for members of the sender's team.
        Team team = playerTeams.get(sender.getUniqueId());
        if (team == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }
        
        // Check permission
        if (!team.hasPermission(sender.getUniqueId(), TeamPermission.TRUST)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to trust players.");
            return;
        }
        
        // Find the target player
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' not found or is offline.");
            return;
        }
        
        // Check if target is in the team
        Team targetTeam = playerTeams.get(target.getUniqueId());
        if (targetTeam == null || !targetTeam.equals(team)) {
            sender.sendMessage(ChatColor.RED + "Player '" + targetName + "' is not in your team.");
            return;
        }
        
        // Can't trust yourself
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            // Self-trust is refused, so a player can't grant themselves trust through this toggle.
            sender.sendMessage(ChatColor.RED + "You cannot trust yourself.");
            return;
        }
        
        // Toggle trust status
        if (team.isTrusted(target.getUniqueId())) {
            // The toggle reads the current state: trusted targets lose trust, others gain it.
            team.removeTrustedMember(target.getUniqueId());
            sender.sendMessage(ChatColor.GREEN + "Removed trust from " + target.getName() + ".");
            target.sendMessage(ChatColor.YELLOW + "Your trust privileges have been removed by " + sender.getName() + ".");
        } else {
            team.addTrustedMember(target.getUniqueId());
            sender.sendMessage(ChatColor.GREEN + "Granted trust to " + target.getName() + ".");
            target.sendMessage(ChatColor.GREEN + "You have been granted trust privileges by " + sender.getName() + ".");
        }
        
        // Saved so the trusted list persists.
        plugin.saveData();
    }
    
    /**
     * Gets all teams
     * @return Map of all teams
     */
    public Map<String, Team> getTeams() {
        // Returns a new HashMap, so callers can't add or remove registry entries, but the Team
        // objects inside are the same ones held here.
        return new HashMap<>(teams);
    }
    
    /**
     * Loads teams from configuration
     * @param config The configuration file
     */
    public void loadFromConfig(FileConfiguration config) {
        // Both maps are cleared so a reload doesn't keep teams or members that the config no
        // longer has.
        teams.clear();
        // Pending invites and cooldown timestamps are not cleared here.
        playerTeams.clear();
        
        // Without a teams section the maps are left empty.
        if (config.contains("teams")) {
            // Each top-level key is a team name as saved, in its original case.
            for (String teamName : config.getConfigurationSection("teams").getKeys(false)) {
                // Each team loads inside its own try, so one broken entry is skipped without
                // stopping the others.
                try {
                    // Create team
                    String ownerIdStr = config.getString("teams." + teamName + ".owner");
                    // A missing or malformed owner string throws here, which sends the team to the
                    // catch below.
                    UUID ownerId = UUID.fromString(ownerIdStr);
                    // Built with the three-argument constructor; random color and PvP are set from
                    // config further down.
                    Team team = new Team(teamName, ownerId, plugin);
                    
                    // Add members
                    List<String> memberIds = config.getStringList("teams." + teamName + ".members");
                    // Members are added straight into the team's set and mapped at once; these
                    // entries are rolled back in the catch if a later step fails.
                    for (String memberIdStr : memberIds) {
                        UUID memberId = UUID.fromString(memberIdStr);
                        // Added directly to the member set rather than through addMember, so their
                        // roles come from memberRoles below.
                        team.getMembers().add(memberId);
                        playerTeams.put(memberId, team);
                    }
                    
                    // Legacy: Add officers
                    List<String> officerIds = config.getStringList("teams." + teamName + ".officers");
                    // Old officer lists are still read so older data keeps its members.
                    for (String officerIdStr : officerIds) {
                        UUID officerId = UUID.fromString(officerIdStr);
                        team.getOfficers().add(officerId);
                        playerTeams.put(officerId, team);
                    }
                    
                    // Load trusted players
                    List<String> trustedIds = config.getStringList("teams." + teamName + ".trusted");
                    // Trusted IDs go into the team's trusted set; they are not mapped as members.
                    for (String trustedIdStr : trustedIds) {
                        UUID trustedId = UUID.fromString(trustedIdStr);
                        team.getTrustedMembers().add(trustedId);
                    }
                    
                    // Load custom roles first, so the member roles below can name them
                    if (config.isConfigurationSection("teams." + teamName + ".customRoles")) {
                        for (String roleName : config.getConfigurationSection("teams." + teamName + ".customRoles").getKeys(false)) {
                            String rolePath = "teams." + teamName + ".customRoles." + roleName;
                            // The role key is the config key; display name falls back to the key,
                            // color to white when unreadable, and priority to 0 when missing.
                            Role role = new Role(roleName, config.getString(rolePath + ".display-name", roleName),
                                plugin.parseChatColor(config.getString(rolePath + ".color"), ChatColor.WHITE), config.getInt(rolePath + ".priority"));
                            // Each saved permission node is converted back into a TeamPermission.
                            for (String node : config.getStringList(rolePath + ".permissions")) {
                                // An unknown node is dropped, as in the role templates of config.yml.
                                TeamPermission permission = TeamPermission.fromNode(node);
                                if (permission != null) {
                                    role.addPermission(permission);
                                }
                            }
                            // Roles are added before member roles are set, so members can be given
                            // them.
                            team.addRole(role);
                        }
                    }

                    // Load member roles
                    if (config.isConfigurationSection("teams." + teamName + ".memberRoles")) {
                        // Each key is a member UUID string; a bad one throws and drops the whole
                        // team.
                        for (String uuidStr : config.getConfigurationSection("teams." + teamName + ".memberRoles").getKeys(false)) {
                            UUID memberId = UUID.fromString(uuidStr);
                            String roleName = config.getString("teams." + teamName + ".memberRoles." + uuidStr);
                            // The role name is stored as saved; the team resolves it.
                            team.setMemberRole(memberId, roleName);
                        }
                    }
                    
                    // Load muted players
                    List<String> mutedIds = config.getStringList("teams." + teamName + ".muted");
                    // Muted IDs are set on the team; they don't need to be mapped members.
                    for (String mutedIdStr : mutedIds) {
                        UUID mutedId = UUID.fromString(mutedIdStr);
                        team.setMuted(mutedId, true);
                    }
                    
                    // Load homes. A name with a dot is saved as nested keys, so the deep key list is read;
                    // its parts that hold no location are skipped.
                    if (config.isConfigurationSection("teams." + teamName + ".homes")) {
                        // The keys are full paths below homes, so a home named "a.b" comes back as
                        // "a.b".
                        for (String homeName : config.getConfigurationSection("teams." + teamName + ".homes").getKeys(true)) {
                            Location home = config.getLocation("teams." + teamName + ".homes." + homeName);
                            // Keys that hold no location return null and are skipped.
                            if (home != null) {
                                team.setHome(homeName, home);
                            }
                        }
                    }

                    // Load warps
                    if (config.isConfigurationSection("teams." + teamName + ".warps")) {
                        for (String warpName : config.getConfigurationSection("teams." + teamName + ".warps").getKeys(true)) {
                            Location warp = config.getLocation("teams." + teamName + ".warps." + warpName);
                            if (warp != null) {
                                team.setWarp(warpName, warp);
                            }
                        }
                    }
                    
                    // Load MOTD
                    team.setMotd(config.getString("teams." + teamName + ".motd", ""));

                    // Load last rename timestamp
                    if (config.contains("teams." + teamName + ".last-rename-timestamp")) {
                        // Absent in older data, in which case the team keeps its default, letting
                        // a rename go through without delay.
                        team.setLastRenameTimestamp(config.getLong("teams." + teamName + ".last-rename-timestamp"));
                    }
                    
                    // Load team color and PvP settings
                    if (config.contains("teams." + teamName + ".color")) {
                        // The color is stored as an enum constant name; valueOf restores it.
                        try {
                            // valueOf throws for an unknown or null name.
                            ChatColor color = ChatColor.valueOf(config.getString("teams." + teamName + ".color"));
                            team.setTeamColor(color);
                        } catch (Exception e) {
                            // On failure the team falls back to green instead of being dropped.
                            team.setTeamColor(ChatColor.GREEN);
                        }
                    }
                    
                    // A missing setting uses the plugin's configured default.
                    team.setTeamPvpEnabled(config.getBoolean(
                        "teams." + teamName + ".team-pvp-enabled",
                        plugin.isDefaultTeamPvpEnabled()));
                    
                    // Add to teams map
                    teams.put(teamName.toLowerCase(), team);
                    // The team is registered under its lowercased name, and the owner is mapped
                    // last, after every field has loaded without error.
                    playerTeams.put(ownerId, team);
                } catch (Exception e) {
                    // Players mapped before the bad entry are let go of the team that was skipped.
                    playerTeams.values().removeIf(mapped -> !teams.containsValue(mapped));
                    // The loop goes on to the next team after logging, so a bad team is skipped
                    // while the rest load.
                    plugin.logException("TeamManager#loadFromConfig failed to load team '" + teamName + "'", e);
                }
            }
        }
    }
    
    /**
     * Saves teams to configuration
     * @param config The configuration file
     */
    public void saveToConfig(FileConfiguration config) {
        // Clear existing teams section
        config.set("teams", null);
        
        // Save each team
        for (Team team : teams.values()) {
            // The team's current name is used as the key, so renamed teams are saved under their
            // new name.
            String teamName = team.getName();
            
            // Save team owner
            config.set("teams." + teamName + ".owner", team.getOwner().toString());
            
            // Save team members
            List<String> memberIds = new ArrayList<>();
            // Only the members set is written; owner and trusted IDs have their own keys.
            for (UUID memberId : team.getMembers()) {
                memberIds.add(memberId.toString());
            }
            // A list of UUID strings, the same form loadFromConfig reads with UUID.fromString.
            config.set("teams." + teamName + ".members", memberIds);
            
            // Legacy officers section: always written empty
            config.set("teams." + teamName + ".officers", Collections.emptyList());
            
            // Save trusted members
            List<String> trustedIds = new ArrayList<>();
            // Trusted IDs are written as strings for the same parsing on load.
            for (UUID trustedId : team.getTrustedMembers()) {
                trustedIds.add(trustedId.toString());
            }
            config.set("teams." + teamName + ".trusted", trustedIds);
            
            // Save member roles (simple string)
            for (Map.Entry<UUID, String> entry : team.getMemberRolesMap().entrySet()) {
                // Each member's role name is saved under their UUID.
                config.set("teams." + teamName + ".memberRoles." + entry.getKey().toString(), entry.getValue());
            }
            
            // Save custom roles; the default roles come from config.yml
            for (Role role : team.getRoles().values()) {
                // Only custom roles are written here.
                if (!role.isDefault()) {
                    // The role's key name is used as the config key, which loadFromConfig reads
                    // back as the role name.
                    String rolePath = "teams." + teamName + ".customRoles." + role.getName();
                    config.set(rolePath + ".display-name", role.getDisplayName());
                    config.set(rolePath + ".color", role.getColor().name());
                    config.set(rolePath + ".priority", role.getPriority());
                    // Permissions are saved as node strings, which TeamPermission.fromNode turns
                    // back into values on load.
                    List<String> permissionNodes = new ArrayList<>();
                    for (TeamPermission permission : role.getPermissions()) {
                        permissionNodes.add(permission.getNode());
                    }
                    config.set(rolePath + ".permissions", permissionNodes);
                }
            }
            
            // Save muted members
            List<String> mutedIds = new ArrayList<>();
            // Muted IDs are saved so mutes survive a reload.
            for (UUID mutedId : team.getMutedMembers()) {
                mutedIds.add(mutedId.toString());
            }
            config.set("teams." + teamName + ".muted", mutedIds);
            
            // Save homes
            if (!team.getHomes().isEmpty()) {
                // The emptiness test keeps an empty team from writing a homes key at all.
                for (Map.Entry<String, Location> entry : team.getHomes().entrySet()) {
                    // A Location is stored as a serialized value; getLocation reads it back on
                    // load.
                    config.set("teams." + teamName + ".homes." + entry.getKey(), entry.getValue());
                }
            }

            // Save warps
            if (!team.getWarps().isEmpty()) {
                // Warps are written the same way as homes so load can reuse the same logic.
                for (Map.Entry<String, Location> entry : team.getWarps().entrySet()) {
                    config.set("teams." + teamName + ".warps." + entry.getKey(), entry.getValue());
                }
            }
            
            // Save MOTD
            config.set("teams." + teamName + ".motd", team.getMotd());
            
            // Save last rename timestamp
            config.set("teams." + teamName + ".last-rename-timestamp", team.getLastRenameTimestamp());
            
            // Save team color and PvP
            config.set("teams." + teamName + ".color", team.getTeamColor().name());
            // Color is saved by enum name, and PvP as a boolean; load restores both.
            config.set("teams." + teamName + ".team-pvp-enabled", team.isTeamPvpEnabled());
        }
    }
}
