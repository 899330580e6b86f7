/*
 * Tracks alliances between teams, pending alliance invitations and each team's last alliance
 * break, all keyed by lower-cased team name. Player commands flow through inviteTeam, then
 * acceptInvite or declineInvite, and later breakAlliance. Each of these first checks the player's
 * team and role permission, then changes the maps and messages the other team's owner if that
 * owner is online. Accepting and breaking write both directions of a link and then ask the plugin
 * to save. loadFromConfig and saveToConfig move alliances and cooldowns to and from a
 * configuration, while removeTeam and renameTeam keep the maps in step with team changes.
 */
package com.yourname.teams999;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

class AllianceManager {

    private final Teams999 plugin;
    /**
     * Kept symmetric: whenever B is in A's set, A is in B's set, which is why getAlliancePairCount
     * halves its total. Both the keys and the set members are lower-cased.
     */
    private Map<String, Set<String>> alliances; // teamName -> Set of allied teamNames
    /**
     * Holds at most one invite per target team, so no team can invite a target until that target's
     * current invite is accepted, declined or removed. saveToConfig does not write this map, so
     * invites exist only in memory.
     */
    private Map<String, AllianceInvite> pendingInvites; // targetTeamName -> AllianceInvite
    /**
     * Maps a lower-cased team name to the System.currentTimeMillis() value of that team's most
     * recent breakAlliance; only the team that broke the link is recorded.
     */
    private Map<String, Long> lastBreakTimestamps;

    /**
     * Starts with empty maps; loadFromConfig fills alliances and cooldowns afterwards.
     */
    public AllianceManager(Teams999 plugin) {
        this.plugin = plugin;
        this.alliances = new HashMap<>();
        this.pendingInvites = new HashMap<>();
        this.lastBreakTimestamps = new HashMap<>();
    }

    /**
     * Checks run in a fixed order: sender has a team, has ALLY_INVITE, target exists, target is a
     * different team, not already allied, sender is below its alliance cap, and the target has no
     * pending invite. The first failed check messages the sender and returns without changing any
     * state.
     */
    public void inviteTeam(Player sender, String targetTeamName) {
        Team senderTeam = plugin.getTeamManager().getPlayerTeam(sender.getUniqueId());
        if (senderTeam == null) {
            sender.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!senderTeam.hasPermission(sender.getUniqueId(), TeamPermission.ALLY_INVITE)) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to invite allies.");
            return;
        }

        Team targetTeam = plugin.getTeamManager().getTeamByName(targetTeamName);
        if (targetTeam == null) {
            sender.sendMessage(ChatColor.RED + "Team '" + targetTeamName + "' not found.");
            return;
        }

        if (senderTeam.equals(targetTeam)) {
            sender.sendMessage(ChatColor.RED + "You cannot ally with your own team.");
            return;
        }

        if (areAllied(senderTeam.getName(), targetTeam.getName())) {
            sender.sendMessage(ChatColor.RED + "You are already allied with this team.");
            return;
        }

        // Check max alliances for sender
        int senderMaxAlliances = plugin.getMaxAlliancesForTeam(senderTeam);
        // Only the sender's cap is checked here; the target's cap, and the sender's again, are
        // checked in acceptInvite because either count can change before the invite is answered.
        int currentAlliances = getAlliancesForTeam(senderTeam.getName()).size();
        if (currentAlliances >= senderMaxAlliances) {
            sender.sendMessage(ChatColor.RED + "Your team has reached the maximum number of alliances (" + senderMaxAlliances + ").");
            return;
        }

        // Check if target team already has pending invite
        if (pendingInvites.containsKey(targetTeam.getName().toLowerCase())) {
            sender.sendMessage(ChatColor.RED + "This team already has a pending alliance invitation.");
            return;
        }

        // Create invite
        AllianceInvite invite = new AllianceInvite(senderTeam.getName(), targetTeam.getName(), System.currentTimeMillis());
        // Keyed by the target's lower-cased name so acceptInvite and declineInvite can find the
        // invite from the answering player's own team.
        pendingInvites.put(targetTeam.getName().toLowerCase(), invite);

        sender.sendMessage(ChatColor.GREEN + "Alliance invitation sent to team '" + targetTeam.getName() + "'.");

        // Notify target team owner
        Player targetOwner = Bukkit.getPlayer(targetTeam.getOwner());
        // Only the target owner is told, and only if online, since Bukkit.getPlayer returns null
        // for an offline UUID; the invite stays pending either way.
        if (targetOwner != null) {
            targetOwner.sendMessage(ChatColor.GOLD + "Your team has been invited to form an alliance with team '" + senderTeam.getName() + "'.");
            targetOwner.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.GREEN + "/ally accept" + ChatColor.YELLOW + " to accept.");
        }
    }

    /**
     * The accepting player's team is the invite's target, so the invite is looked up under that
     * team's own name. Both teams are then looked up again because either may have been removed
     * since the invite was sent, in which case the invite is discarded.
     */
    public void acceptInvite(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.ALLY_ACCEPT)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to accept alliance invitations.");
            return;
        }

        AllianceInvite invite = pendingInvites.get(team.getName().toLowerCase());
        if (invite == null) {
            player.sendMessage(ChatColor.RED + "Your team has no pending alliance invitations.");
            return;
        }

        String senderTeamName = invite.getSenderTeam();
        String targetTeamName = invite.getTargetTeam();

        Team targetTeam = plugin.getTeamManager().getTeamByName(targetTeamName);
        Team senderTeam = plugin.getTeamManager().getTeamByName(senderTeamName);

        if (targetTeam == null || senderTeam == null) {
            pendingInvites.remove(team.getName().toLowerCase());
            player.sendMessage(ChatColor.RED + "This alliance invitation is no longer valid.");
            return;
        }

        // Check max alliances again for both teams
        int targetMaxAlliances = plugin.getMaxAlliancesForTeam(targetTeam);
        // Both caps are checked again because alliances may have formed since the invite was sent;
        // failing either check discards the invite instead of leaving it pending.
        int currentAlliancesTarget = getAlliancesForTeam(targetTeamName).size();
        if (currentAlliancesTarget >= targetMaxAlliances) {
                player.sendMessage(ChatColor.RED + "Your team has reached the maximum number of alliances (" + targetMaxAlliances + ").");
            pendingInvites.remove(team.getName().toLowerCase());
            return;
        }

        int senderMaxAlliances = plugin.getMaxAlliancesForTeam(senderTeam);
        int currentAlliancesSender = getAlliancesForTeam(senderTeamName).size();
        if (currentAlliancesSender >= senderMaxAlliances) {
            player.sendMessage(ChatColor.RED + "The other team has reached the maximum number of alliances (" + senderMaxAlliances + ").");
            pendingInvites.remove(team.getName().toLowerCase());
            return;
        }

        // Create bidirectional alliance
        alliances.computeIfAbsent(senderTeamName.toLowerCase(), k -> new HashSet<>()).add(targetTeamName.toLowerCase());
        // Adding the reverse link as well keeps alliances symmetric, so areAllied answers the same
        // from either team.
        alliances.computeIfAbsent(targetTeamName.toLowerCase(), k -> new HashSet<>()).add(senderTeamName.toLowerCase());

        pendingInvites.remove(team.getName().toLowerCase());

        player.sendMessage(ChatColor.GREEN + "You have formed an alliance with team '" + senderTeamName + "'!");
        
        // Notify sender team
        senderTeam = plugin.getTeamManager().getTeamByName(senderTeamName); // Refresh
        if (senderTeam != null) {
            Player senderOwner = Bukkit.getPlayer(senderTeam.getOwner());
            if (senderOwner != null) {
                senderOwner.sendMessage(ChatColor.GREEN + "Team '" + targetTeamName + "' has accepted your alliance invitation!");
            }
        }

        // Saving happens only after both alliance maps are updated and the invite is removed.
        plugin.saveData();
    }

    /**
     * Uses the ALLY_ACCEPT permission, as acceptInvite does; removing the invite lets the team
     * receive a new one.
     */
    public void declineInvite(Player player) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.ALLY_ACCEPT)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to decline alliance invitations.");
            return;
        }

        AllianceInvite invite = pendingInvites.get(team.getName().toLowerCase());
        if (invite == null) {
            player.sendMessage(ChatColor.RED + "Your team has no pending alliance invitations.");
            return;
        }

        pendingInvites.remove(team.getName().toLowerCase());
        player.sendMessage(ChatColor.GREEN + "You have declined the alliance invitation.");

        // Notify sender
        Team senderTeam = plugin.getTeamManager().getTeamByName(invite.getSenderTeam());
        if (senderTeam != null) {
            Player senderOwner = Bukkit.getPlayer(senderTeam.getOwner());
            if (senderOwner != null) {
                senderOwner.sendMessage(ChatColor.RED + "Team '" + team.getName() + "' has declined your alliance invitation.");
            }
        }
    }

    /**
     * The cooldown is checked before the alliance itself, so a team on cooldown is told to wait
     * even when the named team is not an ally.
     */
    public void breakAlliance(Player player, String targetTeamName) {
        Team team = plugin.getTeamManager().getPlayerTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(ChatColor.RED + "You are not in a team.");
            return;
        }

        if (!team.hasPermission(player.getUniqueId(), TeamPermission.ALLY_BREAK)) {
            player.sendMessage(ChatColor.RED + "You don't have permission to break alliances.");
            return;
        }

        long cooldownMillis = plugin.getAllyBreakCooldownMillis();
        // A cooldown of zero or less turns the wait off. A stored timestamp of 0, the default when
        // none is recorded, means the team has not broken an alliance.
        if (cooldownMillis > 0L) {
            long now = System.currentTimeMillis();
            long lastBreak = lastBreakTimestamps.getOrDefault(team.getName().toLowerCase(), 0L);
            if (lastBreak > 0L && (now - lastBreak) < cooldownMillis) {
                // Rounds the remaining time up to whole seconds: with a 60000 ms cooldown and
                // 45500 ms elapsed, 14500 ms remain and (14500 + 999) / 1000 gives 15.
                long remainingSeconds = ((cooldownMillis - (now - lastBreak)) + 999L) / 1000L;
                player.sendMessage(ChatColor.RED + "You must wait " + remainingSeconds + "s before breaking another alliance.");
                return;
            }
        }

        if (!areAllied(team.getName(), targetTeamName)) {
            player.sendMessage(ChatColor.RED + "You are not allied with this team.");
            return;
        }

        // Remove bidirectional alliance
        String teamName1 = team.getName().toLowerCase();
        String teamName2 = targetTeamName.toLowerCase();

        // The containsKey guards stop a missing set from throwing when one side of the link has no
        // entry.
        if (alliances.containsKey(teamName1)) {
            alliances.get(teamName1).remove(teamName2);
        }
        if (alliances.containsKey(teamName2)) {
            alliances.get(teamName2).remove(teamName1);
        }
        // Only the breaking team's time is stored, so the other team can still break its own
        // alliances at once.
        lastBreakTimestamps.put(teamName1, System.currentTimeMillis());

        player.sendMessage(ChatColor.GREEN + "You have broken your alliance with team '" + targetTeamName + "'.");

        // Notify other team
        Team targetTeam = plugin.getTeamManager().getTeamByName(targetTeamName);
        if (targetTeam != null) {
            Player targetOwner = Bukkit.getPlayer(targetTeam.getOwner());
            if (targetOwner != null) {
                targetOwner.sendMessage(ChatColor.RED + "Team '" + team.getName() + "' has broken their alliance with you.");
            }
        }

        plugin.saveData();
    }

    /**
     * Case-insensitive because both names are lower-cased before the lookup; a null name yields
     * false instead of throwing.
     */
    public boolean areAllied(String team1, String team2) {
        if (team1 == null || team2 == null) return false;
        Set<String> allies = alliances.get(team1.toLowerCase());
        return allies != null && allies.contains(team2.toLowerCase());
    }

    /**
     * Returns a copy, so callers may change it without touching the stored alliances, and a fresh
     * empty set when the team has none. A null name throws from toLowerCase.
     */
    public Set<String> getAlliancesForTeam(String teamName) {
        Set<String> teamAlliances = alliances.get(teamName.toLowerCase());
        if (teamAlliances != null) {
            return new HashSet<>(teamAlliances);
        }
        return new HashSet<>();
    }

    /**
     * Each alliance sits in both teams' sets, so the summed sizes count every pair twice: A allied
     * with B and C gives 2 + 1 + 1 = 4 links, which is 2 pairs.
     */
    public int getAlliancePairCount() {
        int links = 0;
        for (Set<String> alliedTeams : alliances.values()) {
            links += alliedTeams.size();
        }
        return links / 2;
    }

    /**
     * Includes the team's own members plus those of every ally that still resolves by name, then
     * keeps only players who are online; Bukkit.getPlayer returns null for an offline UUID, so the
     * null test drops them.
     */
    public Set<UUID> getAlliedMembers(Team team) {
        Set<UUID> alliedMembers = new HashSet<>();
        
        // Add team's own members
        alliedMembers.addAll(team.getAllMembers());

        // Add allied teams' members
        Set<String> alliedTeamNames = alliances.get(team.getName().toLowerCase());
        if (alliedTeamNames != null) {
            for (String alliedTeamName : alliedTeamNames) {
                Team alliedTeam = plugin.getTeamManager().getTeamByName(alliedTeamName);
                if (alliedTeam != null) {
                    alliedMembers.addAll(alliedTeam.getAllMembers());
                }
            }
        }

        // Filter only online players
        return alliedMembers.stream()
                .filter(uuid -> Bukkit.getPlayer(uuid) != null && Bukkit.getPlayer(uuid).isOnline())
                .collect(Collectors.toSet());
    }

    /**
     * Replaces the in-memory alliances and cooldowns with the configuration's contents, leaving
     * pending invites untouched. Alliance keys and lists are read as stored and only lower-cased
     * by the prune step at the end.
     */
    public void loadFromConfig(FileConfiguration config) {
        alliances.clear();
        lastBreakTimestamps.clear();
        if (config.contains("alliances")) {
            for (String teamName : config.getConfigurationSection("alliances").getKeys(false)) {
                List<String> allyList = config.getStringList("alliances." + teamName);
                alliances.put(teamName, new HashSet<>(allyList));
            }
        }
        if (config.contains("alliance-break-cooldowns")) {
            for (String teamName : config.getConfigurationSection("alliance-break-cooldowns").getKeys(false)) {
                lastBreakTimestamps.put(teamName.toLowerCase(), config.getLong("alliance-break-cooldowns." + teamName));
            }
        }
        // Must run last, because it lower-cases the loaded names, drops unknown teams and restores
        // the symmetry of the loaded links.
        pruneStaleAllianceData();
    }

    /**
     * Setting each section to null first removes entries whose alliances or cooldowns no longer
     * exist in memory, so the saved data mirrors the maps. Each set is written as a list.
     */
    public void saveToConfig(FileConfiguration config) {
        config.set("alliances", null);
        for (Map.Entry<String, Set<String>> entry : alliances.entrySet()) {
            config.set("alliances." + entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        config.set("alliance-break-cooldowns", null);
        for (Map.Entry<String, Long> entry : lastBreakTimestamps.entrySet()) {
            config.set("alliance-break-cooldowns." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Clears the team from its own alliance set, from every ally's set, from invites it sent or
     * received, and from the cooldowns.
     */
    public void removeTeam(String teamName) {
        if (teamName == null) {
            return;
        }

        String normalized = teamName.toLowerCase();
        alliances.remove(normalized);

        for (Set<String> alliedTeams : alliances.values()) {
            alliedTeams.remove(normalized);
        }

        // Dropping empty sets keeps teams with no allies out of the map and out of saved data.
        alliances.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        pendingInvites.entrySet().removeIf(entry ->
                entry.getKey().equalsIgnoreCase(normalized)
                        || entry.getValue().getSenderTeam().equalsIgnoreCase(teamName)
                        || entry.getValue().getTargetTeam().equalsIgnoreCase(teamName));
        lastBreakTimestamps.remove(normalized);
    }

    /**
     * A change of letter case only is ignored because every key is already lower-cased and would
     * stay the same.
     */
    public void renameTeam(String oldName, String newName) {
        if (oldName == null || newName == null || oldName.equalsIgnoreCase(newName)) {
            return;
        }

        String oldKey = oldName.toLowerCase();
        String newKey = newName.toLowerCase();

        Set<String> renamedAllies = alliances.remove(oldKey);
        if (renamedAllies != null) {
            // computeIfAbsent merges into any set already stored under the new name instead of
            // overwriting it.
            alliances.computeIfAbsent(newKey, ignored -> new HashSet<>()).addAll(renamedAllies);
        }

        // Replaces the old name in each other team's set, which keeps the links symmetric.
        for (Set<String> alliedTeams : alliances.values()) {
            if (alliedTeams.remove(oldKey)) {
                alliedTeams.add(newKey);
            }
        }

        Long cooldown = lastBreakTimestamps.remove(oldKey);
        if (cooldown != null) {
            lastBreakTimestamps.put(newKey, cooldown);
        }

        // Invites are rebuilt into a new map because the key is the target's name, which may
        // itself be the renamed one; each invite keeps its original timestamp.
        Map<String, AllianceInvite> updatedInvites = new HashMap<>();
        for (AllianceInvite invite : pendingInvites.values()) {
            String senderTeam = invite.getSenderTeam().equalsIgnoreCase(oldName) ? newName : invite.getSenderTeam();
            String targetTeam = invite.getTargetTeam().equalsIgnoreCase(oldName) ? newName : invite.getTargetTeam();
            updatedInvites.put(targetTeam.toLowerCase(), new AllianceInvite(senderTeam, targetTeam, invite.getTimestamp()));
        }
        pendingInvites.clear();
        pendingInvites.putAll(updatedInvites);
    }

    /**
     * Works in two passes. The first lower-cases names and keeps only teams and allies that still
     * resolve and are not the team itself. The second adds each missing reverse link, so stored a:
     * [b] with b: [] becomes a: [b] and b: [a].
     */
    private void pruneStaleAllianceData() {
        Map<String, Set<String>> normalizedAlliances = new HashMap<>();

        for (Map.Entry<String, Set<String>> entry : alliances.entrySet()) {
            String teamName = entry.getKey().toLowerCase();
            if (plugin.getTeamManager().getTeamByName(teamName) == null) {
                continue;
            }

            Set<String> validAllies = normalizedAlliances.computeIfAbsent(teamName, ignored -> new HashSet<>());
            for (String allyName : entry.getValue()) {
                String normalizedAlly = allyName.toLowerCase();
                if (teamName.equals(normalizedAlly) || plugin.getTeamManager().getTeamByName(normalizedAlly) == null) {
                    continue;
                }
                validAllies.add(normalizedAlly);
            }
        }

        // Iterates a copy because computeIfAbsent may add new keys to the map being changed, which
        // would break iteration over the map itself.
        for (Map.Entry<String, Set<String>> entry : new HashMap<>(normalizedAlliances).entrySet()) {
            for (String allyName : entry.getValue()) {
                normalizedAlliances.computeIfAbsent(allyName, ignored -> new HashSet<>()).add(entry.getKey());
            }
        }

        // Empty sets left by removed allies are dropped before the result replaces the live map.
        normalizedAlliances.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        alliances.clear();
        alliances.putAll(normalizedAlliances);
        // Cooldowns of teams that no longer resolve are discarded too.
        lastBreakTimestamps.entrySet().removeIf(entry -> plugin.getTeamManager().getTeamByName(entry.getKey()) == null);
    }
}
