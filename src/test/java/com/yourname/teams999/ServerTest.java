package com.yourname.teams999;

import static com.yourname.teams999.StandIn.has;
import static com.yourname.teams999.StandIn.hasNot;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 3: start, stop and start again, /team reload. */
class ServerTest {

    @Test
    void enablesWithoutErrorDiagnostics() throws Exception {
        String out = new StandIn().run();
        has(out, "Verified external permission mapping: 36/36", "[OK] Team command router", "[OK] Alliance command router",
            "PlaceholderAPI support enabled.", "Teams999 plugin has been enabled!", "Teams999 plugin has been disabled!");
        hasNot(out, "[ERROR]", "[SEVERE]", "[WARNING]");
    }

    @Test
    void teamIsThereAfterRestart() throws Exception {
        StandIn server = new StandIn();
        has(server.run("join alice", "alice /team create Red", "alice /team info"), "opened \"Team Info: Red\"");
        String out = server.run("join alice", "alice /team info");
        has(out, "loaded-teams=1", "opened \"Team Info: Red\"", "alice (Leader)");
    }
}
