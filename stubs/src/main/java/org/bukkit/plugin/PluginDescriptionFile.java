// Stand-in for the Bukkit API's PluginDescriptionFile: what a plugin.yml says (name, main class,
// version, authors, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.permissions.Permission;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** For the plugins built into the stand-in server, which have no plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> yaml = new Yaml().load(stream);
        // A missing key gives the text "null" here, where Bukkit refuses the file with an
        // InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        main = String.valueOf(yaml.get("main"));
        version = String.valueOf(yaml.get("version"));
        // Only the authors list is read; Bukkit also takes a single author key.
        if (yaml.get("authors") instanceof List) {
            for (Object author : (List<?>) yaml.get("authors")) {
                authors.add(String.valueOf(author));
            }
        }
        if (yaml.get("commands") instanceof Map) {
            for (Object command : ((Map<?, ?>) yaml.get("commands")).keySet()) {
                commands.put(String.valueOf(command).toLowerCase(), new Command(String.valueOf(command)));
            }
        }
        if (yaml.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> node : ((Map<?, ?>) yaml.get("permissions")).entrySet()) {
                Object settings = node.getValue() instanceof Map ? ((Map<?, ?>) node.getValue()).get("default") : null;
                permissions.add(new Permission(String.valueOf(node.getKey()), settings == null ? null : String.valueOf(settings)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public Map<String, Command> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
