// Stand-in for the Bukkit API's InventoryHolder: the owner an inventory may be created for.
package org.bukkit.inventory;

public interface InventoryHolder {
}
