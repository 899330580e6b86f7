// Stand-in for the Bukkit API's Tameable: a tamed wolf, remembering its owner.
package org.bukkit.entity;

public class Tameable implements Entity {
    private final AnimalTamer owner;

    public Tameable(AnimalTamer owner) {
        this.owner = owner;
    }

    public AnimalTamer getOwner() {
        return owner;
    }
}
