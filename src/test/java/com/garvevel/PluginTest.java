package com.garvevel;

import com.garvevel.profile.ProfileService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/**
 * Base of the tests that run GarveVel as a server owner would: the stand-in server of stubs/
 * started in-process on a temporary folder, the plugin loaded by its plugin.yml and enabled.
 * One server serves the whole test run; a test that stops it leaves the next class a new one.
 * Each test class uses player names of its own.
 */
public abstract class PluginTest {

    protected static StandInServer server;
    protected static GarveVelPlugin plugin;

    @BeforeAll
    static void startServer() throws IOException {
        if (server != null && server.isRunning()) {
            return;
        }
        server = StandInServer.start(Files.createTempDirectory("garvevel").toFile());
        plugin = (GarveVelPlugin) server.loadPlugin(PluginTest.class.getClassLoader());
    }

    /** Runs console lines in order and returns what {@code name} (a player or CONSOLE) was shown meanwhile. */
    protected static List<String> run(String name, String... lines) {
        int before = server.received(name).size();
        for (String line : lines) {
            server.run(line);
        }
        List<String> seen = server.received(name);
        return seen.subList(before, seen.size());
    }

    /** As run, without the resource bar that ResourceService shows the player every second. */
    protected static List<String> said(String name, String... lines) {
        return run(name, lines).stream().filter(line -> !line.startsWith("[action bar] ❤")).toList();
    }

    /**
     * Joins a player and waits until the profile has loaded off the main thread (5 s at most), then
     * past the second after which ClassListener prompts a player without a class, so that no later
     * lines hold the prompt.
     */
    protected static void join(String name) {
        run(name, "join " + name, "wait 10");
        UUID id = Bukkit.getPlayerExact(name).getUniqueId();
        for (int tick = 0; tick < 100 && !service(ProfileService.class).isLoaded(id); tick++) {
            server.run("wait 1");
        }
        server.run("wait 21");
    }

    /** The running service of that type, as GarveVelPlugin wired it. */
    protected static <T> T service(Class<T> type) {
        return plugin.container().get(type);
    }
}
