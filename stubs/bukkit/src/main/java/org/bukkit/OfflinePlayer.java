/*
 * Stand-in for the Bukkit API, not the real one: a player the server knows, online or not.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOp();
}
