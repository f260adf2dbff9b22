/*
 * Checks ConfigFile against a YAML file that each test writes under the plugin's data folder. It
 * covers how the getters treat present, empty and missing keys, and how reload and load react when
 * the file changes or stops parsing. Every test rewrites the same path through write before it
 * builds and loads a ConfigFile, so the file on disk is the only state the tests share.
 */
package com.garvevel.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigFileTest extends PluginTest {
    private static final String NAME = "w1-test/settings.yml";

    /**
     * Creates the parent folder first because writeString does not create it; callers here ignore
     * the returned path.
     */
    private static Path write(String yaml) throws IOException {
        Path file = plugin.getDataFolder().toPath().resolve(NAME);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, yaml, StandardCharsets.UTF_8);
    }

    @Test
    void gettersKeepEmptyStringsAndFallBackToTheCallersDefaults() throws IOException {
        write("title: ''\ncount: 3\n");
        ConfigFile file = new ConfigFile(plugin, NAME);
        file.load();
        // An empty string counts as a present value, so the caller's default x is not used.
        assertEquals("", file.getString("title", "x"));
        assertEquals("d", file.getString("missing", "d"));
        assertEquals(3, file.getInt("count", 9));
        assertEquals(9, file.getInt("missing", 9));
        assertEquals(List.of(), file.getStringList("missing"));
        assertTrue(file.section("missing").getKeys(false).isEmpty());
    }

    @Test
    void reloadReadsChangesAndKeepsThePreviousContentsOfABrokenFile() throws IOException {
        write("count: 1\n");
        ConfigFile file = new ConfigFile(plugin, NAME);
        file.load();
        write("count: 2\n");
        file.reload();
        assertEquals(2, file.getInt("count", 0));
        // The unclosed flow sequence makes the YAML invalid: reload keeps the last good value 2,
        // while load throws IllegalStateException.
        write("count: [unclosed\n");
        file.reload();
        assertEquals(2, file.getInt("count", 0));
        assertThrows(IllegalStateException.class, file::load);
    }
}
