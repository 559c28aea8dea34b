/*
 * Starts the plugin by fixing a persistent server UUID and picking a random bot server address
 * from a fixed list. It then builds the socket client, the request queue, and the chat, permission
 * and command handlers, which reach back through the static instance. A repeating async task moves
 * the connection to a freshly picked server every 100 ticks. Each move announces a leave to the
 * current server and queues a join for the new one, and on disable a leave is flushed at once.
 */
package com.quadenex.discordmc;

import com.quadenex.discordmc.commands.CommandHandler;
import com.quadenex.discordmc.commands.DiscordMCCommand;
import com.quadenex.discordmc.commands.ReportCommand;
import com.quadenex.discordmc.modules.Discord2MC;
import com.quadenex.discordmc.modules.DiscordChatModule;
import com.quadenex.discordmc.modules.MinecraftChatModule;
import com.quadenex.discordmc.modules.RequestModule;
import com.quadenex.discordmc.sockets.Client;
import com.quadenex.discordmc.util.MessageHandler;
import com.quadenex.discordmc.util.PermissionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Core extends JavaPlugin {

    /**
     * Set at the very start of onEnable, because RequestModule, DiscordChatModule and
     * PermissionHandler read Core.instance in their constructors.
     */
    public static Core instance;

    public Client client;
    public MessageHandler messageHandler;
    public UUID serverId;
    /**
     * Index into servers of the bot server currently in use, rewritten by every getBotServer call.
     */
    public int server;
    public PermissionHandler permissionHandler;

    public RequestModule requestModule;
    public Discord2MC discord2Mc;
    public DiscordChatModule discordChat;
    public MinecraftChatModule minecraftChat;

    /**
     * Filled by setupServers; getBotServer needs it non-empty, since Random.nextInt(0) throws.
     */
    List<String> servers = new ArrayList<String>();

    @Override
    public void onEnable() {

        instance = this;

        // Merges default keys into the loaded config and writes the file, so settings missing from
        // it are added.
        instance.getConfig().options().copyDefaults(true);
        instance.saveConfig();

        // Reuses the saved id so the server keeps one identity across restarts; only a first start
        // generates and stores one. A malformed stored value makes UUID.fromString throw.
        if(instance.getConfig().getString("serverId") != null) {
            instance.serverId = UUID.fromString(instance.getConfig().getString("serverId"));
        } else {
            serverId = UUID.randomUUID();
            instance.getConfig().set("serverId", serverId.toString());
            instance.saveConfig();
        }

        // Must run before getBotServer below, which picks from this list.
        setupServers();

        instance.client = new Client(getBotServer());
        // Gets the index that the getBotServer call on the line above has just stored.
        instance.requestModule = new RequestModule(instance.serverId.toString(), instance.server);
        // Only queued; the RequestModule timer sends it on its next run.
        instance.requestModule.addRequest("serverjoin");
        instance.messageHandler = new MessageHandler();
        instance.permissionHandler = new PermissionHandler();
        instance.discord2Mc = new Discord2MC();

        instance.discordChat = new DiscordChatModule();
        instance.minecraftChat = new MinecraftChatModule();

        instance.getCommand("report").setExecutor(new ReportCommand());
        instance.getCommand("discordmc").setExecutor(new DiscordMCCommand());

        new CommandHandler();

        // First run at tick 0, then every 100 ticks (5 seconds at 20 ticks per second), off the
        // main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                Core.instance.switchServer();
            }
        }.runTaskTimerAsynchronously(Core.instance, 0, 100);

    }

    @Override
    public void onDisable() {
        // Flushed directly instead of waiting for the periodic send, so the leave still goes out
        // during shutdown.
        instance.requestModule.addRequest("serverdc");
        instance.requestModule.sendRequest();

        // setupServers only appends, so clearing here lets a later onEnable on this object rebuild
        // the list without duplicate entries.
        instance.servers.clear();
    }

    public void switchServer() {

        // The leave is flushed before setHost runs, so it goes out ahead of the host change, while
        // the join queued below waits for the next periodic send.
        instance.requestModule.addRequest("serverdc");
        instance.requestModule.sendRequest();

        instance.client.setHost(getBotServer());

        instance.requestModule.addRequest("serverjoin");

    }

    public void setupServers() {

        if(!instance.getConfig().getBoolean("Settings.devMode")) {

            /* Production servers */
            servers.add("ws://bot-server-1.example");
            servers.add("ws://bot-server-2.example");
            servers.add("ws://bot-server-3.example");
            servers.add("ws://bot-server-4.example");
            servers.add("ws://bot-server-5.example");
        } else {

            /* Dev servers */
            servers.add("ws://localhost:3000");
            servers.add("ws://localhost:3001");
            servers.add("ws://localhost:3002");
        }
    }

    public String getBotServer() {
        // Picks uniformly, so the current server can be chosen again; with the five production
        // entries the index is 0 to 4.
        instance.server = new Random().nextInt(servers.size());
        return servers.get(instance.server);
    }

    public String convertToMessage(Player player, Player target, String args) {
        return "<sendembed>";
    }
}
