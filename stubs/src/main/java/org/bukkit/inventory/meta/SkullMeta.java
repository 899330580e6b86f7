// Stand-in for the Bukkit API's SkullMeta: a player head's meta, naming whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }
}
