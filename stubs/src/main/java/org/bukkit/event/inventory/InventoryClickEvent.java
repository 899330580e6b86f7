// Stand-in for the Bukkit API's InventoryClickEvent: a click on a slot of an open view, with what
// the cursor holds (null for nothing).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Player whoClicked;
    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Player whoClicked, Inventory clickedInventory, int slot, ClickType click,
                               ItemStack cursor) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
        this.cursor = cursor;
    }

    public InventoryView getView() {
        return view;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    /**
     * Bukkit gives null here for a click outside the window; this stub returns whatever inventory
     * was passed in.
     */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public ItemStack getCurrentItem() {
        return clickedInventory.getItem(slot);
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
