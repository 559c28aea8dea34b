package com.quadenex.discordmc.modules;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;
import com.quadenex.discordmc.discord.DiscordEmbed;
import com.quadenex.discordmc.discord.EmbedField;
import com.quadenex.discordmc.discord.EmbedThumbnail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Forwards every chat line from permitted players to one fixed Discord channel, with no per-player
 * toggle.
 */
public class MinecraftChatModule implements Listener {

    /**
     * List of all messages which must be sent to Discord
     */
    public List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Gson library for making packages
     */
    private Gson gson = new Gson();

    /**
     * Channel
     */
    private String minecraftChatChannel;

    public MinecraftChatModule() {
        minecraftChatChannel = Core.instance.getConfig().getString("Settings.minecraftChat.channel");

        // The setting is checked only once, here. The listener that queues and the flush timer
        // that drains start only when it is true.
        if (Core.instance.getConfig().getBoolean("Settings.minecraftChat.enabled")) {
            Core.instance.getServer().getPluginManager().registerEvents(this, Core.instance);
            startTimers();
        }
    }

    @EventHandler
    public void onChatEvent(AsyncPlayerChatEvent e){
        if (e.getPlayer().hasPermission("discordmc.minecraftchat")) {
            DiscordEmbed embed = new DiscordEmbed(e.getPlayer().getName() + " just said:", ChatColor.stripColor(e.getMessage()), Core.instance.getConfig().getString("Settings.messageColor").replaceAll("#", ""), System.currentTimeMillis(), new EmbedField[0],
                    new EmbedThumbnail("https://minotar.net/avatar/" + e.getPlayer().getName() + "/128"), null, null, null);

            String jsonData = gson.toJson(embed);

            jsonData = jsonData.replaceAll("\"null\"", "null");

            messages.add(jsonData);
        }
    }

    /**
     * Flushes every 20 ticks (1 s at 20 TPS) off the main thread, with no initial delay.
     */
    public void startTimers() {
        new BukkitRunnable() {

            @Override
            public void run() {
                // The queue is snapshotted and then cleared under its lock, and sent as
                // "chatresponse:<channel>:<json array>". An empty queue sends "[]".
                String[] messagesArray;
                synchronized (messages) {
                    messagesArray = messages.toArray(new String[messages.size()]);

                    messages.clear();
                }

                String json = gson.toJson(messagesArray);

                Core.instance.requestModule.addRequest("chatresponse:" + minecraftChatChannel + ":" + json);
            }
        }.runTaskTimerAsynchronously(Core.instance, 0, 20);
    }
}
