/*
 * Opens the stats menu for a joined player and reads it back through the console "view" command,
 * matching on item names and lore text. One test checks totals, class sources and rendered
 * colours. The other edits stats.yml on disk and reloads, then restores the file in a finally
 * block so later tests see the shipped config.
 */
package com.garvevel.gui.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatsMenuTest extends PluginTest {

    /** Job 7: /rpg stats lists every stat with its total and the sources behind it. */
    @Test
    void statsMenuShowsTotalsAndSources() {
        join("W2Stats");
        // The wait lets the class menu open; slot 10 picks the class whose +12 shows in the Max
        // Health lore below.
        run("W2Stats", "wait 20", "click W2Stats 10 left", "W2Stats: /rpg stats");
        List<String> view = run("CONSOLE", "view W2Stats");
        assertTrue(view.get(0).contains("'Statistics of W2Stats'"), view.toString());
        // 32 is base 20 plus the Warrior's 12.
        assertTrue(view.stream().anyMatch(line -> line.contains("'Max Health'")
                && line.contains("Total: 32 (base 20)") && line.contains("• Warrior: +12")), view.toString());
        assertTrue(view.stream().anyMatch(line -> line.contains("'Luck'")), view.toString());
        // The name line must carry the bar glyph with no raw "<#" colour tag left in it.
        assertTrue(view.stream().anyMatch(line -> line.contains("'W2Stats'") && line.contains("▍")
                && !line.contains("<#")), view.toString());
    }

    /** A stat placed automatically skips the slot that stats.yml gives another stat. */
    @Test
    void placedStatsKeepClearOfConfiguredSlots() throws Exception {
        join("W2StatsSlot");
        File file = new File(plugin.getDataFolder(), "stats.yml");
        String original = Files.readString(file.toPath());
        try {
            Files.writeString(file.toPath(), original.replace("  slots: {}", "  slots: {intelligence: 10}"));
            // Closing first makes the reopened menu be built from the reloaded config.
            run("CONSOLE", "rpg reload", "close W2StatsSlot", "W2StatsSlot: /rpg stats");
            List<String> view = run("CONSOLE", "view W2StatsSlot");
            assertTrue(view.stream().anyMatch(line -> line.startsWith("  10: ") && line.contains("'Intelligence'")), view.toString());
            assertTrue(view.stream().anyMatch(line -> line.contains("'Strength'")), view.toString());
        } finally {
            Files.writeString(file.toPath(), original);
            // The same order on the way back: close, then reload the restored file.
            run("CONSOLE", "close W2StatsSlot", "rpg reload");
        }
    }
}
