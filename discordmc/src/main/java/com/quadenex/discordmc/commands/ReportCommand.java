/*
 * Handles /report <player> <reason...>. An online player with discordmc.report names another
 * online player and gives at least one word of reason. The target's report count is stored in the
 * plugin config under "Data.<uuid>", raised by one and saved. A Discord embed is then built with
 * the title, the reason, the count, the target's UUID and an avatar thumbnail. Gson turns the
 * embed into JSON, and it is queued as a "sendinchannel:<report channel>:<json>" request. Each
 * failure sends its own message key, and any report command returns true.
 */
package com.quadenex.discordmc.commands;

import com.google.gson.Gson;
import com.quadenex.discordmc.Core;
import com.quadenex.discordmc.discord.DiscordEmbed;
import com.quadenex.discordmc.discord.EmbedField;
import com.quadenex.discordmc.discord.EmbedThumbnail;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReportCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if(cmd.getName().equalsIgnoreCase("report")){
            if(sender instanceof Player) {
                if(sender.hasPermission("discordmc.report")) {
                    // At least two arguments are needed, the target and one word of reason.
                    // "/report Steve" alone gets error-report-arguments.
                    if(args.length > 1) {
                        //Get player
                        Player target = Bukkit.getPlayer(args[0]);

                        // Bukkit.getPlayer only finds players who are online, so an offline name
                        // ends in error-player-not-found.
                        if(target != null) {
                            // UUIDs are compared rather than names, so a player cannot report
                            // themselves under a different spelling of their name.
                            if(!target.getUniqueId().equals(((Player) sender).getUniqueId())) {
                                //report the command
                                String reason = "";

                                //Get player reason
                                for (int i = 1; i <= args.length-1; i++) {
                                    // Every word gets a space in front of it, so the arguments
                                    // ["Steve", "x", "ray"] give the reason " x ray", with a
                                    // leading space.
                                    reason += " " + args[i];
                                }

                                // getInt gives 0 when the path is missing, so a player's first
                                // report stores 1.
                                int reportedAmount = Core.instance.getConfig().getInt("Data." + target.getUniqueId().toString());

                                //Add one report
                                reportedAmount++;

                                //Save new config data
                                Core.instance.getConfig().set("Data." + target.getUniqueId().toString(), reportedAmount);
                                // The config file is written back on every report, on the thread
                                // that runs the command.
                                Core.instance.saveConfig();

                                String title = sender.getName() + " just reported " + target.getName();
                                // A leading '#' is removed from the color, so "#FF0000" becomes
                                // "FF0000".
                                String color = Core.instance.getConfig().getString("Settings.messageColor").replaceAll("#", "");

                                List<EmbedField> fieldsList = new ArrayList<EmbedField>();
                                fieldsList.add(new EmbedField("Reported Player", target.getName(), true));
                                fieldsList.add(new EmbedField("Reported", reportedAmount + " time(s)", true));
                                fieldsList.add(new EmbedField("Reported UUID", target.getUniqueId().toString(), false));

                                EmbedField[] fields = new EmbedField[fieldsList.size()];
                                fields = fieldsList.toArray(fields);

                                // The three "null" strings come out of Gson as quoted "null". The
                                // replaceAll below turns every quoted "null" in the JSON into a
                                // bare JSON null.
                                DiscordEmbed embed = new DiscordEmbed(title, reason, color, System.currentTimeMillis(), fields,
                                        new EmbedThumbnail("https://minotar.net/avatar/" + target.getName() + "/128"), "null", "null", "null");

                                Gson gson = new Gson();
                                String jsonData = gson.toJson(embed);

                                // The request is "sendinchannel:", then the channel from
                                // Settings.Channels.report, a colon, and the embed JSON.
                                jsonData = "sendinchannel:" + Core.instance.getConfig().getString("Settings.Channels.report") + ":" + jsonData.replaceAll("\"null\"", "null");

                                // Here the request is only queued. Nothing in this method starts
                                // the send, unlike the verify commands.
                                Core.instance.requestModule.addRequest(jsonData);

                                //Send message report in chat
                                Core.instance.messageHandler.sendMessageWithRegex(sender, "message-reported-player", "%target%", target.getName());
                            }else {
                                //Send error
                                Core.instance.messageHandler.sendMessage(sender, "error-cant-report-self");
                            }
                        }else {
                            //Send error
                            Core.instance.messageHandler.sendMessageWithRegex(sender, "error-player-not-found", "%target%", args[0]);
                        }
                    }else {
                        //Send error
                        Core.instance.messageHandler.sendMessage(sender, "error-report-arguments");
                    }
                }else {
                    //Send error
                    Core.instance.messageHandler.sendMessage(sender, "error-insufficient-permissions");
                }
            }else {
                // Players who lack the permission are refused further up; this branch covers the
                // console and any other non-player sender.
                Core.instance.messageHandler.sendCustomMessage(sender, "&cOnly players are able to use this command!");
            }

            return true;
        }

        return false;
    }
}
