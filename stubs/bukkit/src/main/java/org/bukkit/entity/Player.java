/*
 * Stand-in for the Bukkit API, not the real one: a player who is online.
 */
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends CommandSender, OfflinePlayer {

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
