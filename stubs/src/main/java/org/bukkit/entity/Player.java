// Stand-in for the Bukkit API's Player: a player the console acts as. What the player receives,
// and what the server does to it (teleports, opened views, name changes), is printed with its name.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.projectiles.ProjectileSource;

public class Player implements Entity, OfflinePlayer, CommandSender, ProjectileSource, AnimalTamer {
    private final Server server;
    private final UUID id;
    private final String name;
    private boolean op;
    private boolean online;
    private Location location;
    private final Inventory inventory = new Inventory(36, "Inventory");
    private InventoryView view;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private String displayName;
    private String listName;
    private String customName;
    private boolean customNameVisible;

    public Player(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.location = new Location(server.getWorld("world"), 0, 64, 0);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** A node set on the player wins; else a node a plugin declares gives its default; else operators only. */
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node.toLowerCase());
        if (set != null) {
            return set;
        }
        Permission declared = server.getPluginManager().getPermission(node);
        return declared != null ? declared.getDefaultValue(op) : op;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    @Override
    public void sendMessage(String message) {
        server.getOut().println("[" + name + "] " + message);
    }

    private void note(String what) {
        server.getOut().println("* " + name + " " + what);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * No teleport event is fired in this stub, so no listener can cancel the move and the result
     * is always true, unlike Bukkit.
     */
    public boolean teleport(Location to) {
        location = to;
        note("teleported to " + to);
        return true;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Null while nothing is open in this stub, whereas in Bukkit a player with nothing open still
     * has a view of their own inventory.
     */
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the view already open first; the player's own inventory is the bottom of every view. */
    public InventoryView openInventory(Inventory top) {
        // No open event is fired before the view opens, so no listener can cancel it as in Bukkit;
        // the close event for the previous view still fires.
        closeInventory();
        view = new InventoryView(top, inventory);
        top.getViewers().add(this);
        note("opened \"" + top.getTitle() + "\" (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) {
                server.getOut().println("*   slot " + slot + ": " + item);
            }
        }
        return view;
    }

    public void closeInventory() {
        if (view != null) {
            InventoryView closed = view;
            view = null;
            closed.getTopInventory().getViewers().remove(this);
            server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        }
    }

    /** Null resets the display name to the player's name. */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = renamed("display name", this.displayName, displayName);
    }

    public void setPlayerListName(String listName) {
        this.listName = renamed("list name", this.listName, listName);
    }

    public void setCustomName(String customName) {
        this.customName = renamed("custom name", this.customName, customName);
    }

    public void setCustomNameVisible(boolean customNameVisible) {
        if (this.customNameVisible != customNameVisible) {
            note("custom name " + (customNameVisible ? "shown" : "hidden"));
        }
        this.customNameVisible = customNameVisible;
    }

    private String renamed(String kind, String old, String value) {
        if (!Objects.equals(old, value)) {
            note(kind + ": " + (value == null ? "reset" : value));
        }
        return value;
    }
}
