/*
 * Plugin entry point that builds every module on enable and exposes them through the static
 * instance field, together with the server's persistent id and its chosen bot address. Enabling
 * loads or creates a server UUID, picks a random bot websocket address, queues a join request and
 * builds the modules in dependency order. It then binds the two commands and starts a timer that
 * repeatedly leaves the current bot, picks a new random address and joins again. Disabling sends a
 * leave request directly and empties the address list.
 */
package com.quadenex.discordmc;

import com.quadenex.discordmc.commands.CommandHandler;
import com.quadenex.discordmc.commands.DiscordMCCommand;
import com.quadenex.discordmc.commands.ReportCommand;
import com.quadenex.discordmc.modules.Discord2MC;
import com.quadenex.discordmc.modules.DiscordChatModule;
import com.quadenex.discordmc.modules.LagMeter;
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
     * Assigned at the start of enableCode. The classes shown reach every module through it.
     */
    public static Core instance;
    public Client client;
    public MessageHandler messageHandler;
    public UUID serverId;
    /**
     * Index in servers of the address last returned by getBotServer, passed to RequestModule when
     * it is built.
     */
    public int server;
    public PermissionHandler permissionHandler;
    public LagMeter lagMeter;
    public RequestModule requestModule;
    public Discord2MC discord2Mc;
    public DiscordChatModule discordChat;
    public MinecraftChatModule minecraftChat;
    /**
     * Filled by setupServers and cleared on disable, so a later enable on the same instance does
     * not append the addresses a second time.
     */
    List<String> servers = new ArrayList<>();

    public void enableCode() {
        instance = this;

        // copyDefaults with saveConfig writes any missing default keys into the config file on
        // disk.
        instance.getConfig().options().copyDefaults(true);
        instance.saveConfig();

        // When serverId is absent, a random UUID is made and saved, so the same id is reused after
        // restarts. A stored value that is not a UUID makes UUID.fromString throw.
        if (instance.getConfig().getString("serverId") != null) instance.serverId = UUID.fromString(instance.getConfig().getString("serverId"));
        else {
            serverId = UUID.randomUUID();
            instance.getConfig().set("serverId", serverId.toString());
            instance.saveConfig();
        }

        setupServers();

        // getBotServer must run before RequestModule is built, because it sets the server index
        // passed there.
        instance.client = new Client(getBotServer());

        instance.requestModule = new RequestModule(instance.serverId.toString(), instance.server, instance.getDescription().getVersion());
        instance.requestModule.addRequest("serverjoin:" + instance.getConfig().getString("Settings.verifyRole.role"));

        instance.messageHandler = new MessageHandler();

        instance.permissionHandler = new PermissionHandler();

        instance.lagMeter = new LagMeter();

        instance.discord2Mc = new Discord2MC();

        // The DiscordChatModule constructor starts a timer that queues requests on requestModule,
        // so requestModule has to exist first.
        instance.discordChat = new DiscordChatModule();
        instance.minecraftChat = new MinecraftChatModule();

        instance.getCommand("report").setExecutor(new ReportCommand());
        instance.getCommand("discordmc").setExecutor(new DiscordMCCommand());
        new CommandHandler();
        // The delay is 0 and the period is 200 ticks. The first switch runs at once, then every 10
        // seconds at 20 TPS, off the main thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                switchServer();
            }
        }.runTaskTimerAsynchronously(instance, 0L, 200L);
    }

    public void disableCode() {
        // sendRequest is called directly here rather than in a task, so the leave request is sent
        // during the disable itself.
        instance.requestModule.addRequest("serverdc");
        instance.requestModule.sendRequest();
        instance.servers.clear();
    }

    public void switchServer() {
        // Leave, change host, join. The leave is sent before setHost and the join after it, and
        // the random pick may return the same address.
        instance.requestModule.addRequest("serverdc");
        instance.requestModule.sendRequest();

        instance.client.setHost(getBotServer());

        instance.requestModule.addRequest("serverjoin:" + instance.getConfig().getString("Settings.verifyRole.role"));
        instance.requestModule.sendRequest();
    }

    public void setupServers() {
        // devMode picks the three localhost ports instead of the five bot hosts.
        if (!instance.getConfig().getBoolean("Settings.devMode")) {
            servers.add("ws://bot1.example");
            servers.add("ws://bot2.example");
            servers.add("ws://bot3.example");
            servers.add("ws://bot4.example");
            servers.add("ws://bot5.example");
        } else {
            servers.add("ws://localhost:3000");
            servers.add("ws://localhost:3001");
            servers.add("ws://localhost:3002");
        }
    }

    public void onEnable() {
        enableCode();
    }

    public void onDisable() {
        disableCode();
    }

    public String getBotServer() {
        // Picks an index from 0 to size-1. For example, nextInt(5) returning 2 picks the third
        // address, and indexOf then gives 2 again while the list holds no duplicates.
        String server = servers.get(new Random().nextInt(servers.size()));
        instance.server = servers.indexOf(server);
        return server;
    }

    /**
     * Ignores all three parameters and returns the same fixed string.
     */
    public String convertToMessage(Player player, Player target, String args) {
        return "<sendembed>";
    }
}
