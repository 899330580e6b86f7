/*
 * Plays the team commands as players at the console and checks the reply each player gets. It
 * covers creation, invites, leaving, kicks, ranks, transfer, mute, trust, disbanding, the info
 * view, levels, colours and rename. Most tests replay RED first; inviteRefusals also restarts on
 * the same folder to try later config.
 */
package com.yourname.teams999;

import static com.yourname.teams999.StandIn.has;
import static com.yourname.teams999.StandIn.hasNot;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 4 to 17: the team commands, typed as players at the stand-in server's console. */
class TeamCommandsTest {
    /** alice leads Red with bob as a member; carol is online in no team. */
    private static final List<String> RED = List.of("join alice", "join bob", "join carol", "alice /team create Red",
            "alice /team invite bob", "bob /team accept");
    private final StandIn server;

    TeamCommandsTest() throws Exception {
        server = new StandIn();
    }

    @Test
    void helpAndRemovedCommands() throws Exception {
        // Three removed subcommands each get a fixed notice; after op, alice's help gains the
        // reload line.
        String out = server.run("join alice", "alice /team", "alice /team foo", "alice /team motd", "alice /team role",
            "alice /team showrole", "op alice", "alice /team");
        has(out, "[alice] === Teams999 Commands ===", "[alice] /team create <name> - Create a new team",
            "[alice] Team MOTD has been removed.", "[alice] Custom team roles have been removed.", "[alice] Role display has been removed.");
        // Only the operator's third help page offers reload.
        has(out.substring(out.indexOf("Role display")), "/team reload - Reload config and save data");
        hasNot(out.substring(0, out.indexOf("Role display")), "/team reload");
    }

    @Test
    void createChecksNameAndMembership() throws Exception {
        // 'ab' is one character short and 'a-b' has a hyphen, so both fail the rule of 3 to 16
        // letters, digits or underscores; carol's 'red' clashes with Red regardless of case.
        String out = server.run("join alice", "join carol", "alice /team create", "alice /team create ab", "alice /team create a-b",
            "alice /team create Red", "carol /team create red", "alice /team create Blue");
        has(out, "[alice] Usage: /team create <name>", "[alice] Team 'Red' created successfully! You are now the leader.",
            "[carol] Team name 'red' is already in use.", "[alice] You are already in a team.");
        // Removing the first 'does not match' still leaves one, so the format refusal must appear
        // at least twice, once for each bad name.
        has(out.replaceFirst("does not match", ""), "[alice] Team name does not match the required format: ^[a-zA-Z0-9_]{3,16}$");
    }

    @Test
    void inviteAndAccept() throws Exception {
        // Each join is told to the joiner and to existing members, so bob hears of carol.
        String out = server.runAfter(RED, "alice /team invite carol", "carol /team accept");
        has(out, "[alice] Invitation sent to bob.", "[bob] You have been invited to join team 'Red' by alice.",
            "[bob] You have joined team 'Red' as Member!", "[alice] bob has joined the team as Member!",
            "[carol] You have joined team 'Red' as Member!", "[bob] carol has joined the team as Member!");
    }

    @Test
    void inviteRefusals() throws Exception {
        server.config("team.max-size", 2);
        // Trace with a limit of 2: both invites go out while Red has one member, and bob's accept
        // fills the team. carol's accept is then refused and her invite dropped, so her retry
        // finds none, and a new invite to her is refused outright. Member bob cannot invite at
        // all.
        String out = server.run("join alice", "join bob", "join carol", "alice /team create Red", "alice /team invite dave",
            "alice /team invite bob", "alice /team invite bob", "alice /team invite carol", "bob /team accept",
            "carol /team accept", "carol /team accept", "alice /team invite carol", "bob /team invite carol");
        has(out, "[alice] Player 'dave' not found or is offline.", "[alice] bob already has a pending invitation.",
            "[carol] The team has reached the maximum size of 2. You cannot join.",
            "[carol] You don't have any pending team invitations.", "[alice] Your team has reached the maximum size of 2.",
            "[bob] You don't have permission to invite players.");
        server.config("team.max-size", 10).config("roles.starting-role", "coleader");
        // After the restart the new limit and starting role apply, so carol joins as Co-Leader,
        // while bob, already in Red, cannot be invited.
        has(server.run("join alice", "join bob", "join carol", "alice /team invite carol", "alice /team invite bob",
            "carol /team accept"),
            "[alice] bob is already in a team.", "[carol] You have joined team 'Red' as Co-Leader!");
    }

    @Test
    void expiredInvites() throws Exception {
        // An expiry of -1 makes every invite expired from the moment it is sent.
        server.config("team.invite-expiry", -1);
        // bob's accept reports his invite expired, and he gets no separate notice; carol waits
        // first and receives the expiry notice, and her accept then finds nothing.
        String out = server.run("join alice", "join bob", "join carol", "alice /team create Red", "alice /team invite bob",
            "bob /team accept", "alice /team invite carol", "wait 6000", "carol /team accept");
        has(out, "[bob] This invitation has expired.", "[carol] Your team invitation has expired.",
            "[carol] You don't have any pending team invitations.");
        hasNot(out, "[bob] Your team invitation has expired.");
    }

    @Test
    void leave() throws Exception {
        String out = server.runAfter(RED, "bob /team leave", "alice /team leave", "bob /team leave");
        has(out, "[bob] You have left team 'Red'.", "[alice] bob has left the team.",
            "[alice] You cannot leave the team as the leader. Use /team transfer <player> or /team disband instead.",
            "[bob] You are not in a team.");
    }

    @Test
    void kickFollowsRanks() throws Exception {
        // Once bob and carol are both Co-Leaders, bob can kick neither carol at his own rank nor
        // alice above him; alice's second kick finds bob already gone.
        String out = server.runAfter(RED, "bob /team kick alice", "alice /team invite carol", "carol /team accept", "alice /team promote bob",
            "alice /team promote carol", "bob /team kick carol", "bob /team kick alice", "alice /team kick bob",
            "alice /team kick bob");
        has(out, "[bob] You don't have permission to kick players.", "[bob] You cannot kick this player.",
            "[alice] Kicked bob from the team.", "[bob] You have been kicked from team 'Red'.",
            "[carol] bob has been kicked from the team by alice.", "[alice] Player 'bob' is not in your team.");
        hasNot(out, "Kicked carol", "Kicked alice");
    }

    @Test
    void promoteAndDemote() throws Exception {
        // Co-Leader is the highest rank a promotion reaches and Member the lowest a demotion
        // reaches. A Co-Leader cannot promote or demote another Co-Leader. dave never joined, so
        // he is not found.
        String out = server.runAfter(RED, "alice /team invite carol", "carol /team accept", "alice /team promote bob", "alice /team promote bob",
            "alice /team promote carol", "bob /team promote carol", "bob /team demote carol", "alice /team demote bob",
            "alice /team demote bob", "alice /team promote dave");
        has(out, "[alice] Promoted bob to Co-Leader.", "[bob] You have been promoted to Co-Leader in team 'Red'!",
            "[carol] bob has been promoted to Co-Leader.", "[alice] This player cannot be promoted further.",
            "[bob] You cannot promote this player.", "[bob] You cannot demote this player.", "[alice] Demoted bob to Member.",
            "[bob] You have been demoted to Member in team 'Red'.", "[alice] This player cannot be demoted further.",
            "[alice] Player 'dave' not found or is offline.");
    }

    @Test
    void transfer() throws Exception {
        // After handing over, alice is a Co-Leader and can no longer transfer; carol is online but
        // outside Red.
        String out = server.runAfter(RED, "alice /team transfer carol", "alice /team transfer alice", "alice /team transfer bob",
            "bob /team online", "alice /team transfer bob");
        has(out, "[alice] Player 'carol' is not in your team.", "[alice] You are already the leader.",
            "[alice] You have transferred leadership to bob. You are now a Co-Leader.",
            "[bob] You are now the Leader of team 'Red'!", "[bob] alice (Co-Leader)", "[bob] bob (Leader)",
            "[alice] You don't have permission to transfer leadership.");
    }

    @Test
    void muteAndTrustToggle() throws Exception {
        // Mute and trust each flip on every use; bob's muted 'hi' reaches nobody, while 'again',
        // sent after the unmute, does.
        String out = server.runAfter(RED, "alice /team mute bob", "bob /team chat hi", "alice /team mute bob", "bob /team chat again",
            "alice /team trust bob", "papi bob %teams999_team_trusted%", "alice /team trust bob", "alice /team trust alice",
            "bob /team mute alice");
        has(out, "[alice] Muted bob in team chat.", "[bob] You have been muted in team chat.", "[bob] You are muted in team chat.",
            "[alice] Unmuted bob in team chat.", "[alice] [Team] bob: again", "[alice] Granted trust to bob.", "* true",
            "[alice] Removed trust from bob.", "[bob] Your trust privileges have been removed by alice.",
            "[alice] You cannot trust yourself.", "[bob] You don't have permission to mute players.");
        hasNot(out, "[Team] bob: hi");
    }

    @Test
    void disband() throws Exception {
        // Co-Leader bob cannot disband. After alice does, both members are told, bob has no team,
        // and the name Red is free again.
        String out = server.runAfter(RED, "alice /team promote bob", "bob /team disband", "alice /team disband", "bob /team info",
            "carol /team create Red");
        has(out, "[bob] You don't have permission to disband the team.", "[alice] Your team 'Red' has been disbanded.",
            "[bob] Your team 'Red' has been disbanded.", "[alice] Team 'Red' has been disbanded.", "[bob] You are not in a team.",
            "[carol] Team 'Red' created successfully!");
    }

    @Test
    void infoIsAReadOnlyView() throws Exception {
        // The info chest shows a lore book in slot 4 and a head for each member; every click is
        // cancelled and nothing moves.
        String out = server.runAfter(RED, "alice /team info", "click alice top 4", "click alice top 9", "carol /team info");
        has(out, "* alice opened \"Team Info: Red\" (54 slots)",
            "slot 4: BOOK x1 \"Red\" lore: Leader: alice | Team Level: 1 | Total Members: 2 | Team PvP: Disabled | Homes: 0/3 | Warps: 0",
            "\"alice (Leader)\" head of alice", "\"bob (Member)\" head of bob", "* click cancelled", "[carol] You are not in a team.");
        hasNot(out, "* moved");
    }

    @Test
    void levelOnlineAndList() throws Exception {
        server.config("team-levels.member-thresholds", Map.of(2, 2, 3, 4));
        // Red's 2 members out of the 4 needed for level 3 give 50.0%. Offline bob is left out of
        // the online list but kept in the team list, where Blue's row comes before Red's.
        String out = server.runAfter(RED, "carol /team create Blue", "alice /team level", "quit bob", "alice /team online", "alice /team list");
        has(out, "[alice] Level: 2", "[alice] Members: 2", "[alice] Next Level: 3 (4 members)", "[alice] Progress: 2/4 (50.0%)",
            "[alice] === Online Team Members ===\n[alice] alice (Leader)\n[alice] === Team Members (2 teams) ===",
            "[alice] Blue - carol\n[alice] Red - alice\n[alice] Red - bob");
    }

    @Test
    void colors() throws Exception {
        // Member bob is told of the new colour but may not change it himself; pink is not among
        // the colours offered.
        String out = server.runAfter(RED, "alice /team color red", "alice /team color pink", "bob /team color gold", "alice /team colors",
            "papi alice %teams999_team_color%");
        has(out, "[alice] Team color changed to: RED", "[bob] Team color changed to: RED", "[alice] Invalid color. Available colors:",
            "[bob] You don't have permission to change the team color.",
            "[alice] Available team colors: red, blue, green, yellow, gold, aqua, light_purple, white, dark_red", "* RED");
    }

    @Test
    void renameMovesAlliancesAndHasACooldown() throws Exception {
        // Rename costs $1000, so alice, with nothing, is refused. After 1500 is paid in, bob lacks
        // permission, 'blue' clashes with Blue regardless of case, and 'a-b' fails the format, all
        // before the one payment. carol's list then shows Crimson, so the alliance followed the
        // new name, and a second rename meets the cooldown.
        String out = server.runAfter(RED, "carol /team create Blue", "alice /ally invite Blue", "carol /ally accept", "alice /team rename Crimson",
            "pay alice 1500", "bob /team rename Crimson", "alice /team rename blue", "alice /team rename a-b",
            "alice /team rename Crimson", "carol /ally list", "alice /team rename Scarlet", "alice /team list");
        has(out, "[alice] You need $1000.00 to rename your team.", "[bob] You don't have permission to rename the team.",
            "[alice] Team name 'blue' is already in use.", "[alice] New team name does not match the required format",
            "[alice] You paid $1000.00 to rename your team.", "[alice] Your team has been renamed to 'Crimson'!",
            "[bob] Your team has been renamed to 'Crimson'.", "[carol] Crimson - Members: 2 | Leader: alice",
            "[alice] You must wait 59 minutes and 59 seconds before renaming your team again.", "[alice] Crimson - bob");
    }
}
