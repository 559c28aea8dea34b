/*
 * Stand-in for a Minecraft server running Bukkit plug-ins, not the real server: it loads one
 * plug-in, ticks 20 times a second, runs the plug-in's tasks and takes players, chat and commands on
 * its console. Started as: java -jar minecraft-server-standin.jar <plug-in jar>
 */
package org.bukkit.craftbukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftServer {

    private static final long TICK_NANOS = 50_000_000L;
    /** How much of each average stays at each one-second update: 1, 5 and 15 minutes. */
    private static final double[] KEEP = {Math.exp(-1 / 60D), Math.exp(-1 / 300D), Math.exp(-1 / 900D)};

    /** The 1-, 5- and 15-minute averages of the ticks per second that the tick loop measures. */
    public final double[] recentTps = {20, 20, 20};

    private static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long dueTick;
        final boolean async;
        volatile Future<?> future;

        Task(JavaPlugin plugin, Runnable runnable, long dueTick, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.async = async;
        }
    }

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, CraftPlayer> known = new ConcurrentHashMap<>();
    private final Map<UUID, CraftPlayer> online = new ConcurrentHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(16, runnable -> {
        Thread thread = new Thread(runnable, "Server async task");
        thread.setDaemon(true);
        return thread;
    });
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private volatile long tick;
    private volatile boolean running = true;

    /**
     * @param folder the folder the server runs in; plug-ins keep their data under its plugins/
     */
    public CraftServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !new File(args[0]).isFile()) {
            System.err.println("Usage: java -jar minecraft-server-standin.jar <plug-in jar>");
            System.exit(2);
        }
        // Quiets the warning that the plug-in's Jetty client prints at each connection.
        System.setProperty("org.eclipse.jetty.util.ssl.LEVEL", "OFF");
        CraftServer server = new CraftServer(new File("."));
        URL jar = new File(args[0]).toURI().toURL();
        server.loadPlugin(new URLClassLoader(new URL[] {jar}, CraftServer.class.getClassLoader()));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.console(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.console("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /**
     * Reads plugin.yml through the loader, makes the main class, gives it plugins/<name>/ as its data
     * folder and enables it.
     */
    public void loadPlugin(ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            if (yml == null) {
                throw new IOException("The plug-in has no plugin.yml");
            }
            description = new PluginDescriptionFile(yml);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot make " + description.getMain(), e);
        }
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        pluginManager.addPlugin(plugin);
        System.out.println("Enabling " + description.getName() + " " + description.getVersion());
        pluginManager.enablePlugin(plugin);
    }

    /**
     * The tick loop, on the server's main thread, until stop: runs the due tasks and console lines,
     * and measures the ticks per second. Then it disables the plug-ins.
     */
    public void run() {
        long start = System.nanoTime();
        long lastSecond = start - TICK_NANOS;
        while (running) {
            tick++;
            for (Task task : tasks) {
                if (!task.async && task.dueTick <= tick && tasks.remove(task)) {
                    runSafely(task.runnable);
                }
            }
            while (running && !consoleLines.isEmpty()) {
                String line = consoleLines.poll();
                runSafely(() -> handle(line));
            }
            if (tick % 20 == 0) {
                long now = System.nanoTime();
                double tps = 20 * 1e9 / (now - lastSecond);
                lastSecond = now;
                for (int i = 0; i < recentTps.length; i++) {
                    recentTps[i] = recentTps[i] * KEEP[i] + tps * (1 - KEEP[i]);
                }
            }
            long wait = start + tick * TICK_NANOS - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    running = false;
                }
            }
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        asyncPool.shutdown();
        System.out.println("Server stopped");
    }

    /**
     * One line of the console. Chat is fired at once, on the caller's thread; every other line runs
     * on the main thread at its next tick.
     */
    public void console(String line) {
        String[] words = line.trim().split(" +", 3);
        if (words[0].equals("chat") && words.length == 3) {
            CraftPlayer player = online(words[1]);
            if (player != null) {
                pluginManager.callEvent(new AsyncPlayerChatEvent(player, words[2]));
                // Prints the original words whatever listeners did with the event. A Bukkit server
                // sends the event's own message and format instead, and sends nothing when the
                // event is cancelled.
                System.out.println("<" + player.getName() + "> " + words[2]);
            }
        } else if (!line.isBlank()) {
            consoleLines.add(line.trim());
        }
    }

    private void handle(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> {
                if (words.length < 2) {
                    System.out.println("Usage: join <name> [op] [permission ...]");
                    return;
                }
                CraftPlayer player = known.computeIfAbsent(words[1].toLowerCase(), name -> new CraftPlayer(words[1], CraftPlayer.offlineId(words[1])));
                boolean op = words.length > 2 && words[2].equals("op");
                player.setRights(op, Arrays.asList(words).subList(op ? 3 : 2, words.length));
                online.put(player.getUniqueId(), player);
                System.out.println(player.getName() + " joined the game");
            }
            case "quit" -> {
                CraftPlayer player = online(words.length > 1 ? words[1] : "");
                if (player != null) {
                    online.remove(player.getUniqueId());
                    System.out.println(player.getName() + " left the game");
                }
            }
            case "cmd" -> {
                String[] parts = line.split(" +", 3);
                CraftPlayer player = online(parts.length > 1 ? parts[1] : "");
                if (player != null && parts.length == 3) {
                    // The event is made with neither player nor message, and the command runs
                    // regardless of it. In Bukkit, a listener can change the command line or
                    // cancel the command through this event.
                    pluginManager.callEvent(new PlayerCommandPreprocessEvent());
                    dispatchCommand(player, parts[2]);
                }
            }
            case "stop" -> running = false;
            default -> dispatchCommand(console, line);
        }
    }

    private CraftPlayer online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            System.out.println("No player " + name + " is online");
        }
        return (CraftPlayer) player;
    }

    private static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs "label args..." (a leading slash is dropped) through the command's executor. When the
     * executor returns false, the sender gets the command's usage, "/label", as a server sends it.
     */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        Command command = pluginManager.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("/" + words[0]);
        }
    }

    public void scheduleSync(JavaPlugin plugin, Runnable runnable, long delay) {
        tasks.add(new Task(plugin, runnable, tick + Math.max(delay, 1), false));
    }

    /**
     * Runs the task on another thread after the delay, then every period ticks when period > 0.
     */
    public void scheduleAsync(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, 0, true);
        tasks.add(task);
        // Delay and period become wall-clock milliseconds, 50 per tick, so async tasks keep time
        // even when the tick loop lags. Bukkit's scheduler instead starts async tasks from its
        // main-thread tick count.
        long delayMillis = delay * TICK_NANOS / 1_000_000;
        task.future = period > 0
                ? asyncPool.scheduleAtFixedRate(() -> runSafely(runnable), delayMillis, period * TICK_NANOS / 1_000_000, TimeUnit.MILLISECONDS)
                : asyncPool.schedule(() -> {
                    tasks.remove(task);
                    runSafely(runnable);
                }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void cancelTasks(JavaPlugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin && tasks.remove(task) && task.future != null) {
                task.future.cancel(false);
            }
        }
    }

    /**
     * LagMeter calls this by reflection and reads recentTps from what it returns.
     */
    public CraftServer getServer() {
        return this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /**
     * Only an exact name, ignoring case, is found here. Bukkit's getPlayer(String) also falls back
     * to an online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        CraftPlayer player = known.values().stream().filter(each -> each.getUniqueId().equals(id)).findFirst().orElse(null);
        return player != null ? player : new CraftPlayer(null, id);
    }
}
