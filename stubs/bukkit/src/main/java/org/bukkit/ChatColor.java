/*
 * Stand-in for the Bukkit API's chat colours, not the real one: it hands the colour codes on to
 * bungeecord-chat.
 */
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return net.md_5.bungee.api.ChatColor.getByChar(code).toString();
    }

    public static String translateAlternateColorCodes(char alternateChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(alternateChar, text);
    }

    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
