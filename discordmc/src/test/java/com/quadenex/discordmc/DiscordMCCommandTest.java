/*
 * Runs each discordmc subcommand as a player or as the console against a fresh plug-in. It checks
 * the answers, the token requests the bot receives, and the chat and channel state left in
 * Core.instance.
 */
package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DiscordMCCommandTest extends PluginTest {

    @BeforeEach
    void startPlugin() throws Exception {
        start(null);
    }

    @Test
    void verifyServerFromPlayerAndConsoleRegistersTheToken() {
        join("Alice discordmc.verifyserver");
        join("Bob");
        // Both registrations below must name this server's id.
        String serverId = Core.instance.serverId.toString();

        String token = token("Alice", "verifyserver");
        await("[to Alice]", "Type this in your Discord server");
        await("registertoken: token " + token + " links server " + serverId);

        // Marking first keeps the earlier token line from matching the console's awaits.
        mark();
        console("discordmc verifyserver");
        String consoleToken = awaitGroup("!verifyserver §9§l(\\w+)", "!verifyserver");
        // Each verifyserver run makes a new token.
        assertTrue(!consoleToken.equals(token));
        await("registertoken: token " + consoleToken + " links server " + serverId);

        mark();
        console("cmd Bob discordmc verifyserver");
        await("[to Bob]", "You do not have permission to do that.");
        // Without the permission no token is created or registered.
        assertNoLine("registertoken");
    }

    @Test
    void verifyRegistersTheTokenForThePlayer() throws Exception {
        UUID alice = join("Alice discordmc.verify");
        String token = token("Alice", "verify");
        await("[to Alice]", "Type this in Discord to link your account:");
        await("registerusertoken: token " + token + " links player " + alice);

        // With the bot unreachable, the send waits for it off the main thread: the next command is answered at once.
        bot.stop();
        console("cmd Alice discordmc verify");
        // Timed from the verify call's return; a main thread blocked on the unreachable bot would
        // push the lag answer past 3000 ms.
        long start = System.currentTimeMillis();
        console("cmd Alice discordmc lag");
        await("[to Alice]", "You do not have permission to do that.");
        assertTrue(System.currentTimeMillis() - start < 3000, "the main thread waited for the bot");
    }

    @Test
    void channelsListsTheChannelsTheBotSent() {
        join("Alice discordmc.channels");
        // Channels are known only after the bot announces them, and the listing needs both.
        discord("channel general");
        discord("channel news");
        await("Found new channel: news");

        mark();
        console("cmd Alice discordmc channels");
        await("[to Alice]", "The Discord channels you can follow:");
        await("[to Alice]", "- §egeneral");
        await("[to Alice]", "- §enews");
    }

    @Test
    void joinSetsTheChannelAndTurnsChatOn() {
        join("Alice discordmc.channels.news");
        discord("channel news");
        await("Found new channel: news");

        console("cmd Alice discordmc join news");
        await("[to Alice]", "You joined the channel.");
        await("[to Alice]", "Your chat now goes to Discord, in your channel.");
        assertEquals("news", Core.instance.discordChat.getPlayerChannel(Bukkit.getPlayer("Alice")));
        assertTrue(Core.instance.discordChat.isChatting(Bukkit.getPlayer("Alice")));

        mark();
        console("cmd Alice discordmc join sports");
        await("[to Alice]", "That channel does not exist.");
        // Since the mark, "sports" is unknown and "News" differs in case from "news", so both give
        // the refusal: two lines.
        console("cmd Alice discordmc join News");
        awaitCount(2, "[to Alice]", "That channel does not exist.");
    }

    @Test
    void leaveAndChatToggle() {
        join("Alice discordmc.channels.news discordmc.leave discordmc.minecraftchat");
        joinChannel("Alice", "news");

        console("cmd Alice discordmc leave");
        await("[to Alice]", "You left your channel.");
        assertTrue(!Core.instance.discordChat.isChatting(Bukkit.getPlayer("Alice")), "leaving turns chat off");
        // Leaving a second time finds no channel, as the first leave cleared it.
        console("cmd Alice discordmc leave");
        await("[to Alice]", "You are not in a channel.");

        // The chat toggle flips each time: on, then off.
        console("cmd Alice discordmc chat");
        await("[to Alice]", "Your chat now goes to Discord.");
        console("cmd Alice discordmc chat");
        await("[to Alice]", "Your chat no longer goes to Discord.");
    }

    @Test
    void lagShowsTheMeasuredTps() {
        join("Alice discordmc.lag");
        console("cmd Alice discordmc lag");
        // Each group takes the number after the colon and colour code, for example 19.80 from
        // "1m:§e 19.80".
        double tps = Double.parseDouble(awaitGroup("1m:§e (\\S+)", "[to Alice]", "TPS: 1m:"));
        double load = Double.parseDouble(awaitGroup("1m:§e (\\S+)%", "[to Alice]", "Percentage: 1m:"));
        assertEquals(server.recentTps[0], tps, 0.05);
        // The load is what the TPS lacks from 20, five percent per tick: at 19.5 TPS it is 100 -
        // 97.5 = 2.5%.
        assertEquals(100 - tps * 5, load, 0.01);
        await("[to Alice]", "§a5m:§e ", " §a15m:§e ");
    }

    @Test
    void wrongUseIsRefused() {
        // Alice is an operator, so the refusals below come from the argument checks.
        join("Alice op");
        console("cmd Alice discordmc lag");
        console("cmd Alice discordmc nonsense");
        console("cmd Alice discordmc join a b");
        console("cmd Alice discordmc leave now");
        console("discordmc lag");
        console("discordmc");
        // The two console calls get the players-only answer. Nonsense, join with two names and
        // leave with an argument make three unknown-argument answers.
        awaitCount(2, "This command is only usable by players!");
        assertEquals(3, count("[to Alice]", "Unknown argument."));
        // Each answer is the command's own: the server adds no usage text, for a good or a wrong use.
        assertNoLine("[to Alice] /discordmc");
    }
}
