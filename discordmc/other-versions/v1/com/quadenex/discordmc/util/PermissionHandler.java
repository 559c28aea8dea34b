/*
 * Keeps a YAML-backed copy of each player's permission node names under "Data.<uuid>" in
 * permissiondata.yml, so permissions can be checked by UUID or OfflinePlayer even when the player
 * is not online. Construction loads or creates the file and, 60 ticks later, asynchronously
 * snapshots every online player's effective permissions into it. The hasPermission overloads read
 * a stored list and match the node exactly or through a parent wildcard. setPlayerPermissions
 * overwrites one entry and writes the file at once, and the synchronized methods share the one
 * in-memory configuration.
 */
package com.quadenex.discordmc.util;

import com.quadenex.discordmc.Core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.scheduler.BukkitRunnable;

public class PermissionHandler {


    /**
     * Set by initialize; savePermissionData writes to this file.
     */
    private File permissionDataFile;
    /**
     * In-memory copy of the file. The hasPermission overloads read it, setPlayerPermissions writes
     * it.
     */
    private FileConfiguration permissionData;

    public PermissionHandler() {
        initialize();
    }



    /**
     * Checks if a ONLINE player has a specified permission.
     */
    public synchronized boolean hasPermission(Player p, String permission) {
        // A missing key yields an empty list, which falls through to false.
        List<String> perms = getPermissionData().getStringList("Data." + p.getUniqueId().toString());

        if (perms != null && !perms.isEmpty()) {
            if (perms.contains(permission)) return true;
            // Check wildcard permissions of the parent nodes
            for (int i = 0; i < permission.split("\\.").length; i++) {
                String tmpPerm = (permission.split("\\.")[i]) + ".*";
                List<String> tmpList = new ArrayList<>();
                for (String str : permission.split("\\.")) {
                    tmpList.add(str);
                }
                if (i > 0) {
                    String tmpString = "";
                    for (String str : tmpList.subList(0,i)) {
                        tmpString += tmpString.isEmpty() ? str : "." + str;
                    }
                    tmpPerm = tmpString + ".*";
                }
                if (perms.contains(tmpPerm)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks if a offline player has a specified permission.
     */
    public synchronized boolean hasPermission(UUID p, String permission) {
        // Same matching as the Player overload, keyed directly by the given UUID.
        List<String> perms = getPermissionData().getStringList("Data." + p.toString());
        if (perms != null && !perms.isEmpty()) {
            if (perms.contains(permission)) return true;
            // Check wildcard permissions of the parent nodes
            for (int i = 0; i < permission.split("\\.").length; i++) {
                String tmpPerm = (permission.split("\\.")[i]) + ".*";
                List<String> tmpList = new ArrayList<>();
                for (String str : permission.split("\\.")) {
                    tmpList.add(str);
                }
                if (i > 0) {
                    String tmpString = "";
                    for (String str : tmpList.subList(0,i)) {
                        tmpString += tmpString.isEmpty() ? str : "." + str;
                    }
                    tmpPerm = tmpString + ".*";
                }
                if (perms.contains(tmpPerm)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks if a offline player has a specified permission.
     */
    public synchronized boolean hasPermission(OfflinePlayer p, String permission) {
        // Only the UUID is used, so the player need not be online.
        List<String> perms = getPermissionData().getStringList("Data." + p.getUniqueId().toString());
        if (perms != null && !perms.isEmpty()) {
            if (perms.contains(permission)) return true;
            // Check wildcard permissions of the parent nodes
            for (int i = 0; i < permission.split("\\.").length; i++) {
                String tmpPerm = (permission.split("\\.")[i]) + ".*";
                List<String> tmpList = new ArrayList<>();
                for (String str : permission.split("\\.")) {
                    tmpList.add(str);
                }
                if (i > 0) {
                    String tmpString = "";
                    for (String str : tmpList.subList(0,i)) {
                        tmpString += tmpString.isEmpty() ? str : "." + str;
                    }
                    tmpPerm = tmpString + ".*";
                }
                if (perms.contains(tmpPerm)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Replaces the stored list with the names of the player's current effective permissions. Each
     * entry's granted or denied value is not consulted.
     */
    public synchronized void setPlayerPermissions(Player p) {
        List<String> permissions = new ArrayList<>();
        for (PermissionAttachmentInfo perm : p.getEffectivePermissions()) {
            permissions.add(perm.getPermission());
        }
        getPermissionData().set("Data." + p.getUniqueId(), permissions);
        // Writes the whole file on every call, so setAllPlayerPermission writes it once per online
        // player.
        savePermissionData();
    }

    /**
     * Not synchronized itself, but each per-player update holds the lock through
     * setPlayerPermissions.
     */
    public void setAllPlayerPermission() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            setPlayerPermissions(p);
        }
        Bukkit.getConsoleSender().sendMessage("[DiscordMC] set player permission data!");
    }


    public File getPermissionDataFile() {
        return permissionDataFile;
    }

    public void setPermissionDataFile(File permissionDataFile) {
        this.permissionDataFile = permissionDataFile;
    }

    public FileConfiguration getPermissionData() {
        return permissionData;
    }

    /**
     * Replacing the configuration changes what later saves write to permissionDataFile.
     */
    public void setPermissionData(FileConfiguration permissionData) {
        this.permissionData = permissionData;
    }

    public void savePermissionData() {
        try {
            // On IOException the trace is printed and the in-memory data stays changed but
            // unsaved.
            permissionData.save(permissionDataFile);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initialize() {
        // Core.instance must already be set, since the constructor runs this method.
        permissionDataFile = new File(Core.instance.getDataFolder(), "permissiondata.yml");
        if (!permissionDataFile.exists()) {
            try {
                // Ensures loadConfiguration reads an existing, possibly empty, file.
                permissionDataFile.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        permissionData = YamlConfiguration.loadConfiguration(permissionDataFile);
        // Runs off the main thread 60 ticks after initialization. Because of this, the shared
        // configuration is guarded by the synchronized methods.
        new BukkitRunnable() {
            @Override
            public void run() {
                setAllPlayerPermission();
            }
        }.runTaskLaterAsynchronously(Core.instance, 60L);
    }
}
