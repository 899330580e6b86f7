// Stand-in for the Bukkit API's AnimalTamer: whoever can own a tamed animal.
package org.bukkit.entity;

public interface AnimalTamer {
}
