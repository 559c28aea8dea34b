/*
 * Keeps permissiondata.yml in the plugin data folder, which maps each player UUID under "Data." to
 * a stored list of permission node names. Permission checks read from that stored list, not from
 * the player's live permissions. Construction creates or loads the file and schedules one
 * asynchronous snapshot of every online player's effective permissions. setPlayerPermissions
 * refreshes a single player and writes the file at once. The check and snapshot methods are
 * synchronized on the handler, so the asynchronous snapshot and the checks take turns.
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
	
	public PermissionHandler() {
		initialize();
	}

	/**
	 * Set by initialize; savePermissionData writes to this path.
	 */
	private File permissionDataFile;
	/**
	 * In-memory copy of the file. Changes to it reach disk only through savePermissionData.
	 */
	private FileConfiguration permissionData;
	
	/**
	 * A player with no stored list, or an empty one, is denied every node. Otherwise an exact
	 * match is tried first, then the wildcard ancestors.
	 */
	public synchronized boolean hasPermission(Player p, String permission) {
		final List<String> perms = this.getPermissionData().getStringList("Data." + p.getUniqueId().toString());
		if(perms != null && !perms.isEmpty()) {
			if(perms.contains(permission)) {
				return true;
			}
			// check wildcard parent nodes such as "a.*" and "a.b.*"
			for(int i = 0; i < permission.split("\\.").length; i++) {
				// For "a.b.c", i=0 tries "a.*", i=1 joins the first two segments to try "a.b.*",
				// and i=2 tries "a.b.c.*". A bare "*" entry is never matched, because every
				// candidate ends in ".*".
				String tmpPerm = permission.split("\\.")[i] + ".*";
				List<String> tmpList = new ArrayList<String>();
				for(String str : permission.split("\\.")) {
					tmpList.add(str);
				}
				if(i > 0) {
					String tmpString = tmpList.get(0);
					for(String str : tmpList.subList(1, i + 1)) {
						tmpString += ("." + str);
					}
					tmpPerm = tmpString + ".*";
				}
				if(perms.contains(tmpPerm)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Same lookup, keyed directly by UUID, so it also answers for players who are not online.
	 */
	public synchronized boolean hasPermission(UUID p, String permission) {
		final List<String> perms = this.getPermissionData().getStringList("Data." + p.toString());
		if(perms != null && !perms.isEmpty()) {
			if(perms.contains(permission)) {
				return true;
			}
			// check wildcard parent nodes such as "a.*" and "a.b.*"
			for(int i = 0; i < permission.split("\\.").length; i++) {
				String tmpPerm = permission.split("\\.")[i] + ".*";
				List<String> tmpList = new ArrayList<String>();
				for(String str : permission.split("\\.")) {
					tmpList.add(str);
				}
				if(i > 0) {
					String tmpString = tmpList.get(0);
					for(String str : tmpList.subList(1, i + 1)) {
						tmpString += ("." + str);
					}
					tmpPerm = tmpString + ".*";
				}
				if(perms.contains(tmpPerm)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Same lookup for an OfflinePlayer, using only its UUID.
	 */
	public synchronized boolean hasPermission(OfflinePlayer p, String permission) {
		final List<String> perms = this.getPermissionData().getStringList("Data." + p.getUniqueId().toString());
		if(perms != null && !perms.isEmpty()) {
			if(perms.contains(permission)) {
				return true;
			}
			// check wildcard parent nodes such as "a.*" and "a.b.*"
			for(int i = 0; i < permission.split("\\.").length; i++) {
				String tmpPerm = permission.split("\\.")[i] + ".*";
				List<String> tmpList = new ArrayList<String>();
				for(String str : permission.split("\\.")) {
					tmpList.add(str);
				}
				if(i > 0) {
					String tmpString = tmpList.get(0);
					for(String str : tmpList.subList(1, i + 1)) {
						tmpString += ("." + str);
					}
					tmpPerm = tmpString + ".*";
				}
				if(perms.contains(tmpPerm)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Replaces the player's stored list with the names of their current effective permissions,
	 * then saves the whole file.
	 */
	public synchronized void setPlayerPermissions(Player p) {			
		List<String> permissions = new ArrayList<String>();
		for(PermissionAttachmentInfo perm : p.getEffectivePermissions()) {
			permissions.add(perm.getPermission());
		}
		
		this.getPermissionData().set("Data." + p.getUniqueId(), permissions);
		
		this.savePermissionData();
	}
	
	/**
	 * Calls setPlayerPermissions for each online player, so the file is written once per player.
	 */
	public void setAllPlayerPermission() {
		for(Player p : Bukkit.getOnlinePlayers()) {
			setPlayerPermissions(p);
		}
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

	public void setPermissionData(FileConfiguration permissionData) {
		this.permissionData = permissionData;
	}

	public void savePermissionData() {
		try {
			permissionData.save(permissionDataFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must run before any check or save, because both fields stay null until this point. A missing
	 * file is created empty before it is loaded.
	 */
	public void initialize() {		
		permissionDataFile = new File(Core.instance.getDataFolder(), "permissiondata.yml");
		if(!permissionDataFile.exists()) {
			try {
				permissionDataFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		permissionData = YamlConfiguration.loadConfiguration(permissionDataFile);
		
		// Runs once, off the main thread, 60 ticks later (about three seconds at the normal 20
		// ticks per second).
		new BukkitRunnable() {
			
			@Override
			public void run() {
				setAllPlayerPermission();
				
			}
		}.runTaskLaterAsynchronously(Core.instance, 60L);
	}
}
