package com.yourname.teams999;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * Starts the stand-in server in this JVM with the built plugin, types console lines into it and
 * stops it, keeping the server folder between runs, so a second run is a restart.
 */
final class StandIn {
    final File root;
    boolean vault = true;
    boolean placeholderApi = true;
    /** The last run's output with its colour codes; run returns it without them. */
    String raw;

    StandIn() throws IOException {
        root = Files.createTempDirectory("teams999").toFile();
    }

    String run(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInServer.run(root, new File(System.getProperty("plugin.path")), vault, placeholderApi,
            new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        raw = bytes.toString(StandardCharsets.UTF_8);
        return ChatColor.stripColor(raw);
    }

    /** Sets a config.yml key for the next start or /team reload. */
    StandIn config(String path, Object value) throws IOException {
        File file = new File(root, "plugins/Teams999/config.yml");
        file.getParentFile().mkdirs();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(path, value);
        config.save(file);
        return this;
    }

    static void has(String out, String... expected) {
        for (String line : expected) {
            assertTrue(out.contains(line), () -> "missing \"" + line + "\" in:\n" + out);
        }
    }

    static void hasNot(String out, String... unexpected) {
        for (String line : unexpected) {
            assertFalse(out.contains(line), () -> "unexpected \"" + line + "\" in:\n" + out);
        }
    }
}
