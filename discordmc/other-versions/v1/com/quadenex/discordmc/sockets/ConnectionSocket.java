/*
 * Handles one short websocket exchange with the bot server: on connect it sends the single message
 * it was built with, waits up to two seconds for the send, and closes. Text coming back is
 * dispatched by its prefix. Warnings and error reports go to the console and sometimes to admins,
 * chat lines go to DiscordChatModule, and channel names are registered there. Remote commands are
 * run on the main thread and answered through the request queue. awaitClose lets the caller block
 * until the connection has closed.
 */
package com.quadenex.discordmc.sockets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadenex.discordmc.Core;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Caps incoming text messages at 65536 characters at the websocket layer.
 */
@WebSocket(maxTextMessageSize = 65536)
public class ConnectionSocket {
    /**
     * Count of one, released once by onClose; awaitClose returns true if that happens within the
     * given time and false on timeout.
     */
    private final CountDownLatch closeLatch = new CountDownLatch(1);
    /**
     * The payload sent once, as soon as the connection opens.
     */
    private String message;
    private Session session;

    public ConnectionSocket(String message) {
        this.message = message;
    }

    public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
        return this.closeLatch.await(duration, unit);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        this.session = null;
        this.closeLatch.countDown();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        this.session = session;

        try {
            Future<Void> fut;
            // Waits at most 2 seconds for the send; on timeout get throws, the error is only
            // printed, and close is skipped because it comes after get.
            fut = session.getRemote().sendStringByFuture(message);
            fut.get(2, TimeUnit.SECONDS);
            session.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {

        // Exact match only; it returns early so none of the prefix checks below run.
        if("Outdated protocol!".equals(msg)) {
            // Send a message saying the protocol is outdated
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] Outdated plugin version, please update!");

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("discordmc.admin")) {
                    Random r = new Random();
                    // nextInt(101) gives 0 to 100, and 6 of those 101 values pass, so each admin
                    // sees the warning on roughly 6% of these messages.
                    if (r.nextInt(101) <= 5) {
                        Core.instance.messageHandler.sendCustomMessage(p, "&cOutdated plugin version, please update!");
                    }
                }
            }
            return;
        }


        if(msg.startsWith("[DISCORDSERVERERROR]")) {
            // Takes only the text between the first and second colon, e.g.
            // "[DISCORDSERVERERROR]:Bad token" gives "Bad token"; a message with no colon makes
            // the [1] index throw.
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] " + msg.split(":")[1]);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("discordmc.admin")) {
                    Random r = new Random();
                    if (r.nextInt(101) <= 5) {
                        Core.instance.messageHandler.sendCustomMessage(p, "&c" + msg.split(":")[1]);
                    }
                }
            }
        } else if(msg.startsWith("[COMMANDQUEUEERROR]")) {
            // This exact empty-queue text is ignored; any other command queue error is reported
            // like the server errors above.
            if(msg.equals("[COMMANDQUEUEERROR]:Error occured getting commandqueue, might be empty!")) {
              // no need to report anything...
            } else {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] " + msg.split(":")[1]);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("discordmc.admin")) {
                        Random r = new Random();
                        if (r.nextInt(101) <= 5) {
                            Core.instance.messageHandler.sendCustomMessage(p, "&c" + msg.split(":")[1]);
                        }
                    }
                }
            }
        } else if(msg.startsWith("[MESSAGEQUEUEERROR]")) {
            if(msg.equals("[MESSAGEQUEUEERROR]:Error occured getting messagequeue, might be empty!")) {
                // no need to report anything...
            } else {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] " + msg.split(":")[1]);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("discordmc.admin")) {
                        Random r = new Random();
                        if (r.nextInt(101) <= 5) {
                            Core.instance.messageHandler.sendCustomMessage(p, "&c" + msg.split(":")[1]);
                        }
                    }
                }
            }
        } else if(msg.startsWith("[MESSAGES]")) {

            Gson gson = new Gson();

            // The limit of 2 keeps everything after the first "]:" as the JSON array, even if the
            // array itself contains "]:".
            String[] messages = gson.fromJson(msg.split("]:", 2)[1], new TypeToken<String[]>(){}.getType());

            for(String str : messages) {

                // Entries are user, channel and text joined by the separator "この". The limit of 3
                // in the third split keeps later separators inside the text, e.g.
                // "aliceこのgeneralこのhiこのthere" gives message "hiこのthere".
                String username = str.split("この")[0];
                String channel = str.split("この")[1];
                String message = str.split("この", 3)[2];

                Core.instance.discordChat.handleMessage(username, channel, message);

            }

        } else if(msg.startsWith("[CHANNELS]")) {

            Gson gson = new Gson();

            // Split without a limit, so only the text up to the next "]:" is parsed as the array.
            String[] channels = gson.fromJson(msg.split("]:")[1], new TypeToken<String[]>(){}.getType());

            for(String channel : channels) {

                // Adds only names not seen before, logging each new one to the console.
                Core.instance.discordChat.checkNewChannel(channel);

            }

        } else if(msg.startsWith("[COMMANDS]")) {
            Gson gson = new Gson();

            String[] commands = gson.fromJson(msg.split("]:", 2)[1], new TypeToken<String[]>(){}.getType());

            for(String str : commands) {

                // Entries have the form discordId:channelId:uuid:command; UUID.fromString throws
                // if the third field is not a valid UUID.
                String discordId = str.split(":")[0];
                String discordChannelId = str.split(":")[1];
                UUID commandUser = UUID.fromString(str.split(":")[2]);

                Bukkit.getConsoleSender().sendMessage(msg);

                // Splitting on the rebuilt prefix keeps colons inside the command, e.g.
                // "1:2:<uuid>:say a:b" gives "say a:b".
                String command = str.split(discordId + ":" + discordChannelId + ":" + commandUser + ":")[1];

                // Create a bukkitrunnable so we can run it sync

                new BukkitRunnable() {
                    // Scheduled with runTask because Bukkit command dispatch must happen on the
                    // main server thread. An online player runs the command as themselves, an
                    // offline op has it run as the console, and anyone else gets a refusal. Each
                    // outcome queues one response for the next request flush.
                    @Override
                    public void run() {
                        // check if player is online or operator
                        if(Bukkit.getPlayer(commandUser) != null) {
                            // online, dispatch the command from the player
                            Bukkit.dispatchCommand(Bukkit.getPlayer(commandUser), command);
                            Core.instance.requestModule.addRequest("commandresponse::" + discordId + ":" + discordChannelId + ":<@" + discordId + ">, succesfully used the command!");
                        } else {
                            // check if player is operator
                            if(Bukkit.getOfflinePlayer(commandUser).isOp()) {
                                // dispatch it and send a message so the player knows it's been sent
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                                Core.instance.requestModule.addRequest("commandresponse::" + discordId + ":" + discordChannelId + ":<@" + discordId + ">, succesfully used the command!");
                            } else {
                                Core.instance.requestModule.addRequest("commandresponse::" + discordId + ":" + discordChannelId + ":<@" + discordId + ">, you have to be online on the server or op to use commands from Discord!");
                            }
                        }
                    }

                }.runTask(Core.instance);
            }
        }
    }
}
