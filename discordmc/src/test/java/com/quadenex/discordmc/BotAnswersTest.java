/*
 * Drives bot replies into the plug-in and checks what they produce: commands run from Discord, lag
 * reports and error messages. Each test starts with a fresh plug-in. link ties a Discord id to a
 * player through the token the plug-in registers.
 */
package com.quadenex.discordmc;

import com.quadenex.discordmc.sockets.ConnectionSocket;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BotAnswersTest extends PluginTest {

    @BeforeEach
    void startPlugin() throws Exception {
        start(null);
    }

    /** Links the Discord user to the player, through the plug-in's verify and the bot's !verify. */
    private void link(String discordId, String player) {
        String token = token(player, "verify");
        await("registerusertoken: token " + token);
        discord("verify " + discordId + " " + token);
    }

    @Test
    void discordCommandsRunAsThePlayerOrTheConsoleOrAreRefused() {
        join("Alice discordmc.verify discordmc.minecraftchat");
        join("Olga op");
        join("Nick discordmc.verify");
        link("11", "Alice");
        link("22", "Olga");
        link("33", "Nick");
        // Olga and Nick go offline, so Olga's command must run through the console as an operator
        // and Nick's must be refused.
        console("quit Olga");
        console("quit Nick");
        await("Nick left the game");

        mark();
        discord("run 11 900 discordmc chat");
        await("[to Alice]", "Your chat now goes to Discord.");
        await("commandresponse #900 to 11: <@11>, succesfully used the command!");

        discord("run 22 900 discordmc verifyserver");
        // The token line is matched from its start with no "[to" prefix, since the console, not
        // Olga, ran the command.
        String token = awaitGroup("^§9\\[DiscordMC\\]§r §e!verifyserver §9§l(\\w+)", "!verifyserver");
        await("registertoken: token " + token);
        await("commandresponse #900 to 22: <@22>, succesfully used the command!");

        discord("run 33 900 discordmc verify");
        await("commandresponse #900 to 33: <@33>, you have to be online on the server or op to use commands from Discord!");
        assertNoLine("[to Nick]");
    }

    @Test
    void lagReportGoesBackWithTheTpsFields() {
        discord("lag 7");
        await("lagreport 7: Lag report Current load on server | TPS: 1m: ", " 5m: ", " | Load %: 1m: ");
    }

    @Test
    void botErrorsShowOnTheConsoleButEmptyQueuesDoNot() {
        discord("error Bot is down");
        await("§c[DiscordMC] Bot is down");
        discord("outdated");
        await("§c[DiscordMC] Outdated plugin version, please update!");

        // The two queue errors are fed straight to onMessage; a socket built with an empty message
        // is enough, as onMessage uses no session.
        new ConnectionSocket("").onMessage("[COMMANDQUEUEERROR]:Command queue is broken");
        await("§c[DiscordMC] Command queue is broken");
        new ConnectionSocket("").onMessage("[MESSAGEQUEUEERROR]:Message queue is broken");
        await("§c[DiscordMC] Message queue is broken");

        // One command request and one chat request are awaited first, so the absence checks run
        // after a polling round of each kind.
        await("commandrequest: 0 command(s)");
        await("chatrequest: 0 message(s)");
        assertNoLine("Error occured getting");
        assertNoLine("might be empty");
    }
}
