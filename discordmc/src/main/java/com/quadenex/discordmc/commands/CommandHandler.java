package com.quadenex.discordmc.commands;

import com.quadenex.discordmc.Core;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandHandler implements Listener {
    /**
     * The CommandHandler, this class will handle whenever players send commands.
     */
    public CommandHandler(){
        // Registers itself with the plugin manager, so constructing it is all that is needed to
        // receive events.
        Core.instance.getServer().getPluginManager().registerEvents(this, Core.instance);
    }

    /**
     *
     * @param e when a player sends a command.
     *
     */
    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e){
    }
}
