/*
 * Stand-in for the Bukkit API, not the real one: a task for the stand-in server's scheduler. Delays
 * and periods are in ticks of 50 ms.
 */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTask(JavaPlugin plugin) {
        Bukkit.getServer().scheduleSync(plugin, this, 0);
    }

    public void runTaskLater(JavaPlugin plugin, long delay) {
        Bukkit.getServer().scheduleSync(plugin, this, delay);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) {
        Bukkit.getServer().scheduleAsync(plugin, this, 0, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, long delay) {
        Bukkit.getServer().scheduleAsync(plugin, this, delay, 0);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        Bukkit.getServer().scheduleAsync(plugin, this, delay, period);
    }
}
