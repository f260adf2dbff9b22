/*
 * Checks that mana refills during a wait, that the action bar shows it, and that a combat tag
 * slows the refill. Mana is emptied and refilled twice over the same "wait 60" span, first
 * untagged and then tagged, so the two amounts can be compared directly.
 */
package com.garvevel.resource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.combat.CombatTagService;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ResourceServiceTest extends PluginTest {

    @Test
    void resourcesRegenerateOnTheActionBarAndSlowerWhileTagged() {
        join("W3Regen");
        Player player = Bukkit.getPlayerExact("W3Regen");
        PlayerProfile profile = service(ProfileService.class).find(player).orElseThrow();

        // Starting from zero means the later reading is exactly what regenerated during the wait.
        profile.resources().set(ResourceType.MANA, 0D);
        List<String> seen = run("W3Regen", "wait 60");
        double free = profile.resources().current(ResourceType.MANA);
        // The bar shows health, then mana.
        assertTrue(seen.stream().anyMatch(line -> line.matches("\\[action bar] ❤ .*✦ [1-9][0-9]*/.*")), seen::toString);

        // Tagging before the second drain means the whole second wait runs while tagged.
        service(CombatTagService.class).tag(player, null);
        profile.resources().set(ResourceType.MANA, 0D);
        run("W3Regen", "wait 60");
        double tagged = profile.resources().current(ResourceType.MANA);
        // Both amounts must be positive, so a tag that stopped regeneration entirely would also
        // fail this check.
        assertTrue(free > 0D && tagged > 0D && tagged < free, free + " free, " + tagged + " tagged");
    }
}
