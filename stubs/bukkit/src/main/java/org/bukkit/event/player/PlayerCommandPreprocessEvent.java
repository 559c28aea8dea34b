/*
 * Stand-in for the Bukkit API, not the real one: a player is about to run a command. The plug-in
 * reads nothing from it.
 */
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent {
}
