package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ReportCommandTest extends PluginTest {

    @Test
    void reportCountsAndSendsTheReasonToTheReportChannel() throws Exception {
        start(null);
        join("Alice discordmc.report");
        UUID carl = join("Carl");

        console("cmd Alice report Carl spam bot");
        await("[to Alice]", "You reported §eCarl§a.");
        await("sendinchannel #reports: Alice just reported Carl  spam bot | Reported Player: Carl | Reported: 1 time(s)"
                + " | Reported UUID: " + carl);
        // Counts are stored under Data.<uuid>, so reloading the file after the first report reads
        // 1.
        assertEquals(1, YamlConfiguration.loadConfiguration(config().toFile()).getInt("Data." + carl));

        // A lowercase name still finds Carl, and the same UUID's count goes from 1 to 2.
        console("cmd Alice report carl again");
        await("sendinchannel #reports: Alice just reported Carl  again | Reported Player: Carl | Reported: 2 time(s)");
        assertEquals(2, YamlConfiguration.loadConfiguration(config().toFile()).getInt("Data." + carl));
    }

    @Test
    void wrongReportsAreRefused() throws Exception {
        start(null);
        join("Alice discordmc.report");
        join("Bob");
        join("Carl");

        console("cmd Alice report Alice spam");
        await("[to Alice]", "You can not report yourself.");
        console("cmd Alice report Zed spam");
        await("[to Alice]", "Player §eZed §cwas not found.");
        console("cmd Alice report Carl");
        await("[to Alice]", "Use /report <player> <reason>.");
        console("cmd Bob report Carl spam");
        await("[to Bob]", "You do not have permission to do that.");
        // Without the cmd prefix, the line runs as the console, which is refused because it is not
        // a player.
        console("report Carl spam");
        await("Only players are able to use this command!");
        // None of the refused reports may reach a channel.
        assertNoLine("sendinchannel");
    }
}
