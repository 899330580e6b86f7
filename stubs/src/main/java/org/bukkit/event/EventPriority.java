// Stand-in for the Bukkit API's EventPriority: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
