// Stand-in for the Bukkit API's Material: the materials the plugin uses and a few to give.
package org.bukkit;

public enum Material {
    AIR, BOOK, PLAYER_HEAD, DIAMOND, IRON_INGOT, GOLD_INGOT, STONE, BREAD;

    public boolean isItem() {
        return this != AIR;
    }
}
