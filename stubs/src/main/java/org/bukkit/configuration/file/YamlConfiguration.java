// Stand-in for the Bukkit API's YamlConfiguration: a configuration read from and written to YAML
// through SnakeYAML. Locations and item stacks are written as maps tagged "==", and read back as
// such; an array is written as a list and comes back as one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object data = new Yaml().load(reader);
            if (data instanceof Map) {
                load(config, (Map<?, ?>) data);
            }
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    private static void load(ConfigurationSection section, Map<?, ?> data) {
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map && !((Map<?, ?>) entry.getValue()).containsKey("==")) {
                load(section.createSection(key), (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, fromYaml(entry.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("==")) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Any tag other than Location is read as an item stack in this stub, whereas Bukkit
            // looks up the class registered for that tag.
            return "Location".equals(map.get("==")) ? Location.deserialize(map) : ItemStack.deserialize(map);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(fromYaml(item));
            }
            return list;
        }
        return value;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit creates missing parent folders before it writes; this stub does not, so saving
        // into a folder that does not exist throws.
        Files.writeString(file.toPath(), new Yaml(options).dump(toYaml(this)));
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection) {
            ConfigurationSection section = (ConfigurationSection) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key)));
            }
            return map;
        }
        if (value instanceof Location) {
            return ((Location) value).serialize();
        }
        if (value instanceof ItemStack) {
            return ((ItemStack) value).serialize();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toYaml(item));
            }
            return list;
        }
        return value;
    }
}
