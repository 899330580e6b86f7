/*
 * Plays console lines that set, use and delete team homes and warps, move items through the shared
 * team echest, and land or block hits between teammates, then checks the output. Each test replays
 * RED first. Config set before a run is read at its start, while edit steps change config.yml
 * mid-run and take effect only after an op's /team reload.
 */
package com.yourname.teams999;

import static com.yourname.teams999.StandIn.has;
import static com.yourname.teams999.StandIn.hasNot;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 18 to 21: homes, warps, the team echest and team PvP. */
class PlacesTest {
    /** alice leads Red with bob as a member. */
    private static final List<String> RED = List.of("join alice", "join bob", "alice /team create Red", "alice /team invite bob",
            "bob /team accept");
    private final StandIn server;

    PlacesTest() throws Exception {
        server = new StandIn();
    }

    @Test
    void homes() throws Exception {
        // Members may teleport home but may not set or delete homes; a bare /team home lists the
        // names, and a home keeps the exact spot where it was set.
        String out = server.runAfter(RED, "move alice world 10 70 20", "alice /team sethome base", "move alice world 30 70 40",
            "alice /team sethome mine", "bob /team home", "bob /team home base", "bob /team delhome mine", "alice /team delhome mine",
            "bob /team home mine", "bob /team sethome bob");
        has(out, "[alice] Team home 'base' set!", "[bob] Available homes: ", "* bob teleported to world 10.0 70.0 20.0",
            "[bob] Teleported to team home 'base'!", "[bob] You don't have permission to delete team homes.",
            "[alice] Team home 'mine' deleted!", "[bob] Home 'mine' not found.", "[bob] You don't have permission to set team homes.");
    }

    @Test
    void homeLimitsCooldownAndWorlds() throws Exception {
        // One home at level 1, two at level 2 (reached at three members), and a 60-second teleport
        // cooldown.
        server.config("team.max-homes", 1).config("limits.homes.by-level", Map.of(2, 2))
            .config("team-levels.member-thresholds", Map.of(2, 3)).config("team.home-teleport-cooldown-seconds", 60);
        // Trace: setting 'A' while 'a' exists succeeds at the limit of one, so names match
        // regardless of case and the existing home is overwritten. carol joining raises Red to
        // level 2, which allows b but not c. The cooldown is kept per player, so alice teleports
        // just after bob is refused. Her second 'b' moves that home to the end before the world is
        // disabled, which is why carol later cannot use it.
        String out = server.runAfter(RED, "alice /team sethome a", "alice /team sethome b", "alice /team sethome A", "join carol",
            "alice /team invite carol", "carol /team accept", "alice /team sethome b", "alice /team sethome c",
            "bob /team home a", "bob /team home a", "alice /team home b", "move alice world_the_end 0 0 0", "alice /team sethome b",
            server.edit("world-toggles.homes-disabled-worlds", List.of("world_the_end")), "op alice", "alice /team reload",
            "alice /team sethome c", "alice /team home a", "alice /team delhome a", "carol /team home b");
        has(out, "[alice] Your team has reached the maximum number of homes (1).", "[alice] Team home 'A' set!",
            "[alice] Team home 'b' set!", "[alice] Your team has reached the maximum number of homes (2).",
            "[bob] Teleported to team home 'a'!", "[bob] You must wait 60s before teleporting to a team home again.",
            "[alice] Teleported to team home 'b'!", "[alice] Team homes are disabled in this world.",
            "[alice] Team home teleport is disabled in this world.", "[carol] That home is in a world where team homes are disabled.");
    }

    @Test
    void warps() throws Exception {
        server.config("team.home-teleport-cooldown-seconds", 60);
        // Warps have their own cooldown: bob is refused a second warp yet teleports home right
        // after. The homes-disabled-worlds key also blocks warps, both for deleting one while
        // standing in the nether and for warping to one stored there.
        String out = server.runAfter(RED, "bob /team warplist", "move alice world 5 6 7", "alice /team setwarp spot", "bob /team setwarp mine",
            "bob /team warplist", "bob /team home spot", "bob /team warp spot", "bob /team warp spot", "alice /team sethome h",
            "bob /team home h", "bob /team delwarp spot", "move alice world_nether 0 0 0", "alice /team setwarp nether",
            server.edit("world-toggles.homes-disabled-worlds", List.of("world_nether")), "op alice", "alice /team reload",
            "alice /team delwarp nether", "move alice world 0 0 0", "alice /team warp nether", "alice /team delwarp spot");
        has(out, "[bob] Your team has no warps set.", "[alice] Team warp 'spot' set!",
            "[bob] You don't have permission to set team warps.", "[bob] Available warps: spot", "[bob] Your team has no homes set.",
            "* bob teleported to world 5.0 6.0 7.0\n[bob] Teleported to team warp 'spot'!",
            "[bob] You must wait 60s before teleporting to a team warp again.", "[bob] Teleported to team home 'h'!",
            "[bob] You don't have permission to delete team warps.", "[alice] Team warp 'nether' set!",
            "[alice] Team warps are disabled in this world.", "[alice] That warp is in a world where team warps are disabled.",
            "[alice] Team warp 'spot' deleted!");
    }

    @Test
    void echestIsSharedAndSaved() throws Exception {
        // Member bob may deposit but not withdraw; alice's right-click on 5 diamonds takes 3 and
        // leaves 2, which must still be there after the restart and reload below.
        String out = server.runAfter(RED, "give bob DIAMOND 5", "give bob STONE 7", "bob /team echest", "click bob bottom 0 shift",
            "click bob bottom 1 shift", "give bob BREAD 2", "click bob bottom 0", "click bob top 0", "alice /team echest",
            "click alice top 0 right", "close alice");
        has(out, "* bob opened \"Team EChest: Red\" (54 slots)", "* moved DIAMOND x5 to top slot 0",
            "* moved BREAD x2 to top slot 2", "[bob] You don't have permission to withdraw from the team echest.\n* click cancelled",
            "*   slot 0: DIAMOND x5\n*   slot 1: STONE x7", "* moved DIAMOND x3 to bottom slot 0", "Saved vault for team: Red");
        out = server.run("join alice", "alice /team echest", "op alice", "alice /team reload", "alice /team echest");
        // Only output after the reload message is checked, so the listing tested is the one opened
        // after the reload.
        has(out.substring(out.indexOf("reloaded")), "*   slot 0: DIAMOND x2\n*   slot 1: STONE x7");
    }

    @Test
    void echestAutosaveAndStopSave() throws Exception {
        // alice never closes the echest; the autosave after the wait and the save at stop leave
        // the bread for the next start.
        server.runAfter(RED, "give alice BREAD 4", "alice /team echest", "click alice bottom 0 shift", "wait 6000");
        has(server.raw, "Auto-saved all shared team echests.");
        has(server.run("join alice", "alice /team echest"), "*   slot 0: BREAD x4");
    }

    @Test
    void echestRightsLimitsAndWorlds() throws Exception {
        // Co-leaders may take 3 items a day, doubled at level 1 to 6; members may only open the
        // echest; a base size of 30 opens as 27 slots.
        server.config("roles.defaults.coleader.daily-withdraw-limit", 3).config("vault.base-size", 30)
            .config("limits.daily-withdrawals.team-level-multiplier", Map.of(1, 2.0))
            .config("world-toggles.vault-disabled-worlds", List.of("world_the_end"))
            .config("roles.defaults.member.permissions", List.of("team.vault.open"));
        // bob's first deposit is refused, so his stone stays in bottom slot 0, and his right-click
        // on 9 diamonds puts 5 into slot 1. Taking the other 4 would exceed the 6 allowed, so 1.00
        // remains. As op he then takes the 4.
        String out = server.runAfter(RED, "give bob STONE 1", "bob /team echest", "click bob bottom 0", "alice /team promote bob",
            "give alice DIAMOND 9", "alice /team echest", "click alice bottom 0 shift", "bob /team echest", "click bob top 0 right",
            "click bob top 0", "close bob", "op bob", "bob /team echest", "click bob top 0", "join carol", "carol /team echest",
            "move alice world_the_end 0 0 0", "alice /team echest");
        has(out, "[bob] You don't have permission to deposit to the team echest.\n* click cancelled",
            "opened \"Team EChest: Red\" (27 slots)", "* moved DIAMOND x5 to bottom slot 1",
            "[bob] Daily team echest withdrawal limit reached. Remaining: 1.00\n* click cancelled",
            "* moved DIAMOND x4 to bottom slot 2", "[carol] You are not in a team.", "[alice] Team echests are disabled in this world.");
    }

    @Test
    void echestKeepsItsSizeWhileOpen() throws Exception {
        server.config("vault.base-size", 27).config("limits.vault-size.by-level", Map.of(2, 54))
            .config("team-levels.member-thresholds", Map.of(2, 3));
        // bob opens the chest after carol's join raised the level, while alice still has it open,
        // yet he sees 27 slots with the diamonds; once both close, alice's reopen has 54 slots and
        // no diamonds.
        String out = server.runAfter(RED, "give alice DIAMOND 5", "alice /team echest", "click alice bottom 0 shift", "join carol",
            "alice /team invite carol", "carol /team accept", "bob /team echest", "click alice top 0", "close bob", "close alice",
            "alice /team echest");
        has(out, "* bob opened \"Team EChest: Red\" (27 slots)\n*   slot 0: DIAMOND x5", "* moved DIAMOND x5 to bottom slot 0");
        String reopened = out.substring(out.lastIndexOf("* alice opened"));
        has(reopened, "(54 slots)");
        hasNot(reopened, "DIAMOND");
    }

    @Test
    void teamPvp() throws Exception {
        server.config("world-toggles.pvp-protection-disabled-worlds", List.of("world_nether"));
        // Hits by alice, her arrow and bob's wolf are refused, with the message going to the
        // player behind them. /team pvp takes no argument, and plain member bob may not use it.
        // The nether ignores the setting. After the toggle, bob is told, and the wolf bite lands.
        String out = server.runAfter(RED, "join carol", "hit alice bob", "hit alice bob arrow", "hit bob alice wolf", "hit alice carol",
            "carol /team create Blue", "hit carol alice", "bob /team pvp", "alice /team pvp on", "move bob world_nether 0 0 0",
            "hit alice bob", "move bob world 0 0 0", "alice /team pvp", "hit alice bob wolf");
        has(out, "[alice] Team PvP is disabled for your team.\n* hit cancelled\n[alice] Team PvP is disabled for your team.\n* hit cancelled",
            "[bob] Team PvP is disabled for your team.\n* hit cancelled\n* hit landed for 2.0 damage\n",
            "[carol] Team 'Blue' created successfully! You are now the leader.\n* hit landed",
            "[bob] You don't have permission to change team PvP.", "[alice] Usage: /team pvp",
            "* bob teleported to world_nether 0.0 0.0 0.0\n* hit landed", "[bob] alice has enabled team PvP.\n* hit landed");
        // Each cancelled hit sends one refusal line, never two in a row to alice.
        hasNot(out, "disabled for your team.\n[alice] Team PvP");
    }
}
