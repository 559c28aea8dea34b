/*
 * Stand-in for the Bukkit API, not the real one: the server's console, which holds every permission.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
