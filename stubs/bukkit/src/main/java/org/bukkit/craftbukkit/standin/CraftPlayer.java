/*
 * Stand-in for a Minecraft server's player, not the real one: a name, an offline-mode UUID, op or
 * not, and the permission nodes given on the stand-in's console.
 */
package org.bukkit.craftbukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class CraftPlayer implements Player {

    private final String name;
    private final UUID id;
    private volatile boolean op;
    private volatile Set<String> permissions = Set.of();

    public CraftPlayer(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    /**
     * The UUID an offline-mode server gives a name.
     */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setRights(boolean op, List<String> permissions) {
        this.op = op;
        this.permissions = new LinkedHashSet<>(permissions);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    /**
     * An op holds every permission; anyone else holds exactly the nodes given.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> effective = new LinkedHashSet<>();
        for (String permission : permissions) {
            effective.add(new PermissionAttachmentInfo(permission));
        }
        return effective;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOp() {
        return op;
    }
}
