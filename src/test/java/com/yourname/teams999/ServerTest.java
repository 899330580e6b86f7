/*
 * Starts and stops a server through console lines, then checks its files, its logs and the state
 * read back on the next start. Each test makes its own StandIn. A second run on the same folder is
 * a restart, and data.yml may be edited in between to feed that start.
 */
package com.yourname.teams999;

import static com.yourname.teams999.StandIn.has;
import static com.yourname.teams999.StandIn.hasNot;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 3: start, stop and start again, /team reload. */
class ServerTest {

    @Test
    void enablesWithoutErrorDiagnostics() throws Exception {
        StandIn server = new StandIn();
        // With no steps, the server starts and stops at once; this must create all three data
        // files and log no error or warning.
        String out = server.run();
        for (String file : new String[] {"config.yml", "data.yml", "teamvaults.yml"}) {
            assertTrue(new File(server.root, "plugins/Teams999/" + file).isFile(), file);
        }
        has(out, "Verified external permission mapping: 36/36", "[OK] Team command router", "[OK] Alliance command router",
            "PlaceholderAPI support enabled.", "Teams999 plugin has been enabled!", "Teams999 plugin has been disabled!");
        hasNot(out, "[ERROR]", "[SEVERE]", "[WARNING]");
    }

    @Test
    void everythingIsThereAfterRestart() throws Exception {
        StandIn server = new StandIn();
        // Builds every kind of saved state, including a paid rename, a co-leader, a mute, trust,
        // colour, PvP and echest contents.
        server.run("join alice", "join bob", "join carol", "alice /team create Red", "alice /team invite bob", "bob /team accept",
            "alice /team promote bob", "carol /team create Blue", "alice /ally invite Blue", "carol /ally accept",
            "move alice world 10 70 20", "alice /team sethome base", "alice /team setwarp spot", "alice /team mute bob",
            "alice /team trust bob", "alice /team color gold", "alice /team pvp", "pay alice 1000", "alice /team rename Crimson",
            "give alice DIAMOND 3", "alice /team echest", "click alice bottom 0 shift");
        String out = server.run("join alice", "join bob", "alice /team info", "alice /ally list", "alice /team echest",
            "bob /team home base", "bob /team warp spot", "papi bob %teams999_team_trusted% %teams999_team_color%",
            "bob /team chat hi", "alice /team rename Scarlet");
        // The vault loads under the lowercased name crimson, and the rename cooldown survives the
        // restart, so the rename to Scarlet is refused with 59 minutes left.
        has(out, "loaded-teams=2", "loaded-alliances=1", "Loaded vault for team: crimson with 54 saved slots",
            "opened \"Team Info: Crimson\"", "Team PvP: Enabled | Homes: 1/3 | Available homes: base | Warps: 1",
            "\"bob (Co-Leader)\"", "[alice] Blue - Members: 1 | Leader: carol", "slot 0: DIAMOND x3",
            "* bob teleported to world 10.0 70.0 20.0\n[bob] Teleported to team home 'base'!", "[bob] Teleported to team warp 'spot'!",
            "* true GOLD", "[bob] You are muted in team chat.", "[alice] You must wait 59 minutes");
    }

    @Test
    void customRolesOutliveSaves() throws Exception {
        StandIn server = new StandIn();
        server.run("join alice", "join bob", "alice /team create Red", "alice /team invite bob", "bob /team accept");
        File data = new File(server.root, "plugins/Teams999/data.yml");
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data);
        // A role with an unknown colour and an unknown permission, given to every plain member,
        // which here is bob.
        saved.set("teams.Red.customRoles.scout.display-name", "Scout");
        saved.set("teams.Red.customRoles.scout.priority", 40);
        saved.set("teams.Red.customRoles.scout.color", "sky");
        saved.set("teams.Red.customRoles.scout.permissions", List.of("team.info.view", "team.no.such"));
        for (String member : saved.getConfigurationSection("teams.Red.memberRoles").getKeys(false)) {
            if (saved.getString("teams.Red.memberRoles." + member).equals("member")) {
                saved.set("teams.Red.memberRoles." + member, "scout");
            }
        }
        saved.save(data);
        // A command and the save at stop must cope with the odd role, and the next start still
        // shows bob as Scout.
        hasNot(server.run("join alice", "alice /team pvp"), "internal error");
        has(server.run("join alice", "join bob", "alice /team online"), "[alice] bob (Scout)");
    }

    @Test
    void reloadSavesAndRereads() throws Exception {
        StandIn server = new StandIn();
        // The mid-run edit lowers max-homes to 1, but b is still set under the old limit until the
        // reload. After it, c is refused while both existing homes stay, shown as 2/1.
        String out = server.run("join alice", "join bob", "alice /team create Red", "alice /team reload", "op alice",
            "alice /team sethome a", server.edit("team.max-homes", 1), "alice /team sethome b", "alice /team reload",
            "alice /team sethome c", "alice /team info");
        has(out, "[alice] You don't have permission to reload the plugin.", "[alice] Teams999 config reloaded and data saved.",
            "[Diagnostics] === Reload Feature Check ===", "base-max-homes=1", "[alice] Team home 'b' set!",
            "[alice] Your team has reached the maximum number of homes (1).", "Homes: 2/1");
    }
}
