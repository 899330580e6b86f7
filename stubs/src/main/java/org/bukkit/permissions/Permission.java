// Stand-in for the Bukkit API's Permission: a node a plugin.yml declares, with its default
// (true, false, op or not op; op when none is given).
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final String defaultValue;

    public Permission(String name, String defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? "op" : defaultValue.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public boolean getDefaultValue(boolean op) {
        switch (defaultValue) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }
}
