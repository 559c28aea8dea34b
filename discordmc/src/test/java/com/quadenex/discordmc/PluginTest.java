package com.quadenex.discordmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.craftbukkit.standin.CraftPlayer;
import org.bukkit.craftbukkit.standin.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.bot.BotServer;

/**
 * Runs the plug-in as the program joins it: the Minecraft server stand-in loads and enables Core
 * from the test class path, and the Discord bot stand-in answers on localhost 3000-3002. Both print
 * to System.out, which is read here line by line.
 */
abstract class PluginTest {

    private static final List<String> LINES = new ArrayList<>();
    private static final long WAIT_MILLIS = 20_000;

    static {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                original.write(b);
                synchronized (LINES) {
                    if (b == '\n') {
                        LINES.add(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    @TempDir
    Path folder;
    BotServer bot;
    CraftServer server;
    private Thread mainThread;
    private int mark;

    /**
     * Starts the bot, then the server with the plug-in; configYaml, when given, is written to the
     * plug-in's config.yml first and the jar's defaults fill in the rest.
     */
    void start(String configYaml) throws Exception {
        if (configYaml != null) {
            Files.createDirectories(folder.resolve("plugins/DiscordMC"));
            Files.writeString(config(), configYaml);
        }
        synchronized (LINES) {
            LINES.clear();
        }
        mark = 0;
        bot = new BotServer();
        bot.start();
        server = new CraftServer(folder.toFile());
        server.loadPlugin(getClass().getClassLoader());
        mainThread = new Thread(server::run, "Server thread");
        mainThread.start();
        // The first server switch runs at once: serverjoin, serverdc, then serverjoin again.
        awaitCount(2, "serverjoin: online");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.console("stop");
            mainThread.join(WAIT_MILLIS);
        }
        if (bot != null) {
            bot.stop();
        }
    }

    Path config() {
        return folder.resolve("plugins/DiscordMC/config.yml");
    }

    /** A player comes online, as the server console's join line has it. */
    UUID join(String nameAndRights) {
        console("join " + nameAndRights);
        String name = nameAndRights.split(" ")[0];
        await(name + " joined the game");
        return CraftPlayer.offlineId(name);
    }

    void console(String line) {
        server.console(line);
    }

    void discord(String line) {
        bot.console(line);
    }

    /** Later awaits look only at lines printed after this call. */
    void mark() {
        synchronized (LINES) {
            mark = LINES.size();
        }
    }

    /** Waits for a line, printed since the mark, that holds all of the texts, and returns it. */
    String await(String... texts) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            synchronized (LINES) {
                for (String line : LINES.subList(mark, LINES.size())) {
                    if (holdsAll(line, texts)) {
                        return line;
                    }
                }
            }
            sleep(20);
        }
        return fail("No line with " + String.join(" and ", texts));
    }

    /** Waits until at least that many lines, printed since the mark, hold all of the texts. */
    void awaitCount(long expected, String... texts) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (count(texts) < expected) {
            assertTrue(System.currentTimeMillis() < end, "Fewer than " + expected + " lines with " + String.join(" and ", texts));
            sleep(20);
        }
    }

    /** Waits for the bot's next chat request, by which the plug-in has handled the answers to the one before. */
    void awaitNextChatRequest() {
        awaitCount(count("chatrequest:") + 2, "chatrequest:");
    }

    /** Counts the lines, printed since the mark, that hold all of the texts. */
    long count(String... texts) {
        synchronized (LINES) {
            return LINES.subList(mark, LINES.size()).stream().filter(line -> holdsAll(line, texts)).count();
        }
    }

    void assertNoLine(String... texts) {
        assertEquals(0, count(texts), "Lines with " + String.join(" and ", texts));
    }

    /** The first group of the pattern in the awaited line. */
    String awaitGroup(String regex, String... texts) {
        Matcher matcher = Pattern.compile(regex).matcher(await(texts));
        if (!matcher.find()) {
            fail(regex + " not found");
        }
        return matcher.group(1);
    }

    /** The bot announces the channel, then the player joins it. */
    void joinChannel(String player, String channel) {
        discord("channel " + channel);
        await("Found new channel: " + channel);
        console("cmd " + player + " discordmc join " + channel);
        await("[to " + player + "]", "You joined the channel.");
    }

    /** Runs the command as the player and waits for its token line. */
    String token(String player, String subcommand) {
        mark();
        console("cmd " + player + " discordmc " + subcommand);
        return awaitGroup("!" + subcommand + " §9§l(\\w+)", "[to " + player + "]", "!" + subcommand);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(Path file) throws IOException {
        return Files.readString(file);
    }

    private static boolean holdsAll(String line, String[] texts) {
        for (String text : texts) {
            if (!line.contains(text)) {
                return false;
            }
        }
        return true;
    }
}
