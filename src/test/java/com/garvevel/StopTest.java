/*
 * Stops the shared server with a console "stop" and then checks two things. The plugin is disabled
 * and its API is unregistered. A console-set profile level and an emerald shift-clicked into a
 * guild storage that was still open were both written to garvevel.db. The database is read with
 * plain JDBC queries, not through the plugin, so they see only what the stop left on disk.
 */
package com.garvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.api.GarveVelAPI;
import com.garvevel.storage.ItemCodec;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Stops the shared server; the next test class starts a new one. */
class StopTest extends PluginTest {
    @Test
    void stopUnpublishesTheApiAndSavesTheOnlinePlayers() throws SQLException {
        join("W1Stop");
        // Level 7 is the value the profiles row must hold after the stop.
        run("CONSOLE", "rpg level W1Stop 7");
        // A guild storage still open at the stop keeps what was put in.
        run("W1Stop", "close W1Stop", "money W1Stop 60000", "W1Stop: /rpg guild create Stoppers ST",
                "give W1Stop EMERALD 1", "W1Stop: /rpg guild", "click W1Stop 19", "click W1Stop 54 shift_left");
        // The path is captured before the stop so that the queries below can open the file with
        // the sqlite JDBC driver.
        File database = new File(plugin.getDataFolder(), "garvevel.db");
        run("CONSOLE", "stop");
        assertFalse(plugin.isEnabled());
        assertNull(server.getServicesManager().getRegistration(GarveVelAPI.class));
        // Each query opens its own connection, and try-with-resources closes the connection,
        // statement and result set before the next one.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT level FROM profiles WHERE name = ?")) {
            statement.setString(1, "W1Stop");
            try (ResultSet results = statement.executeQuery()) {
                // next() returning false would mean no profile row exists under that name.
                assertTrue(results.next());
                assertEquals(7, results.getInt(1));
            }
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT storage FROM guilds WHERE name = ?")) {
            statement.setString(1, "Stoppers");
            try (ResultSet results = statement.executeQuery()) {
                assertTrue(results.next());
                // decodeAll turns the stored storage text back into stacks; the null check lets
                // empty entries be skipped.
                assertTrue(ItemCodec.decodeAll(results.getString(1), plugin.getLogger()).stream()
                        .anyMatch(stack -> stack != null && stack.getType() == Material.EMERALD));
            }
        }
    }
}
