package com.quadenex.discordmc;

import org.junit.jupiter.api.Test;

class ChatTest extends PluginTest {

    @Test
    void discordMessagesReachPlayersWithTheChannelPermission() throws Exception {
        start(null);
        join("Alice discordmc.channel.general");
        join("Dave discordmc.channel.news");
        discord("say general Bob hi there");
        await("[to Alice]", "§9[general] §fBob§7: hi there");
        awaitNextChatRequest();
        assertNoLine("[to Dave]", "hi there");
    }

    @Test
    void inChannelModeOnlyThoseWhoJoinedGetTheMessages() throws Exception {
        start("Settings:\n  discordChat:\n    useChannelMode: true\n");
        join("Alice discordmc.channel.general discordmc.channels.general");
        join("Eve discordmc.channel.general");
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
        await("chatresponse #general: Alice just said: hello discord");
        assertNoLine("just said: before");
    }

    @Test
    void inChannelModeChatGoesToThePlayersChannelAndMinecraftChatToItsOwn() throws Exception {
        start("Settings:\n  discordChat:\n    useChannelMode: true\n  minecraftChat:\n    enabled: true\n");
        join("Alice discordmc.minecraftchat discordmc.channels.news");
        joinChannel("Alice", "news");

        console("chat Alice hello news");
        await("chatresponse #news: Alice just said: hello news");
        await("chatresponse #minecraft: Alice just said: hello news");
    }
}
