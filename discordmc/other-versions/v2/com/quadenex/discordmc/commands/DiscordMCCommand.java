/*
 * Handles the /discordmc command for players. It picks a subcommand first by argument count and
 * then by the lowercased first argument, and checks a permission node before acting. All work goes
 * through the shared Core.instance: the message handler for replies, the lag meter, the chat
 * module's channel list and per-player state, and the request module. Both verify subcommands make
 * a random token with getToken, show it to the player and queue a registration request, which a
 * background task then sends at once. Any sender that is not a player gets only a fixed refusal.
 */
package com.quadenex.discordmc.commands;

import com.quadenex.discordmc.Core;

import java.security.SecureRandom;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DiscordMCCommand implements CommandExecutor {

    /**
     * Returns true whenever the command name matches, so Bukkit never adds usage text for
     * /discordmc, even on a refusal or an unknown argument.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if(cmd.getName().equalsIgnoreCase("discordmc")) {

                // Non-player senders, such as the console, skip the whole switch and get the red
                // refusal line.
                if (sender instanceof Player) {
                    Player p = (Player) sender;
                    // Zero arguments, or three or more, reach the outer default and get the
                    // unknown-argument message.
                    switch (args.length) {
                        case 1:
                            // Locale.ROOT keeps the lowercasing independent of the JVM's default
                            // locale, so "VERIFY" still matches "verify" under a locale with
                            // special casing rules for i.
                            switch (args[0].toLowerCase(Locale.ROOT)) {
                                case "verifyserver":
                                   if (p.hasPermission("discordmc.verifyserver")) {
                                       // A new five-character token is drawn on each call. It is
                                       // kept nowhere in this class and is only handed to
                                       // sendServerToken.
                                       String token = getToken(5);
                                       Core.instance.messageHandler.sendMessage(p, "message-verify-server");
                                       sendServerToken(p, token);
                                   } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "lag":
                                    if (p.hasPermission("discordmc.lag")) {
                                        Core.instance.messageHandler.sendCustomMessage(p, "&aCurrent lag:");
                                        // getTps and getPercentage are read at indexes 0, 1 and 2,
                                        // which the labels present as the 1, 5 and 15 minute
                                        // values.
                                        Core.instance.messageHandler.sendCustomMessage(p, "&aTPS: 1m:&e " + Core.instance.lagMeter.getTps(0) + " &a5m:&e " + Core.instance.lagMeter.getTps(1) + " &a15m:&e " + Core.instance.lagMeter.getTps(2));
                                        Core.instance.messageHandler.sendCustomMessage(p, "&aPercentage: 1m:&e " + Core.instance.lagMeter.getPercentage(0) + "% &a5m:&e " + Core.instance.lagMeter.getPercentage(1) + "% &a15m:&e " +Core.instance.lagMeter.getPercentage(2) + "%");
                                        Core.instance.messageHandler.sendCustomMessage(p, "&a-------------------------------------");
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "verify":
                                    if (p.hasPermission("discordmc.verify")) {
                                        String token = getToken(5);
                                        Core.instance.messageHandler.sendMessage(p, "message-verify-user");
                                        sendUserToken(p, token);
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "channels":
                                    if (p.hasPermission("discordmc.channels")) {
                                        Core.instance.messageHandler.sendMessage(p, "message-following-channels");
                                        // This loops over the chat module's channel list. If no
                                        // channel has been seen yet, only the header message is
                                        // sent.
                                        for (String channel : Core.instance.discordChat.getChannels()) {
                                            Core.instance.messageHandler.sendMessageWithRegex(p, "message-channels-item", "%channel%", channel);
                                        }
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "reload":
                                    if (p.hasPermission("discordmc.reload")) {
                                        // The config is re-read from disk before the restart, so
                                        // the enable that follows sees the new values.
                                        Core.instance.reloadConfig();
                                        // The plugin is found by the name "DiscordMC". Disabling
                                        // runs Core.onDisable, and enabling runs Core.onEnable,
                                        // which rebuilds every module on Core.instance and binds
                                        // the command executors again.
                                        Core.instance.getServer().getPluginManager().disablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));
                                        Core.instance.getServer().getPluginManager().enablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));
                                        // Core.instance.messageHandler is read again after the
                                        // re-enable, so this reply goes through the newly built
                                        // handler.
                                        Core.instance.messageHandler.sendCustomMessage(p, "&aSuccesfully reloaded the plugin!");
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "leave":
                                    if(p.hasPermission("discordmc.leave")) {
                                        Core.instance.discordChat.leaveChannel(p);
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                case "chat":
                                    // The chat toggle is guarded by the discordmc.minecraftchat
                                    // node, not by a node named after the subcommand.
                                    if(p.hasPermission("discordmc.minecraftchat")) {
                                        Core.instance.discordChat.toggleChat(p);
                                    } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    break;
                                default:
                                    Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                                    break;
                            }
                            break;
                        case 2:
                            switch (args[0].toLowerCase(Locale.ROOT)) {
                                case "join":
                                    String channel = args[1];
                                    // contains is case-sensitive, unlike the subcommand match, and
                                    // only channels the chat module has already recorded are
                                    // accepted.
                                    if(Core.instance.discordChat.getChannels().contains(channel)) {
                                        // The node is built from the exact text typed. For
                                        // example, "general" needs discordmc.channels.general.
                                        if(p.hasPermission("discordmc.channels." + channel)) {
                                            // setPlayerChannel also turns on chat for the player
                                            // if it was off.
                                            Core.instance.discordChat.setPlayerChannel(p, channel);
                                            Core.instance.messageHandler.sendMessage(p, "message-channel-set");
                                        } else Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                                    } else Core.instance.messageHandler.sendMessage(p, "error-channel-does-not-exist");
                                    break;
                                default:
                                    Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                                    break;
                            }
                            break;
                        default:
                            Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                            break;
                    }
                } else sender.sendMessage(ChatColor.RED + "This command is only usable by players!");
                return true;
        }
        return false;
    }

    /**
     * Shows the token in a "!verify <token>" line, then queues "registerusertoken:<token>:<player
     * UUID>" and sends it at once.
     */
    public void sendUserToken(Player p, String token) {
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verify &9&l" + token);
        Core.instance.requestModule.addRequest("registerusertoken:" + token + ":" + p.getUniqueId().toString());
        sendRequestOffMainThread();
    }

    /**
     * Same flow as sendUserToken, but the request is keyed by Core.instance.serverId, the UUID
     * loaded or created at enable: "registertoken:<token>:<serverId>".
     */
    public void sendServerToken(Player p, String token) {
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verifyserver &9&l" + token);
        Core.instance.requestModule.addRequest("registertoken:" + token + ":" + Core.instance.serverId);
        sendRequestOffMainThread();
    }

    /**
     * Sends the queued requests at once, off the main thread, which does not wait for the bot.
     */
    private void sendRequestOffMainThread() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // This runs on a Bukkit async worker thread, so sendRequest must not touch
                // main-thread-only server state.
                Core.instance.requestModule.sendRequest();
            }
        }.runTaskAsynchronously(Core.instance);
    }

    /**
     * Each character is drawn from 62 symbols with a new SecureRandom. For example, nextInt
     * returning 10 picks 'A'. Five characters give 62^5 = 916,132,832 tokens. A length of zero or
     * less skips the loop and returns an empty string.
     */
    public String getToken(int length) {
        String dictionary = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; SecureRandom sr = new SecureRandom(); StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int rn = sr.nextInt(dictionary.length());
            sb.append(dictionary.charAt(rn));
        }

        return sb.toString();
    }


}
