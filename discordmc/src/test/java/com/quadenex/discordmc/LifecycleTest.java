/*
 * Checks the plug-in's life with the server: the defaults and server id written on enable, the
 * join and leave messages to the bot, and the timed server switch. It also covers reloading the
 * config and the delayed permission snapshot.
 */
package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTest {

    @Test
    void enableWritesConfigAndJoinsTheBotAndDisableLeavesIt() throws Exception {
        start(null);
        String config = read(config());
        // The id is cut from the "serverId: " line of the written config.
        UUID serverId = UUID.fromString(config.replaceAll("(?s).*serverId: (\\S+).*", "$1"));
        assertTrue(config.contains("basicChannel: general"), "defaults are written");
        await("[server " + serverId + "] serverjoin: online, verify role Verified");

        mark();
        server.getPluginManager().disablePlugin(Core.instance);
        // Disabling sends the offline message under the same server id.
        await("[server " + serverId + "] serverdc: offline");
    }

    @Test
    void serverIdStaysAcrossRestarts() throws Exception {
        // A given id is kept, not replaced by a new one.
        start("serverId: 0c2a4b46-6a6e-4c2f-9f32-2d6bf0e9d3a1\n");
        assertEquals("0c2a4b46-6a6e-4c2f-9f32-2d6bf0e9d3a1", Core.instance.serverId.toString());
    }

    @Test
    void switchesTheBotServerEvery200Ticks() throws Exception {
        long before = System.nanoTime();
        start(null);
        mark();
        await("serverdc: offline");
        double seconds = (System.nanoTime() - before) / 1e9;
        await("serverjoin: online");
        // 200 ticks are 10 s at 20 ticks per second. The clock starts before start, so start's own
        // wait for the first switch is included, and 9 to 15 s allows for start-up and scheduling.
        assertTrue(seconds > 9 && seconds < 15, "switched after " + seconds + " s");
    }

    @Test
    void reloadReadsTheConfigFromDisk() throws Exception {
        start(null);
        join("Alice op");
        // Only the file on disk changes, so the new text shows only if reload reads it again.
        Files.writeString(config(), read(config()).replace("'&cUnknown argument.", "'&cNo such subcommand."));

        console("cmd Alice discordmc reload");
        await("[to Alice]", "Succesfully reloaded the plugin!");
        mark();
        console("cmd Alice discordmc nonsense");
        await("[to Alice]", "No such subcommand.");
    }

    @Test
    void snapshotsPermissionsOf60TicksAfterEnable() throws Exception {
        start(null);
        UUID alice = join("Alice discordmc.verify discordmc.lag");
        long end = System.currentTimeMillis() + 10_000;
        // The snapshot is written off the main thread 60 ticks after enable, so the file is polled
        // for Alice's id for up to 10 s.
        while (!Files.exists(config().resolveSibling("permissiondata.yml"))
                || !read(config().resolveSibling("permissiondata.yml")).contains(alice.toString())) {
            assertTrue(System.currentTimeMillis() < end, "no snapshot");
            sleep(50);
        }
        String data = read(config().resolveSibling("permissiondata.yml"));
        assertTrue(data.contains("- discordmc.verify") && data.contains("- discordmc.lag"), data);
    }
}
