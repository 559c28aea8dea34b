/*
 * Stand-in for the Bukkit API, not the real one: only what this project's plug-in calls, written
 * from those calls. It runs in the stand-in server, org.bukkit.craftbukkit.standin.CraftServer.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.standin.CraftServer;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static volatile CraftServer server;

    private Bukkit() {
    }

    /**
     * Replaces any server already set, unlike Bukkit, whose setServer throws
     * UnsupportedOperationException once a server is set.
     */
    public static void setServer(CraftServer running) {
        server = running;
    }

    public static CraftServer getServer() {
        return server;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static void dispatchCommand(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }

    public static void broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        getConsoleSender().sendMessage(message);
    }
}
