package com.quadenex.discordmc.commands;

import com.quadenex.discordmc.Core;

import java.security.SecureRandom;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DiscordMCCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {


        if(cmd.getName().equalsIgnoreCase("discordmc")) {

            //Check if player runs the command
            if(sender instanceof Player) {

                //Convert the sender to p (player)
                Player p = (Player) sender;

                //Check if the args are only 1
                if(args.length == 1) {

                    //Check if the user tries to verify the server
                    if(args[0].equalsIgnoreCase("verifyserver")) {

                        //Check if the player has the needed permission
                        if(p.hasPermission("discordmc.verifyserver")) {

                            //Generate token
                            String token = getToken(5);

                            //Send success message to player
                            Core.instance.messageHandler.sendMessage(p, "message-verify-server");

                            //Send token to player
                            sendServerToken(p, token);

                            //Player has insufficient permissions
                        } else {

                            //Send insufficient permissions message
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                        //Check if the user tries to verify
                    } else if(args[0].equalsIgnoreCase("verify")) {

                        //Check if the player has the needed permission
                        if(p.hasPermission("discordmc.verify")) {

                            //Generate token
                            String token = getToken(5);

                            //Send success message to player
                            Core.instance.messageHandler.sendMessage(p, "message-verify-user");

                            //Send token to player
                            sendUserToken(p, token);

                            //Player has insufficient permissions
                        } else {

                            //Send insufficient permissions message
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                        //Check if the user tries to use the channels command
                    } else if(args[0].equalsIgnoreCase("channels")) {

                        //Check if the player has the needed permission
                        if(p.hasPermission("discordmc.channels")) {

                            //Send message to player
                            Core.instance.messageHandler.sendMessage(p, "message-following-channels");

                            //Loop through all channels
                            for(String str : Core.instance.discordChat.getChannels()) {
                                //Send the message item to the player
                                Core.instance.messageHandler.sendMessageWithRegex(p, "message-channels-item", "%channel%", str);
                            }

                            //Player has insufficient permissions
                        } else {

                            //Send insufficient permissions message
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                        //Check if the user tries to reload the plugin
                    } else if(args[0].equalsIgnoreCase("reload")) {

                        //Check if the player has the needed permission
                        if(p.hasPermission("discordmc.reload")) {

                            //Reload the plugin
                            Core.instance.getServer().getPluginManager().disablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));
                            Core.instance.getServer().getPluginManager().enablePlugin(Core.instance.getServer().getPluginManager().getPlugin("DiscordMC"));

                            //Send success message
                            Core.instance.messageHandler.sendCustomMessage(p, "&aSuccesfully reloaded the plugin!");

                            //Send insufficient permission
                        } else {
                            Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                        }
                        //Else
                    } else {
                        Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                    }
                    //Check if there are 2 arguments
                } else if(args.length == 2) {
                    //Check if the player tries to join a channel
                    if(args[0].equalsIgnoreCase("join")) {

                        //Get channel
                        String channel = args[1];

                        //Check if channel exists
                        if(Core.instance.discordChat.getChannels().contains(channel)) {

                            //Check if the player has the needed permission
                            if(p.hasPermission("discordmc.channels." + channel)) {
                                //Set the players' channel
                                Core.instance.discordChat.setPlayerChannel(p, channel);

                                //Send success message
                                Core.instance.messageHandler.sendMessage(p, "message-channel-set");

                            } else {
                                //Send insufficient permission message
                                Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                            }
                        } else {
                            //Send non-existing channel message
                            Core.instance.messageHandler.sendMessage(p, "error-channel-does-not-exist");
                        }
                    } else {
                        Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");
                    }
                    //Unhandled command
                } else {

                    //Send unknown argument message
                    Core.instance.messageHandler.sendMessage(p, "error-unknown-argument");

                }

                //Player is a console or something else
            } else {
                //Send message
                sender.sendMessage(ChatColor.RED + "This command is only usable by players!");
            }
            return true;
        }
        return false;
    }

    public void sendUserToken(Player p, String token) {

        //Send message to player with token
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verify &9&l" + token);

        //Send the token:User uuid to the bot server
        Core.instance.requestModule.addRequest("registerusertoken:" + token + ":" + p.getUniqueId().toString());
    }

    public void sendServerToken(Player p, String token) {

        //Send message to player with token
        Core.instance.messageHandler.sendCustomMessage(p, "&e!verifyserver &9&l" + token);

        //Send the Token:ServerUUID to the bot server
        Core.instance.requestModule.addRequest("registertoken:" + token + ":" + Core.instance.serverId);
    }

    public String getToken(int length) {
        //Set the characters
        String dictionary = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        //Create new secure random object
        SecureRandom sr = new SecureRandom();
        //Create string builder
        StringBuilder sb = new StringBuilder();
        //Loop through the size of the length
        for(int i = 0; i <length; i++) {
            //Append to the stringbuilder
            sb.append(dictionary.charAt(sr.nextInt(dictionary.length())));
        }
        return sb.toString();
    }
}
