// Stand-in for Bukkit's PluginManager: keeps listeners and calls their @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PermissionDefault> permissions = new ConcurrentHashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and calls follow registration order; Bukkit also finds
        // declared non-public handlers and orders calls by priority.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, m));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + h.plugin.getName(), cause);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getMessenger().unregisterAll(plugin);
    }

    public void addPermission(String name, PermissionDefault def) {
        // Overwrites a name already added; Bukkit's addPermission throws if the permission is
        // already defined.
        permissions.put(name.toLowerCase(), def);
    }

    // Undeclared permissions default to op only, as in Bukkit.
    public PermissionDefault getDefault(String name) {
        return permissions.getOrDefault(name.toLowerCase(), PermissionDefault.OP);
    }
}
