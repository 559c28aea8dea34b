package com.quadenex.discordmc.modules;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;
import com.quadenex.discordmc.discord.DiscordEmbed;
import com.quadenex.discordmc.discord.EmbedField;
import com.quadenex.discordmc.discord.EmbedThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Relays chat between players and Discord channels. Channel names are learned as they arrive. Each
 * player has at most one channel plus a chat toggle.
 */
public class DiscordChatModule implements Listener {

    /**
     * List of all channels which the bot listens to
     */
    private List<String> channels  = new ArrayList<String>();

    /**
     * Hashmap of all players linked with their channel
     */
    private HashMap<UUID, String> playerChannels = new HashMap<UUID, String>();

    /**
     * A list of every player which has their chat enabled.
     */
    private List<UUID> chattingPlayers = new ArrayList<UUID>();

    /**
     * List of all messages which must be sent to Discord
     */
    public List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Gson library for making packages
     */
    private Gson gson = new Gson();
    /**
     * Basic discord channel
     */
    private String basicChannel;

    /**
     * Registers itself as a listener and starts the exchange timer on construction. basicChannel
     * is read only once here.
     */
    public DiscordChatModule(){
        startTimers();
        Core.instance.getServer().getPluginManager().registerEvents(this, Core.instance);

        basicChannel = Core.instance.getConfig().getString("Settings.discordChat.basicChannel");
    }

    /**
     * This will handle the messages from the server (messages which were send in Discord)
     * This will check if the chat module is enabled on the config, then send the messages with the right format to the correct channels
     * @param username the username (who send the message)
     * @param channel the channel (where it was send)
     * @param message the message
     */
    public void handleMessage(String username, String channel, String message){
        if(Core.instance.getConfig().getBoolean("Settings.discordChat.enabled")){
            String format = Core.instance.getConfig().getString("Settings.discordChat.format");

            String msg = format.replace("%user%", username).replace("%channel%", channel).replace("%message%", message).replace("%prefix%", Core.instance.getConfig().getString("Messages.prefix"));
            msg = ChatColor.translateAlternateColorCodes('&', msg);

            // In channel mode, a player only sees messages from the channel they joined
            // (case-insensitive) and must also hold that channel's permission. Otherwise
            // permission alone decides.
            if(Core.instance.getConfig().getBoolean("Settings.discordChat.useChannelMode")){
                for(Player p : Bukkit.getOnlinePlayers()){
                    if(getPlayerChannel(p) != null && getPlayerChannel(p).equalsIgnoreCase(channel) && p.hasPermission("discordmc.channels." + channel)){
                        p.sendMessage(msg);
                    }
                }
            }else {
                for(Player p : Bukkit.getOnlinePlayers()){
                    if(p.hasPermission("discordmc.channels." + channel)){
                        p.sendMessage(msg);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onChatEvent(AsyncPlayerChatEvent e){
        // Outgoing messages are queued as "<channel>:<json>" for the timer to flush. Without
        // channel mode every message goes to basicChannel.
        if(!Core.instance.getConfig().getBoolean("Settings.discordChat.useChannelMode")){
            //Send message to One channel
            if(e.getPlayer().hasPermission("discordmc.minecraftchat") && isChatting(e.getPlayer())) {
                DiscordEmbed embed = new DiscordEmbed(e.getPlayer().getName() + " just said:", ChatColor.stripColor(e.getMessage()), Core.instance.getConfig().getString("Settings.messageColor").replaceAll("#", ""),
                        System.currentTimeMillis(), new EmbedField[0], new EmbedThumbnail("https://minotar.net/avatar/" + e.getPlayer().getName() + "/128"), null, null, null);

                String jsonData = gson.toJson(embed);

                jsonData = jsonData.replaceAll("\"null\"", "null");

                messages.add(basicChannel  + ":" + jsonData);
            }
        }else {
            if(e.getPlayer().hasPermission("discordmc.minecraftchat") && isChatting(e.getPlayer())) {
                DiscordEmbed embed = new DiscordEmbed(e.getPlayer().getName() + " just said:", ChatColor.stripColor(e.getMessage()), Core.instance.getConfig().getString("Settings.messageColor").replaceAll("#", ""),
                        System.currentTimeMillis(), new EmbedField[0], new EmbedThumbnail("https://minotar.net/avatar/" + e.getPlayer().getName() + "/128"), null, null, null);

                String jsonData = gson.toJson(embed);

                jsonData = jsonData.replaceAll("\"null\"", "null");

                // In channel mode, a chatting player who has no channel sends nothing.
                if(playerChannels.get(e.getPlayer().getUniqueId()) != null){
                    messages.add(playerChannels.get(e.getPlayer().getUniqueId())  + ":" + jsonData);
                }
            }
        }
    }

    /**
     * This will check if the player is in chatmode
     * @param p the player to check.
     * @return true or false whether the player is in chat mode.
     */
    public boolean isChatting(Player p){
        return chattingPlayers.contains(p.getUniqueId());
    }

    /**
     * This toggles the chatmode of the player
     * @param p the player to toggle
     */
    public void toggleChat(Player p){
        // Flips the chat toggle. The start and stop methods send the matching message.
        if(chattingPlayers.contains(p.getUniqueId())){
            stopChatting(p);
        }else {
            startChatting(p);
        }
    }

    /**
     * Check if the channelname is already on the list, if not add it
     * @param channel the channelname to check
     */
    public void checkNewChannel(String channel){
        // Keeps names unique and logs each one only the first time it is seen.
        if(!channels.contains(channel)){
            channels.add(channel);

            Core.instance.messageHandler.sendCustomMessage(Bukkit.getConsoleSender(), "Found new channel: " + channel);
        }
    }

    /**
     * Leave a channel with the player <p>
     * Done by removing the [player, channel], from the hashmap
     * @param p the player to kick
     */
    public void leaveChannel(Player p){
        if(playerChannels.get(p.getUniqueId()) != null){
            playerChannels.remove(p.getUniqueId());

            Core.instance.messageHandler.sendMessage(p, "message-left-channel");
        }else {
            Core.instance.messageHandler.sendMessage(p, "error-not-in-channel");
        }

        // Leaving also turns chat off, without sending the chat-disabled message.
        if(chattingPlayers.contains(p.getUniqueId())){
            chattingPlayers.remove(p.getUniqueId());
        }
    }

    public void setPlayerChannel(Player p, String channel){
        //Set the channel of the player
        playerChannels.put(p.getUniqueId(), channel);

        // Joining a channel also turns chat on. A player who was already chatting gets no extra
        // message.
        if(channel != null && !chattingPlayers.contains(p.getUniqueId())){
            //Add the player to the chatting players
            chattingPlayers.add(p.getUniqueId());
            Core.instance.messageHandler.sendMessage(p, "message-chat-enabled-default");
        }
    }

    /**
     * This will stop a player from chatting in Discord
     * @param p the player to stop chatting
     */
    public void stopChatting(Player p){
        if(chattingPlayers.contains(p.getUniqueId())){
            chattingPlayers.remove(p.getUniqueId());

            Core.instance.messageHandler.sendMessage(p, "message-chat-disabled");
        }
    }

    /**
     * This will start a player from chatting in Discord
     * @param p the player to start chatting
     */
    public void startChatting(Player p){
        if(!chattingPlayers.contains(p.getUniqueId())){
            chattingPlayers.add(p.getUniqueId());

            Core.instance.messageHandler.sendMessage(p, "message-chat-enabled");
        }
    }

    /**
     * This will get the current channel of a player
     * @param p the target player
     * @return a string of the channel
     */
    public String getPlayerChannel(Player p){
        return playerChannels.get(p.getUniqueId());
    }

    /**
     * This will return all the channel currently receiving messages (or in the list)
     * @return a string list of channel
     */
    public List<String> getChannels(){
        // Returns the live list, so later discoveries show up for callers holding it.
        return channels;
    }

    /**
     * Runs every 16 ticks (0.8 s at 20 TPS) off the main thread, with no initial delay.
     */
    public void startTimers(){
        new BukkitRunnable() {

            @Override
            public void run() {
                // The queue is snapshotted and then cleared under its lock, so each message goes
                // out in one batch and none added meanwhile is lost.
                String[] messagesArray;
                synchronized (messages) {
                    messagesArray = messages.toArray(new String[messages.size()]);

                    messages.clear();
                }

                // An empty queue still sends "chatresponse:[]".
                String json = gson.toJson(messagesArray);

                Core.instance.requestModule.addRequest("chatresponse:" + json);

                // Queued after the response, so the outgoing batch precedes the request for new
                // Discord messages.
                Core.instance.requestModule.addRequest("chatrequest");
            }
        }.runTaskTimerAsynchronously(Core.instance, 0, 16);
    }
}
