package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadenex.discordmc.commands.DiscordMCCommand;
import com.quadenex.discordmc.modules.LagMeter;
import com.quadenex.discordmc.util.PermissionHandler;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RulesTest extends PluginTest {

    @BeforeEach
    void startPlugin() throws Exception {
        start(null);
    }

    @Test
    void permissionNodesAndTheirParentWildcards() {
        PermissionHandler permissions = Core.instance.permissionHandler;
        UUID alice = join("Alice");
        UUID bob = join("Bob");
        UUID nobody = UUID.randomUUID();
        // Nodes are written straight into the handler's data under Data.<uuid>: Alice gets one
        // exact node and one wildcard, and Bob gets an empty list.
        permissions.getPermissionData().set("Data." + alice, List.of("discordmc.verify", "discordmc.channel.*"));
        permissions.getPermissionData().set("Data." + bob, List.of());

        // For Alice, discordmc.channel.* grants discordmc.channel.general, deeper nodes such as
        // its .extra child, and discordmc.channel itself. It does not grant discordmc.lag or the
        // bare discordmc.
        String[][] cases = {
                {"discordmc.verify", "true"},
                {"discordmc.lag", "false"},
                {"discordmc.channel.general", "true"},
                {"discordmc.channel.general.extra", "true"},
                {"discordmc", "false"},
                {"discordmc.channel", "true"},
        };
        Player player = Bukkit.getPlayer(alice);
        // Each node is checked through the Player, UUID and OfflinePlayer overloads, which must
        // agree; the node is used as the failure message.
        for (String[] node : cases) {
            boolean expected = Boolean.parseBoolean(node[1]);
            assertEquals(expected, permissions.hasPermission(player, node[0]), node[0]);
            assertEquals(expected, permissions.hasPermission(alice, node[0]), node[0]);
            assertEquals(expected, permissions.hasPermission(Bukkit.getOfflinePlayer(alice), node[0]), node[0]);
        }
        permissions.getPermissionData().set("Data." + alice, List.of("discordmc.*"));
        assertTrue(permissions.hasPermission(alice, "discordmc.channel.general"));

        assertEquals(false, permissions.hasPermission(bob, "discordmc.verify"), "an empty list denies");
        assertEquals(false, permissions.hasPermission(Bukkit.getPlayer(bob), "discordmc.verify"), "an empty list denies");
        // A UUID with no Data entry at all is denied, as Bob's empty list is.
        assertEquals(false, permissions.hasPermission(nobody, "discordmc.verify"), "no entry denies");
    }

    @Test
    void lagMeterRoundsAndMeasuresLoadAgainst20Tps() {
        LagMeter meter = Core.instance.lagMeter;
        // Rounds half up at the given number of places: 19.987 gives 19.99, 19.984 gives 19.98,
        // and 19.995 carries to 20.0.
        assertEquals(19.99, meter.round(19.987, 2));
        assertEquals(19.98, meter.round(19.984, 2));
        assertEquals(20.0, meter.round(19.995, 2));
        assertEquals(20.0, meter.round(19.6, 0));
        assertThrows(IllegalArgumentException.class, () -> meter.round(1, -1));

        double tps = meter.getTps(0);
        assertEquals(server.recentTps[0], tps, 0.05);
        // Load is 100 - tps * 5, so 19.9 tps reads as 0.5 percent. The tolerances allow for the
        // average moving between the separate reads.
        assertEquals(meter.round(100 - tps * 5, 2), meter.getPercentage(0), 0.02);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> meter.getTps(3));
    }

    @Test
    void tokensHaveTheAskedLengthFromTheAlphanumericAlphabet() {
        DiscordMCCommand command = new DiscordMCCommand();
        // A zero length gives an empty string. Fifty five-character draws must use only digits and
        // ASCII letters.
        assertEquals("", command.getToken(0));
        for (int i = 0; i < 50; i++) {
            assertTrue(command.getToken(5).matches("[0-9A-Za-z]{5}"));
        }
        assertEquals(64, command.getToken(64).length());
    }

    @Test
    void colourCodesInARegexReplacementAreTranslated() {
        join("Alice");
        Core.instance.messageHandler.sendMessageWithRegex(Bukkit.getPlayer("Alice"), "error-player-not-found", "%target%", "&dZed");
        // The &d in the replacement is translated to §d, so the template's §e is followed by the
        // replacement's own colour.
        await("[to Alice] §9[DiscordMC]§r §cPlayer §e§dZed §cwas not found.");
    }
}
