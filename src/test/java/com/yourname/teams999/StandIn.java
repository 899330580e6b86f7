package com.yourname.teams999;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

    /** A thing done between two console lines. */
    interface Step {
        void run() throws IOException;
    }

    /** Each step is a console line or a Step, done when the server reads up to it. */
    String run(Object... steps) throws Exception {
        Iterator<Object> next = Arrays.asList(steps).iterator();
        BufferedReader console = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() throws IOException {
                while (next.hasNext()) {
                    Object step = next.next();
                    if (step instanceof String) {
                        return (String) step;
                    }
                    ((Step) step).run();
                }
                return null;
            }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInServer.run(root, new File(System.getProperty("plugin.path")), vault, placeholderApi, console,
            new PrintStream(bytes, true, StandardCharsets.UTF_8));
        raw = bytes.toString(StandardCharsets.UTF_8);
        return ChatColor.stripColor(raw);
    }

    /** The setup lines, then the steps. */
    String runAfter(List<String> setup, Object... steps) throws Exception {
        List<Object> all = new ArrayList<>(setup);
        all.addAll(Arrays.asList(steps));
        return run(all.toArray());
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

    /** The same, as a step while the server runs. */
    Step edit(String path, Object value) {
        return () -> config(path, value);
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
