// Stand-in for the Paper server API, written from the plugin's callers.
package standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.boss.SimpleBossBar;
import standin.entity.BaseEntity;
import standin.entity.ServerPlayer;
import standin.entity.WorldImpl;
import standin.inventory.SimpleInventory;

/**
 * The stand-in server: a main thread ticking 20 times a second that runs console lines, tasks and
 * entities. In-process use: {@code StandInServer server = StandInServer.start(folder);
 * server.loadPlugin(classLoader); server.run("join Alice"); server.received("Alice"); server.stop();}
 */
public final class StandInServer implements Server {
    private final File folder;
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Services services = new Services();
    private final Map<String, WorldImpl> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every player that ever joined, by lower-cased name; the online ones are in their world. */
    private final Map<String, ServerPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ConsoleSender console = new ConsoleSender();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Console commands = new Console(this);
    private final Thread mainThread;
    private volatile long tick;
    /** The last tick whose work (console lines, tasks, entities) is done. */
    private volatile long doneTick;
    private volatile boolean running = true;

    private StandInServer(File folder) {
        this.folder = folder;
        setUpLogging();
        worlds.put("world", new WorldImpl("world"));
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
    }

    /** Starts a server in a folder (plugins go to folder/plugins/<name>), with Vault, PlaceholderAPI and LuckPerms enabled. */
    public static StandInServer start(File folder) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.mainThread.start();
        server.call(() -> {
            server.plugins.addBuiltIn(new VaultPlugin(), "Vault");
            server.plugins.addBuiltIn(new PlaceholderApiPlugin(), "PlaceholderAPI");
            server.plugins.addBuiltIn(new LuckPermsPlugin(), "LuckPerms");
            server.plugins.enableAll();
        });
        return server;
    }

    /** Loads and enables the plugin whose plugin.yml the class loader holds (a test's class path). */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        return call(() -> {
            JavaPlugin plugin = plugins.load(loader);
            plugins.enableAll();
            return plugin;
        });
    }

    /** Loads every plugin jar, then enables them in dependency order. */
    public void loadPlugins(List<File> jars) {
        call(() -> {
            for (File jar : jars) plugins.loadJar(jar);
            plugins.enableAll();
        });
    }

    /** Runs one console line on the main thread and returns once it has run (wait lines return after their ticks). */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("wait ")) {
            long until = doneTick + Long.parseLong(trimmed.substring(5).trim());
            while (doneTick < until && running) sleep(5);
            return;
        }
        if (trimmed.equals("stop")) {
            stop();
            return;
        }
        call(() -> commands.run(trimmed));
    }

    /** Every line a player (or {@code CONSOLE}) was shown so far. */
    public List<String> received(String name) {
        if (name.equalsIgnoreCase("CONSOLE")) return console.received();
        ServerPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player == null ? List.of() : player.received();
    }

    /** Disables the plugins while the players are still online, then disconnects them (as a shutdown kicks them) and ends the main thread. */
    public void stop() {
        if (!running) return;
        call(() -> {
            plugins.disableAll();
            for (ServerPlayer player : allPlayers()) if (player.isOnline()) commands.run("quit " + player.getName());
        });
        running = false;
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public boolean isRunning() { return running; }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            tick++;
            try {
                Runnable work;
                while ((work = queue.poll()) != null) work.run();
                scheduler.tick(tick);
                for (WorldImpl world : allWorlds()) world.tick();
            } catch (Throwable error) {
                Logger.getLogger("").log(java.util.logging.Level.SEVERE, "Error on tick " + tick, error);
            }
            doneTick = tick;
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) sleep(left);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void call(Runnable runnable) {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Runs on the main thread and waits; errors are printed and rethrown. */
    private <T> T call(java.util.function.Supplier<T> supplier) {
        if (Thread.currentThread() == mainThread) return supplier.get();
        if (!running) throw new IllegalStateException("The server is stopped");
        CompletableFuture<T> future = new CompletableFuture<>();
        queue.add(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        }
    }

    private static void setUpLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        ConsoleHandler out = new ConsoleHandler() {
            { setOutputStream(System.out); }
        };
        out.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                StringBuilder line = new StringBuilder("[" + new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis()))
                        + " " + record.getLevel() + "]: " + name + formatMessage(record) + System.lineSeparator());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        root.addHandler(out);
    }

    File folder() { return folder; }

    Scheduler scheduler() { return scheduler; }

    Services services() { return services; }

    long currentTick() { return tick; }

    Plugins plugins() { return plugins; }

    private List<ServerPlayer> allPlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    private List<WorldImpl> allWorlds() {
        synchronized (worlds) {
            return List.copyOf(worlds.values());
        }
    }

    /** The default world. */
    WorldImpl mainWorld() { return worlds.get("world"); }

    /** A player by name, online or not, or null. */
    ServerPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    /** The player of this name, created on first join. */
    ServerPlayer playerFor(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ServerPlayer(name, mainWorld(),
                node -> plugins.grantedByDefault(node, false)));
    }

    /** An entity by its console id, in any world. */
    BaseEntity entity(int id) {
        for (WorldImpl world : allWorlds()) {
            for (Entity entity : world.getEntities()) if (((BaseEntity) entity).id() == id) return (BaseEntity) entity;
        }
        return null;
    }

    // ------------------------------------------------------------------ Server

    @Override public PluginManager getPluginManager() { return plugins; }

    @Override public BukkitScheduler getScheduler() { return scheduler; }

    @Override public ServicesManager getServicesManager() { return services; }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ", -1);
        PluginCommand command = plugins.command(words[0]);
        if (command == null && words[0].equalsIgnoreCase("say") && words.length > 1) {
            // The host's own say command, which plugins dispatch from configured reward commands.
            sendMessage(Component.text("[" + sender.getName() + "] " + commandLine.trim().substring(4)));
            return true;
        }
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        // A command that throws is logged and the sender gets the internal error line, and false
        // is returned. Bukkit's command map instead wraps the error in a CommandException that
        // reaches the caller of dispatchCommand.
        try {
            return command.execute(sender, words[0], args);
        } catch (Throwable error) {
            command.getPlugin().getLogger().log(java.util.logging.Level.SEVERE,
                    "Unhandled exception executing command '" + words[0] + "' in plugin " + command.getPlugin().getName(), error);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /**
     * Each call builds a new mutable list, unlike Bukkit, which hands back the same unmodifiable
     * live view of the online players.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (ServerPlayer player : allPlayers()) if (player.isOnline()) online.add(player);
        return online;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (ServerPlayer player : allPlayers()) if (player.isOnline() && player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        ServerPlayer player = player(name);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (ServerPlayer player : allPlayers()) if (player.getUniqueId().equals(id)) return player;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }

            @Override public String getName() { return null; }

            @Override public boolean isOnline() { return false; }

            @Override public Player getPlayer() { return null; }
        };
    }

    @Override
    public Entity getEntity(UUID id) {
        for (WorldImpl world : allWorlds()) {
            for (Entity entity : world.getEntities()) if (entity.getUniqueId().equals(id)) return entity;
        }
        return null;
    }

    /** A world by name, created empty the first time it is named. */
    @Override
    public World getWorld(String name) { return worlds.computeIfAbsent(name, WorldImpl::new); }

    @Override public List<World> getWorlds() { return new ArrayList<>(allWorlds()); }

    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new SimpleInventory(owner, size, Component.text("Chest")); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new SimpleInventory(owner, size, title); }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new SimpleBossBar(title, color, style, flags);
    }

    /** A broadcast: every online player and the console see it. */
    @Override
    public void sendMessage(Component message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /** The console: holds every permission, prints what it is sent and keeps it for tests. */
    static final class ConsoleSender implements ConsoleCommandSender {
        private final List<String> received = new ArrayList<>();

        /** Prints a line and keeps it. */
        void print(String line) {
            synchronized (received) {
                received.add(line);
            }
            System.out.println(line);
        }

        List<String> received() {
            synchronized (received) {
                return List.copyOf(received);
            }
        }

        @Override public String getName() { return "CONSOLE"; }

        @Override public boolean hasPermission(String permission) { return true; }

        @Override public void sendMessage(String message) { print(PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(message))); }

        @Override public void sendMessage(Component message) { print(PlainTextComponentSerializer.plainText().serialize(message)); }
    }
}
