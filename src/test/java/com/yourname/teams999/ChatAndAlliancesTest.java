/*
 * Plays console lines into a fresh server where players use team and ally chat, form and break
 * alliances, hit each other, read placeholders and tab-complete, then checks the colour-stripped
 * or raw output. Each test first replays TEAMS. Config set before a run is written to config.yml
 * and read at that start. A second run on the same folder is a restart that keeps saved teams and
 * alliances.
 */
package com.yourname.teams999;

import static com.yourname.teams999.StandIn.has;
import static com.yourname.teams999.StandIn.hasNot;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 22 to 30: chat, alliances, display prefixes, placeholders, economy costs, tab completion. */
class ChatAndAlliancesTest {
    /** alice leads Red with bob as a member; carol leads Blue; dave is in no team. */
    private static final List<String> TEAMS = List.of("join alice", "join bob", "join carol", "join dave", "alice /team create Red",
            "alice /team invite bob", "bob /team accept", "carol /team create Blue");
    /**
     * JUnit makes a new instance for each test method, so each test gets its own temporary server
     * folder.
     */
    private final StandIn server;

    ChatAndAlliancesTest() throws Exception {
        server = new StandIn();
    }

    @Test
    void teamChat() throws Exception {
        server.config("world-toggles.team-chat-disabled-worlds", List.of("world_nether"));
        // A bare /team chat toggles the sender's mode: alice's first toggle sends 'secret plan' to
        // Red only, and her second makes 'public line' public again; muted bob's line never
        // reaches anyone.
        String out = server.runAfter(TEAMS, "alice /team chat hi", "dave /team chat hi", "alice /team chat", "alice secret plan", "alice /team chat",
            "alice public line", "alice /team mute bob", "bob /team chat", "bob muted line", "move alice world_nether 0 0 0",
            "alice /team chat", "alice /team chat hi");
        has(out, "[alice] [Team] alice: hi\n[bob] [Team] alice: hi\n[dave] You are not in a team. Team chat disabled.",
            "[alice] Only team members can see your messages now.", "[bob] [Team] alice: secret plan",
            "[alice] Now everyone can see your messages.", "[carol] <alice> public line", "[bob] You are muted in team chat.",
            "[alice] Team chat is disabled in this world.\n[alice] Team chat is disabled in this world.");
        // These rule out the team-only line reaching carol or going out as public chat.
        hasNot(out, "[carol] [Team]", "secret plan\n[carol]", "<alice> secret plan", "muted line");
    }

    @Test
    void alliances() throws Exception {
        // Blue may be invited again after declining, and the /team ally forms behave like /ally,
        // with each help naming the prefix that was typed.
        String out = server.runAfter(TEAMS, "alice /ally invite Blue", "carol /ally decline", "alice /ally invite Blue", "carol /ally accept",
            "alice /ally list", "carol /team ally list", "alice /ally break Blue", "carol /ally list", "alice /team ally", "carol /ally help");
        // Member counts differ by side: Blue has only carol, while Red has alice and bob.
        has(out, "[alice] Alliance invitation sent to team 'Blue'.", "[carol] Your team has been invited to form an alliance with team 'Red'.",
            "[carol] You have declined the alliance invitation.", "[alice] Team 'Blue' has declined your alliance invitation.",
            "[carol] You have formed an alliance with team 'Red'!", "[alice] Team 'Blue' has accepted your alliance invitation!",
            "[alice] === Your Team's Alliances (1) ===\n[alice] Blue - Members: 1 | Leader: carol", "[carol] Red - Members: 2 | Leader: alice",
            "[alice] You have broken your alliance with team 'Blue'.", "[carol] Team 'Red' has broken their alliance with you.",
            "[carol] Your team has no active alliances.", "[alice] /team ally invite <team> - Invite a team to ally",
            "[carol] /ally decline - Decline alliance invitation");
    }

    @Test
    void allianceRefusals() throws Exception {
        server.config("alliances.max-alliances", 1).config("alliances.break-cooldown-minutes", 5);
        // Trace: alice's invite to Blue is pending, so erin's invite to Blue is refused. alice
        // accepts erin's invite, which fills Red's single slot, so carol's accept later fails on
        // the limit, and the invite is gone by her last try. Breaking Green starts the 5-minute
        // cooldown, shown as 300s, which refuses the second break before any alliance check.
        String out = server.runAfter(TEAMS, "alice /ally invite Red", "alice /ally invite Nope", "bob /ally invite Blue", "dave /ally invite Blue",
            "join erin", "erin /team create Green", "alice /ally invite Blue", "erin /ally invite Blue", "erin /ally invite Red",
            "alice /ally accept", "alice /ally invite Green", "alice /ally break Blue", "carol /ally accept", "alice /ally break Green",
            "alice /ally break Green", "bob /ally accept", "carol /ally accept");
        // bob is refused on permission although Red has no invite pending, so the role check comes
        // first.
        has(out, "[alice] You cannot ally with your own team.", "[alice] Team 'Nope' not found.",
            "[bob] You don't have permission to invite allies.", "[dave] You are not in a team.",
            "[erin] This team already has a pending alliance invitation.", "[alice] You are already allied with this team.",
            "[alice] You are not allied with this team.", "[carol] The other team has reached the maximum number of alliances (1).",
            "[alice] You have broken your alliance with team 'Green'.", "[alice] You must wait 300s before breaking another alliance.",
            "[bob] You don't have permission to accept alliance invitations.", "[carol] Your team has no pending alliance invitations.");
    }

    @Test
    void disbandedTeamLeavesItsAlliances() throws Exception {
        // carol's new Blue has the old name but still no alliances, so disbanding cleared the pair
        // on both sides.
        String out = server.runAfter(TEAMS, "alice /ally invite Blue", "carol /ally accept", "carol /team disband", "alice /ally list",
            "carol /team create Blue", "carol /ally list");
        has(out, "[alice] Your team has no active alliances.", "[carol] Your team has no active alliances.");
    }

    @Test
    void alliancePvp() throws Exception {
        server.config("world-toggles.pvp-protection-disabled-worlds", List.of("world_nether"));
        // The attacker is named first. Allied melee and arrows are cancelled, with the message
        // going to whoever struck or shot; dave can be hit; protection lapses in the nether.
        String out = server.runAfter(TEAMS, "alice /ally invite Blue", "carol /ally accept", "hit bob carol", "hit carol alice arrow", "hit alice dave",
            "move carol world_nether 0 0 0", "hit bob carol");
        has(out, "[bob] You cannot harm your allies!\n* hit cancelled\n[carol] You cannot harm your allies!\n* hit cancelled\n* hit landed",
            "* carol teleported to world_nether 0.0 0.0 0.0\n* hit landed");
        // Read at the next start; bob and carol are still allies after the restart, yet the hit
        // lands.
        server.config("alliances.friendly-fire", true);
        has(server.run("join bob", "join carol", "hit bob carol"), "* hit landed");
    }

    @Test
    void allyChat() throws Exception {
        // Green shows that ally chat reaches only Red and Blue; plain member bob may still send
        // it.
        String out = server.runAfter(TEAMS, "alice /ally invite Blue", "carol /ally accept", "join erin", "erin /team create Green",
            "bob /ally chat hi all", "carol /team ally chat", "carol allied line", "carol /ally chat", "dave /ally chat x");
        has(out, "[alice] [Ally] Red bob: hi all", "[carol] [Ally] Red bob: hi all", "[carol] Only allied members can see your messages now.",
            "[bob] [Ally] Blue carol: allied line", "[carol] Now everyone can see your messages.",
            "[dave] You are not in a team. Ally chat disabled.");
        hasNot(out, "[erin] [Ally]", "[dave] [Ally]", "<carol> allied line");
    }

    @Test
    void publicChatPrefix() throws Exception {
        server.config("chat.format-public-chat", true);
        // dave has no team and so gets no prefix; the percent sign must pass through formatting
        // unchanged.
        has(server.runAfter(TEAMS, "alice 100% sure", "dave plain"), "[carol] [Red] <alice> 100% sure", "[alice] <dave> plain");
        // raw keeps the colour codes that run strips from its return value.
        has(server.raw, "\u00A79[Red]\u00A7r \u00A7f<alice> 100% sure");
    }

    @Test
    void displayPrefixes() throws Exception {
        server.config("display.apply-team-prefixes", true);
        // The $1000 payment covers the rename cost; bob's quit resets all three of his names.
        String out = server.runAfter(TEAMS, "wait 5", "carol /team color red", "dave hi", "pay alice 1000", "alice /team rename Crimson", "wait 200", "quit bob");
        has(out, "* alice list name: Red alice\n* alice display name: Red alice\n* alice custom name: Red alice\n* alice custom name shown",
            "* bob display name: Red bob", "* dave display name: dave", "[alice] <dave> hi", "* carol display name: Blue carol",
            "* bob display name: Crimson bob", "* bob list name: reset\n* bob display name: reset\n* bob custom name: reset");
        has(server.raw, "* carol display name: \u00A7cBlue\u00A7r carol");
        server.config("display.apply-team-prefixes", false);
        // With prefixes off, nothing sets or resets a name, even across a restart, a wait and a
        // quit.
        hasNot(server.run("join alice", "wait 300", "quit alice"), "name:");
    }

    @Test
    void placeholders() throws Exception {
        // Twenty known keys, an unknown teams999 key and a foreign key, joined by bars so the
        // answer lines up field by field.
        String keys = "%teams999_team%|%teams999_team_prefix%|%teams999_team_name%|%teams999_team_colored_name%|%teams999_team_color%|"
            + "%teams999_team_level%|%teams999_team_members%|%teams999_team_online_members%|%teams999_team_online%|"
            + "%teams999_team_max_members%|%teams999_team_role%|%teams999_team_role_display%|%teams999_team_homes%|"
            + "%teams999_team_max_homes%|%teams999_team_warps%|%teams999_team_alliances%|%teams999_team_max_alliances%|"
            + "%teams999_team_motd%|%teams999_team_owner%|%teams999_team_trusted%|%teams999_nope%|%other_key%";
        String out = server.runAfter(TEAMS, "alice /team sethome h", "alice /team setwarp w", "alice /ally invite Blue", "carol /ally accept",
            "quit bob", "papi bob " + keys, "papi dave " + keys);
        // bob quit first, so his row counts 1 online of 2 members, with colour BLUE, 1 home of 3,
        // 1 warp and 1 alliance of 3. dave's row is blanks, None, NONE and zeros with the same
        // limits. Unknown keys come back as typed.
        has(out, "Successfully registered expansion: teams999 [1.0] by yourname", "[OK] PlaceholderAPI expansion",
            "* [Red]|[Red]|Red|Red|BLUE|1|2|1|1|10|member|Member|1|3|1|1|3||alice|false|%teams999_nope%|%other_key%",
            "* ||None||NONE|0|0|0|0|10|none|None|0|3|0|0|3|||false|%teams999_nope%|%other_key%");
        server.placeholderApi = false;
        has(server.run("papi bob %teams999_team_name%"), "PlaceholderAPI is optional and not installed", "* PlaceholderAPI is not loaded");
    }

    @Test
    void economyCosts() throws Exception {
        server.config("team.invite-cost", 50.0);
        // alice starts with no money, so her first invite is refused; after 60 is paid in, the
        // second invite costs 50 of it.
        String out = server.runAfter(TEAMS, "alice /team invite dave", "pay alice 60", "alice /team invite dave");
        has(out, "provider=Stand-in economy, configured-invite-cost=50.0", "[alice] You need $50.00 to send a team invite.",
            "* alice has $60.00", "[alice] You paid $50.00 to send this invite.", "[dave] You have been invited to join team 'Red' by alice.");
        // This restart lacks Vault, so both the invite and the $1000 rename go through with no
        // payment line.
        server.vault = false;
        out = server.run("join alice", "join erin", "alice /team invite erin", "alice /team rename Crimson");
        has(out, "Vault economy missing; configured costs are ignored.", "[alice] Invitation sent to erin.",
            "[alice] Your team has been renamed to 'Crimson'!");
        hasNot(out, "You paid");
    }

    @Test
    void tabCompletion() throws Exception {
        // invite offers dave, the only online player in no team; kick offers bob but not alice
        // herself; carol, alone in Blue, gets an empty list.
        String out = server.runAfter(TEAMS, "alice /team sethome base", "alice /team setwarp spot", "tab alice /team pro", "tab alice /team invite ",
            "tab alice /team kick ", "tab alice /team home ", "tab alice /team delwarp ", "tab alice /team color dark_",
            "tab alice /ally invite ", "alice /ally invite Blue", "carol /ally accept", "tab alice /ally break ",
            "tab alice /team ally ch", "tab carol /team kick ");
        has(out, "* tab: promote\n* tab: dave\n* tab: bob\n* tab: base\n* tab: spot\n"
            + "* tab: dark_aqua, dark_blue, dark_gray, dark_green, dark_purple, dark_red\n* tab: Blue\n",
            "* tab: Blue\n* tab: chat\n* tab: \n");
    }
}
