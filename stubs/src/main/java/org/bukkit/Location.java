// Stand-in for the Bukkit API's Location: a world and coordinates, written to YAML as a tagged map.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "Location");
        map.put("world", world == null ? null : world.getName());
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        return map;
    }

    /** A world that is not loaded comes back as null. */
    public static Location deserialize(Map<?, ?> map) {
        return new Location(Bukkit.getWorld(String.valueOf(map.get("world"))), ((Number) map.get("x")).doubleValue(),
            ((Number) map.get("y")).doubleValue(), ((Number) map.get("z")).doubleValue());
    }

    @Override
    public String toString() {
        return (world == null ? "(no world)" : world.getName()) + " " + x + " " + y + " " + z;
    }
}
