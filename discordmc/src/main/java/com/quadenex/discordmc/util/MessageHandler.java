/*
 * Formats and sends chat text to players, the console and command senders, taking message
 * templates from the plugin config under "Messages." and converting '&' color codes. Most send
 * methods put the cached prefix in front; the WithoutPrefix variants send only the translated
 * text. UUID overloads resolve the online player through Bukkit on each call. The regex variants
 * fetch the raw template, substitute into it, and only then translate colors.
 */
package com.quadenex.discordmc.util;

import com.quadenex.discordmc.Core;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class MessageHandler {
	
	public MessageHandler() {
	}
	
	/**
	 * This is evaluated while the instance is being constructed, so Core.instance must already
	 * exist with its config loaded. The prefix is read once, so later edits to "Messages.prefix"
	 * are not seen by an existing handler.
	 */
	private String prefix = getMessage("prefix") + " ";
	
	public void sendMessage(Player player, String messageId) {
		player.sendMessage(prefix + getMessage(messageId));
	}
	
	/**
	 * An offline or unknown UUID makes Bukkit.getPlayer return null, and in that case the message
	 * is dropped without any error.
	 */
	public void sendMessage(UUID player, String messageId) {
		if(Bukkit.getPlayer(player) != null) {
			Bukkit.getPlayer(player).sendMessage(prefix + getMessage(messageId));
		}
	}
	
	public void sendMessage(CommandSender commandsender, String messageId) {
		commandsender.sendMessage(prefix + getMessage(messageId));
	}
	
	public void sendMessage(ConsoleCommandSender console, String messageId) {
		console.sendMessage(prefix + getMessage(messageId));
	}
	
	/**
	 * Takes literal text instead of a config key. For example, "&aHi" is sent as the prefix
	 * followed by a green "Hi".
	 */
	public void sendCustomMessage(Player target, String message) {
	    target.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
	}
	
	public void sendCustomMessage(UUID target, String message) {
		if(Bukkit.getPlayer(target) != null) {
			Bukkit.getPlayer(target).sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
		}
	}
	
	public void sendCustomMessage(ConsoleCommandSender target, String message) {
	    target.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
	}
	
	public void sendCustomMessage(CommandSender target, String message) {
	    target.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
	}
	
	public void debug() {
		Bukkit.broadcastMessage("debug!");
	}
	
	public void debug(String debug) {
		Bukkit.broadcastMessage(debug);
	}
	
	/**
	 * Sends 20 empty lines so that earlier lines scroll out of the visible chat area.
	 */
	public void clearPlayerChat(Player p) {
		for(int i = 0; i < 20; i++) {
			p.sendMessage("");
		}
	}
	
	/**
	 * Substitution runs on the raw template before colors are translated, so '&' codes inside the
	 * replacement are converted as well. The regex and replacement follow String.replaceAll rules,
	 * so '$' and '\' in the replacement are special. Example: template "&eHi %p", regex "%p" and
	 * replacement "&cSteve" give a yellow "Hi " followed by a red "Steve".
	 */
	public void sendMessageWithRegex(Player target, String messageId, String regex, String replacement) {
		String msg = this.getMessageWithoutColors(messageId);
		
		msg = msg.replaceAll(regex, replacement);
		
		msg = ChatColor.translateAlternateColorCodes('&', msg);
		
		target.sendMessage(prefix + msg);
	}
	
	public void sendMessageWithRegex(UUID target, String messageId, String regex, String replacement) {
		
		if(Bukkit.getPlayer(target) != null) {
			String msg = this.getMessageWithoutColors(messageId);
			
			msg = msg.replaceAll(regex, replacement);
			
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			
			Bukkit.getPlayer(target).sendMessage(prefix + msg);
		}
	}
	
	public void sendMessageWithRegex(CommandSender target, String messageId, String regex, String replacement) {
		String msg = this.getMessageWithoutColors(messageId);
		
		msg = msg.replaceAll(regex, replacement);
		
		msg = ChatColor.translateAlternateColorCodes('&', msg);
		
		target.sendMessage(prefix + msg);
	}
	
	public void sendMessageWithRegex(ConsoleCommandSender target, String messageId, String regex, String replacement) {
		String msg = this.getMessageWithoutColors(messageId);
		
		msg = msg.replaceAll(regex, replacement);
		
		msg = ChatColor.translateAlternateColorCodes('&', msg);
		
		target.sendMessage(prefix + msg);
	}
	
	/**
	 * Sends the text without the prefix; only the color translation is applied.
	 */
	public void sendMessageWithoutPrefix(ConsoleCommandSender p, String message) {
		p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}
	
	public void sendMessageWithoutPrefix(UUID p, String message) {
		if(Bukkit.getPlayer(p) != null) {
			Bukkit.getPlayer(p).sendMessage(ChatColor.translateAlternateColorCodes('&', message));
		}
	}
	
	public void sendMessageWithoutPrefix(CommandSender p, String message) {
		p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}
	
	public void sendMessageWithoutPrefix(Player p, String message) {
		p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}
	
	/**
	 * Reads "Messages.<messageId>" from the plugin config and converts '&' codes.
	 * getMessageWithoutColors returns the same string untranslated, for callers that edit it
	 * first.
	 */
	public String getMessage(String messageId) {
		String str = Core.instance.getConfig().getString("Messages." + messageId);
		str = ChatColor.translateAlternateColorCodes('&', str);
		return str;
	}
	
	public String getMessageWithoutColors(String messageId) {
		return Core.instance.getConfig().getString("Messages." + messageId);
	}
}
