// Stand-in for the Bukkit API's Event. It carries the cancelled flag itself; only the events
// that Bukkit lets listeners cancel are ever cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
