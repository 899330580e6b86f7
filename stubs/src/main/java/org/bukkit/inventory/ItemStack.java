// Stand-in for the Bukkit API's ItemStack: a type, an amount and item meta; written to YAML as a
// tagged map of type and amount.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    /** A player head's meta is a SkullMeta. */
    public ItemMeta getItemMeta() {
        // Unlike Bukkit, which returns a copy, this gives the stored meta itself, so edits take
        // effect without setItemMeta.
        if (meta != null) {
            return meta;
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    public Map<String, Object> serialize() {
        // Meta is not written, unlike Bukkit, so names, lore and head owners are lost.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("==", "ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), ((Number) map.get("amount")).intValue());
    }

    @Override
    public String toString() {
        String text = type + " x" + amount;
        if (meta != null && meta.getDisplayName() != null) {
            text += " \"" + meta.getDisplayName() + "\"";
        }
        if (meta instanceof SkullMeta && ((SkullMeta) meta).getOwningPlayer() != null) {
            text += " head of " + ((SkullMeta) meta).getOwningPlayer().getName();
        }
        if (meta != null && meta.getLore() != null) {
            text += " lore: " + String.join(" | ", meta.getLore());
        }
        return text;
    }
}
