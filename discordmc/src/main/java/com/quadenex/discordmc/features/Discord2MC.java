/*
 * Polls for commands by sending a request tagged with the server id through the shared client, on
 * a repeating async task that starts as soon as the object is constructed.
 */
package com.quadenex.discordmc.features;

import com.quadenex.discordmc.Core;

import org.bukkit.scheduler.BukkitRunnable;

public class Discord2MC {

    public Discord2MC() {
        startTimers();
    }

    public void startTimers() {
        // Runs off the main server thread, first after 20 ticks and then every 30 ticks (about 1
        // and 1.5 seconds at 20 ticks per second).
        new BukkitRunnable() {

            @Override
            public void run() {
                sendCommandRequest();
            }
        }.runTaskTimerAsynchronously(Core.instance, 20L, 30L);
    }

    public void sendCommandRequest() {
        Core.instance.client.sendMessage("<commandrequest" + ":" + Core.instance.serverId + ">");
    }

}
