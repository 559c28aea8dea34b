/*
 * Stand-in for the Bukkit API, not the real one: the stand-in server's plug-ins, their listeners and
 * their commands.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Registered(Listener listener, JavaPlugin plugin) {
    }

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registered> listeners = new CopyOnWriteArrayList<>();

    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(new Registered(listener, plugin));
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            plugin.setEnabled(true);
        }
    }

    /**
     * Calls onDisable, then cancels the plug-in's tasks and drops its listeners.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.setEnabled(false);
            Bukkit.getServer().cancelTasks(plugin);
            listeners.removeIf(registered -> registered.plugin() == plugin);
        }
    }

    /**
     * Hands the event to each @EventHandler method, of an enabled plug-in's listener, that takes it.
     */
    public void callEvent(Object event) {
        for (Registered registered : listeners) {
            for (Method method : registered.listener().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(registered.listener(), event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The command of that name in an enabled plug-in, or null.
     */
    public Command getCommand(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.isEnabled() && plugin.getCommand(name) != null) {
                return plugin.getCommand(name);
            }
        }
        return null;
    }
}
