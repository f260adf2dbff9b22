/*
 * Shortens the combat tag to one second in the main config and reloads the service. A PvP hit must
 * then tag both players, and after a wait the attacker's tag must be gone along with a "no longer
 * in combat" message. The finally block puts back 15 seconds and reloads, so later tests on the
 * shared server keep that duration.
 */
package com.garvevel.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.core.config.ConfigService;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CombatTagServiceTest extends PluginTest {

    /** A PvP hit outside safe zones tags both players; the tag runs out after the configured time. */
    @Test
    void tagExpires() {
        CombatTagService tags = service(CombatTagService.class);
        ConfigService configs = service(ConfigService.class);
        configs.main().section("combat.tag").set("duration-seconds", 1);
        // The new duration takes effect only after reload; setting the config value alone leaves
        // the service on the old value.
        tags.reload();
        try {
            join("W2Brawler");
            join("W2Victim");
            // Both players are placed side by side away from the start before the hit.
            run("CONSOLE", "tp W2Brawler 200 64 200", "tp W2Victim 201 64 200", "attack W2Brawler W2Victim");
            Player brawler = Bukkit.getPlayerExact("W2Brawler");
            assertTrue(tags.isTagged(brawler));
            assertTrue(tags.isTagged(Bukkit.getPlayerExact("W2Victim")));
            // The wait has to outlast the one-second tag for the expiry message to be in the
            // collected lines.
            List<String> seen = run("W2Brawler", "wait 45");
            assertFalse(tags.isTagged(brawler));
            assertTrue(seen.stream().anyMatch(line -> line.contains("no longer in combat")), seen.toString());
        } finally {
            configs.main().section("combat.tag").set("duration-seconds", 15);
            tags.reload();
        }
    }
}
