/*
 * Handles the discordmc command: a player picks a subcommand by its single argument (verifyserver,
 * lag, verify, channels, reload, leave, chat) or uses "join <channel>", and each subcommand has
 * its own permission. A sender that is not a player can only run verifyserver. Both verification
 * paths make a 5-character random token, show it to the sender, queue a registration request and
 * then start the queued requests on a separate async task. The other subcommands pass their work
 * to the shared modules on Core.instance: messageHandler, lagMeter and discordChat.
 */
package com.quadenex.discordmc.commands;

import com.quadenex.discordmc.Core;

import java.security.SecureRandom;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class DiscordMCCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only the discordmc name is handled here. Any other name skips to the final return false,
        // and the server treats that as a usage error.
        if(cmd.getName().equalsIgnoreCase("discordmc")){
            if(sender instanceof Player){
                Player p = (Player) sender;

                // The argument count picks the branch. Exactly one argument is a simple
                // subcommand, two arguments can only be "join", and zero or three or more
                // arguments get error-unknown-argument.
                if(args.length == 1){
                    if(args[0].equalsIgnoreCase("verifyserver")){
                        if(p.hasPermission("discordmc.verifyserver")){
                            // Five characters from a 62-symbol alphabet give 62^5 = 916,132,832
                            // possible tokens.
                            String token = getToken(5);

                            // The intro message goes out first, so the player sees it above the
                            // "!verifyserver <token>" line that sendServerToken prints.
                            Core.instance.messageHandler.sendMessage(p, "message-verify-server");

                            sendServerToken(p, token);
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else if(args[0].equalsIgnoreCase("lag")){
                        if(p.hasPermission("discordmc.lag")){
                            //Send tps and lag
                            Core.instance.messageHandler.sendCustomMessage(p, "&aCurrent lag:");
                            // Indices 0, 1 and 2 are the 1, 5 and 15 minute averages.
                            // getPercentage turns TPS into load, so 19.5 TPS shows as 100 - (19.5
                            // / 20 * 100) = 2.5%.
                            Core.instance.messageHandler.sendCustomMessage(p, "&aTPS: 1m:&e " + Core.instance.lagMeter.getTps(0)  + " &a5m:&e " + Core.instance.lagMeter.getTps(1) + " &a15m:&e " + Core.instance.lagMeter.getTps(2));
                            Core.instance.messageHandler.sendCustomMessage(p, "&aPercentage: 1m:&e " + Core.instance.lagMeter.getPercentage(0)  + "% &a5m:&e " + Core.instance.lagMeter.getPercentage(1) + "% &a15m:&e " + Core.instance.lagMeter.getPercentage(2) + "%");

                            Core.instance.messageHandler.sendCustomMessage(p, "&a-------------------------------------");
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else if(args[0].equalsIgnoreCase("verify")){
                        if(p.hasPermission("discordmc.verify")){
                            String token = getToken(5);

                            Core.instance.messageHandler.sendMessage(p, "message-verify-user");

                            sendUserToken(p, token);
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else if(args[0].equalsIgnoreCase("channels")){
                        if(p.hasPermission("discordmc.channels")){
                            //Send all current channels
                            Core.instance.messageHandler.sendMessage(p, "message-following-channels");

                            // This walks the live list that discordChat builds up as it finds
                            // channels through checkNewChannel. If no channel has been found yet,
                            // the player sees only the header message.
                            for(String channelName : Core.instance.discordChat.getChannels()){
                                Core.instance.messageHandler.sendMessageWithRegex(p, "message-channels-item", "%channel%", channelName);
                            }
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else if(args[0].equalsIgnoreCase("reload")){
                        if(p.hasPermission("discordmc.reload")){
                            //Reload
                            Core.instance.reloadConfig();
                            // reloadConfig above reloads the configuration from disk first. The
                            // plugin is then disabled and enabled again, looked up under the name
                            // "DiscordMC".
                            Core.instance.getServer().getPluginManager().disablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));
                            Core.instance.getServer().getPluginManager().enablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));
                            Core.instance.messageHandler.sendCustomMessage(p, "&aSuccesfully reloaded the plugin!");
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else if(args[0].equalsIgnoreCase("leave")){
                        if(p.hasPermission("discordmc.leave")){
                            // leaveChannel sends its own success or error message, and it also
                            // takes the player out of chat mode.
                            Core.instance.discordChat.leaveChannel(p);
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");   
                        }
                    }else if(args[0].equalsIgnoreCase("chat")){
                        // Toggling needs the same discordmc.minecraftchat permission that the chat
                        // listeners check before they forward anything.
                        if(p.hasPermission("discordmc.minecraftchat")){
                            //Toggle if the player is chatting
                            Core.instance.discordChat.toggleChat(p);
                        }else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                    }else {
                        Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                    }
                }else if(args.length == 2){
                    if(args[0].equalsIgnoreCase("join")){
                        String channel = args[1];
                        
                        // contains is case-sensitive, while the permission node is built from the
                        // argument exactly as typed. So "join General" fails if the channel was
                        // found as "general".
                        if(Core.instance.discordChat.getChannels().contains(channel)){
                            // This is the same per-channel node that handleMessage checks before
                            // it shows a Discord message from this channel to a player.
                            if(p.hasPermission("discordmc.channels." + channel)){
                                //Join channel
                                Core.instance.discordChat.setPlayerChannel(p, channel);
                                // setPlayerChannel may already have sent
                                // message-chat-enabled-default, because it also turns chat on for
                                // a player who was not chatting.
                                Core.instance.messageHandler.sendMessage(p, "message-channel-set");

                            }else {
                                Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                            }
                        }else {
                            Core.instance.messageHandler.sendMessage(p, "error-channel-does-not-exist");
                        }

                    }else {
                        Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                    }
                }else {
                    //Send error
                    Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                }
            }else {
                // The length check avoids reading args[0] from an empty array. Unlike the player
                // branch, any arguments after "verifyserver" are ignored here.
                if(args.length > 0 && args[0].equalsIgnoreCase("verifyserver")){
                    if(sender.hasPermission("discordmc.verifyserver")){
                        String token = getToken(5);

                        Core.instance.messageHandler.sendMessage(sender, "message-verify-server");

                        sendServerToken(sender, token);
                    }else {
                        Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                    }
                }else {
                    // Every other subcommand, and a bare command with no arguments, is refused for
                    // a sender that is not a player.
                    sender.sendMessage(ChatColor.RED + "This command is only usable by players!");
                }
            }

            // Every case has sent its own answer, so the server adds no usage text.
            return true;
        }

        return false;
    }
    
    /**
     * Shows the token as a "!verify" line. It then queues "registerusertoken:<token>:<player
     * UUID>" and starts sendRequest at once, off the main thread, instead of waiting for a timer.
     */
    public void sendUserToken(Player p, String token){
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verify &9&l" + token);

        Core.instance.requestModule.addRequest("registerusertoken:" + token + ":" + p.getUniqueId().toString());
        sendRequestOffMainThread();
    }

    /**
     * Works like sendUserToken but registers the token against Core.instance.serverId. It takes a
     * CommandSender so that the console can use it too.
     */
    public void sendServerToken(CommandSender p, String token){
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verifyserver &9&l" + token);

        Core.instance.requestModule.addRequest("registertoken:" + token + ":" + Core.instance.serverId);
        sendRequestOffMainThread();
    }

    /**
     * Sends the queued requests at once, off the main thread, which does not wait for the bot.
     */
    private void sendRequestOffMainThread(){
        // A new runnable is built on every call, because a Bukkit task object can only be
        // scheduled once.
        new BukkitRunnable() {
            @Override
            public void run() {
                Core.instance.requestModule.sendRequest();
            }
        }.runTaskAsynchronously(Core.instance);
    }

    /**
     * Each of the length characters is drawn with equal chance from the 62 letters and digits. A
     * length of zero or less leaves the loop unrun and returns an empty string.
     */
    public String getToken(int length){
        String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom sr = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < length; i++){
            sb.append(characters.charAt(sr.nextInt(characters.length())));
        }

        return sb.toString();
    }
}
