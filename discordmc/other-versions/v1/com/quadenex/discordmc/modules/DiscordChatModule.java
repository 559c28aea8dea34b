package com.quadenex.discordmc.modules;

import com.quadenex.discordmc.Core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DiscordChatModule {

    //Make a list for discord channels and the players hash map
    private List<String> channels = new ArrayList<String>();
    private HashMap<UUID, String> playerChannels = new HashMap<UUID, String>();

    public DiscordChatModule() {
        //Start the module
        startTimers();
    }

    public void handleMessage(String username, String channel, String message) {

        //Check if the chat module is enabled
        if(Core.instance.getConfig().getBoolean("Settings.discordChat.enabled")) {

            //Get the format and parse it
            String format = Core.instance.getConfig().getString("Settings.discordChat.format");
            String msg = format.replaceAll("%user%", Matcher.quoteReplacement(username))
                    .replaceAll("%channel%", Matcher.quoteReplacement(channel))
                    .replaceAll("%message%", Matcher.quoteReplacement(message))
                    .replaceAll("%prefix%", Core.instance.getConfig().getString("Messages.prefix"));

            //Translate the colours
            msg = ChatColor.translateAlternateColorCodes('&', msg);

            //Check if the channel mode is enabled
            if(Core.instance.getConfig().getBoolean("Settings.discordChat.useChannelMode")) {

                //Loop through all players
                for(Player p : Bukkit.getOnlinePlayers()) {

                    //Check if the player channel equals the message channel and if player has permissions
                    if(getPlayerChannel(p) != null && getPlayerChannel(p).equalsIgnoreCase(channel) && p.hasPermission("discordmc.channels." + channel)) {
                        //Send the message to payer
                        p.sendMessage(msg);
                    }
                }
                //Channels mode is disabled
            } else {
                //Loop through all players
                for(Player p : Bukkit.getOnlinePlayers()) {

                    //Check if the payer has the right permissions
                    if(p.hasPermission("discordmc.channels." + channel)) {
                        //Send the message to the player
                        p.sendMessage(msg);
                    }
                }
            }
        }
    }

    public void checkNewChannel(String channel) {

        if(!channels.contains(channel)) {

            channels.add(channel);

            Core.instance.messageHandler.sendCustomMessage(Bukkit.getConsoleSender(), "Found new channel: " + channel);

        }

    }

    public void setPlayerChannel(Player p, String channel) {
        //Set the player in the player channel
        playerChannels.put(p.getUniqueId(), channel);
    }

    public String getPlayerChannel(Player p) {
        //Get the player from the player channels
        return playerChannels.get(p.getUniqueId());
    }

    public List<String> getChannels() {

        return channels;

    }

    public void startTimers() {

        //Make a runnable that runs async
        new BukkitRunnable() {

            @Override
            public void run() {
                Core.instance.requestModule.addRequest("chatrequest");
            }

            //Run it every 16 ticks
        }.runTaskTimerAsynchronously(Core.instance, 0, 16);

    }

}
