/*
 * Once built, an async repeating task queues a "commandrequest" on the shared request module every
 * 30 ticks, starting after 20 ticks. This class never sends the queue itself.
 */
package com.quadenex.discordmc.modules;

import com.quadenex.discordmc.Core;

import org.bukkit.scheduler.BukkitRunnable;

public class Discord2MC {

    /**
     * Create new request handler
     */
    public Discord2MC(){
        startTimers();
    }

    public void startTimers(){
        //Create repeating timer
        new BukkitRunnable() {

            @Override
            public void run() {
                sendCommandRequest();
            }
        }.runTaskTimerAsynchronously(Core.instance, 20, 30);

    }

    public void sendCommandRequest(){
        Core.instance.requestModule.addRequest("commandrequest");
    }
}
