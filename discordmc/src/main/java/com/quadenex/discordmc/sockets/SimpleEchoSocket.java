/*
 * Jetty WebSocket client endpoint that sends one text message when it connects, waits up to two
 * seconds for the send, and then closes. A latch released on close lets a caller block in
 * awaitClose until the exchange ends. Incoming text frames are routed by their bracketed prefix.
 * Server and command-queue errors go to the console and sometimes to players with discordmc.admin.
 * A [COMMANDS] frame carries a JSON string array whose entries are each run as a Minecraft command
 * on the main server thread, with a reply sent back through Core.instance.client.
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
 * Text frames are accepted up to 64 KiB.
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class SimpleEchoSocket {
    /**
     * Starts at one and reaches zero on the first onClose, which releases awaitClose.
     */
    private final CountDownLatch closeLatch;
    private String message;
    @SuppressWarnings("unused")
    private Session session;

    public SimpleEchoSocket(String message) {
        this.closeLatch = new CountDownLatch(1);
        this.message = message;
    }

    /**
     * Returns false if the time runs out before the socket closes.
     */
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
            Future<Void> fut = session.getRemote().sendStringByFuture(message);
            // Throws TimeoutException if the send has not finished within two seconds; any failure
            // is only printed, and close is then skipped.
            fut.get(2, TimeUnit.SECONDS);
            session.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @OnWebSocketMessage
    public void onMessage(String msg) {
        if(msg.startsWith("[DISCORDSERVERERROR]")) {
            // split(":")[1] keeps only the text between the first and second colon, so any later
            // colon cuts the shown message short.
            Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] " + msg.split(":")[1]);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("discordmc.admin")) {
                    Random r = new Random();

                    // nextInt(101) yields 0 to 100, so 6 of 101 values pass and each admin sees
                    // the error about 6% of the time.
                    if (r.nextInt(101) <= 5) {
                        Core.instance.messageHandler.sendCustomMessage(p, "&c" + msg.split(":")[1]);
                    }
                }
            }
        } else if(msg.startsWith("[COMMANDQUEUEERROR]")) {
            // This exact text means an empty queue and is ignored.
            if(!msg.equals("[COMMANDQUEUEERROR]:Error occured getting command queue might be empty!")) {
                Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "[DiscordMC] " + msg.split(":")[1]);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.hasPermission("discordmc.admin")) {
                        //This will return true roughly 6% of the time.
                        Random r = new Random();

                        if (r.nextInt(101) <= 5) {
                            Core.instance.messageHandler.sendCustomMessage(p, "&c" + msg.split(":")[1]);
                        }
                    }
                }
            }
        } else if(msg.startsWith("[COMMANDS]")) {
            Gson gson = new Gson();

            // Splitting on "]:" drops the prefix and leaves the JSON array, e.g.
            // "[COMMANDS]:[\"a:b:uuid:say hi\"]" gives one entry.
            String[] commands = gson.fromJson(msg.split("]:")[1], new TypeToken<String[]>() {}.getType());

            for(String str : commands) {
                // Each entry has the form discordId:channelId:playerUuid:command.
                final String discordId = str.split(":")[0];
                final String discordChannelId = str.split(":")[1];
                final UUID commandUser = UUID.fromString(str.split(":")[2]);

                Bukkit.getConsoleSender().sendMessage(msg);

                // The command is whatever follows the three leading fields, so it may contain
                // colons, e.g. "say a:b" stays whole.
                final String command = str.split(discordId + ":" + discordChannelId + ":" + commandUser + ":")[1];


                // The handler runs on a Jetty thread, so command dispatch is handed to the
                // server's main thread.
                BukkitRunnable r = new BukkitRunnable() {
                    @Override
                    public void run() {
                        // An online player runs the command as themselves. An offline op runs it
                        // as the console. Anyone else gets a refusal reply.
                        if(Bukkit.getPlayer(commandUser) != null) {
                            Bukkit.dispatchCommand(Bukkit.getPlayer(commandUser), command);
                            // The header carries serverId, the Discord user and the channel so the
                            // reply reaches the right place.
                            Core.instance.client.sendMessage("<commandresponse:" + Core.instance.serverId + ":" + discordId + ":" + discordChannelId + ">:<@" + discordId + ">, succesfully used the command!");
                        } else {
                            if(Bukkit.getOfflinePlayer(commandUser).isOp()) {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                                Core.instance.client.sendMessage("<commandresponse:" + Core.instance.serverId + ":" + discordId + ":" + discordChannelId + ">:<@" + discordId + ">, succesfully used the command!");
                            } else {
                                Core.instance.client.sendMessage("<commandresponse:" + Core.instance.serverId + ":" + discordId + ":" + discordChannelId + ">:<@" + discordId + ">, you have to be online on the server or op to use commands from Discord!");
                            }
                        }
                    }
                };

                r.runTask(Core.instance);
            }
        }
    }
}
