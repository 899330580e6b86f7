// Stand-in for the Bukkit API's PluginManager: the loaded plugins, the permissions their
// plugin.yml files declare, and event dispatch to @EventHandler methods in EventPriority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    private static final class RegisteredHandler {
        private final JavaPlugin plugin;
        private final Listener listener;
        private final Method method;
        private final EventHandler settings;

        private RegisteredHandler(JavaPlugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.settings = method.getAnnotation(EventHandler.class);
        }
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            permissions.put(permission.getName().toLowerCase(), permission);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase());
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods, so a private @EventHandler is skipped here, where
        // Bukkit registers it too; Bukkit also refuses listeners of a disabled plugin.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler((JavaPlugin) plugin, listener, method));
            }
        }
        // A stable sort, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(handler -> handler.settings.priority()));
    }

    public void callEvent(Event event) {
        for (RegisteredHandler handler : new ArrayList<>(handlers)) {
            if (!handler.plugin.isEnabled() || !handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            // Every event carries a cancelled flag here, where Bukkit checks this only for events
            // that implement Cancellable.
            if (handler.settings.ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                    + " to " + handler.plugin.getName(), cause);
            }
        }
    }
}
