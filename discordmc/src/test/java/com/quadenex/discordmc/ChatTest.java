/*
 * Checks chat in both directions. Discord messages reach only players allowed in, or joined to,
 * the channel. Player chat reaches the Discord channels that the config's channel mode selects.
 */
package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChatTest extends PluginTest {

    @Test
    void discordMessagesReachPlayersWithTheChannelPermission() throws Exception {
        start(null);
        join("Alice discordmc.channels.general");
        join("Dave discordmc.channels.news");
        // The text holds the separator of the bot's chat lines, and "]:".
        discord("say general Bob このゲーム [1]: hi there");
        // The split limits in the reply parsing keep the whole text, separator and "]:" included,
        // in the message.
        await("[to Alice]", "§9[general] §fBob§7: このゲーム [1]: hi there");
        // After the next chat request the reply has been handled, so Dave's missing line is a real
        // absence.
        awaitNextChatRequest();
        assertNoLine("[to Dave]", "hi there");
    }

    @Test
    void inChannelModeOnlyThoseWhoJoinedGetTheMessages() throws Exception {
        start("Settings:\n  discordChat:\n    useChannelMode: true\n");
        join("Alice discordmc.channels.general");
        // Eve has the channel permission but never joins, which in channel mode is what keeps her
        // out.
        join("Eve discordmc.channels.general");
        joinChannel("Alice", "general");

        discord("say general Bob hi there");
        await("[to Alice]", "§fBob§7: hi there");
        awaitNextChatRequest();
        assertNoLine("[to Eve]", "hi there");
    }

    @Test
    void chatGoesToTheBasicChannelOnlyWhenChatIsOn() throws Exception {
        start(null);
        join("Alice discordmc.minecraftchat");
        console("chat Alice before");
        console("cmd Alice discordmc chat");
        await("[to Alice]", "Your chat now goes to Discord.");
        console("chat Alice hello discord");
        // With channel mode off, chat goes to the basic channel, general by default.
        await("chatresponse #general: Alice just said: hello discord");
        assertNoLine("just said: before");
        assertTrue(Core.instance.minecraftChat.messages.isEmpty(), "Minecraft chat is off, so nothing is queued for it");
    }

    @Test
    void inChannelModeChatGoesToThePlayersChannelAndMinecraftChatToItsOwn() throws Exception {
        start("Settings:\n  discordChat:\n    useChannelMode: true\n  minecraftChat:\n    enabled: true\n");
        join("Alice discordmc.minecraftchat discordmc.channels.news");
        joinChannel("Alice", "news");

        console("chat Alice hello news");
        await("chatresponse #news: Alice just said: hello news");
        // One chat line yields two responses, one for the player's channel and one for the
        // minecraft channel.
        await("chatresponse #minecraft: Alice just said: hello news");
    }
}
