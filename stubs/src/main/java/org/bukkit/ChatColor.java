// Stand-in for the Bukkit API's ChatColor: the colours the plugin uses, as their section-sign codes.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    RESET('r');

    private static final Pattern CODE = Pattern.compile("(?i)\u00A7[0-9a-fk-or]");
    private final String code;

    ChatColor(char code) {
        this.code = "\u00A7" + code;
    }

    @Override
    public String toString() {
        return code;
    }

    public static String stripColor(String input) {
        return input == null ? null : CODE.matcher(input).replaceAll("");
    }
}
