/*
 * Checks class choice through the class menu and the admin set and reset commands, then checks
 * ClassService.check. For check, each class is built from a one-key YAML snippet by
 * ClassDefinitionLoader. define loads every snippet under the id "knight", so each check meets a
 * knight whose only configured key is the one being tested. Profiles are looked up live, so
 * changes made by commands show on the same PlayerProfile object.
 */
package com.garvevel.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.classes.ClassService.Requirement;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.profile.ProfileService;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ClassServiceTest extends PluginTest {

    @Test
    void classMenuChoosesWithKitShowsInfoAndAdminsSetAndReset() {
        join("W3ClsPick");
        // A right click on slot 11 opens the Mage info view. After the close, /rpg class reopens
        // the menu, and a left click on the same slot chooses Mage.
        List<String> seen = run("W3ClsPick", "wait 25", "click W3ClsPick 11 right", "view W3ClsPick",
                "close W3ClsPick", "W3ClsPick: /rpg class", "click W3ClsPick 11 left", "inv W3ClsPick");
        // Passing seen::toString builds the failure message only if the assertion fails.
        assertTrue(seen.contains("[opened] Mage"), seen::toString);
        assertTrue(seen.contains("You are now a Mage!"), seen::toString);
        PlayerProfile profile = profile("W3ClsPick");
        assertEquals("mage", profile.classId());
        // The BLAZE_ROD in the inventory listing shows that the Mage kit was handed out.
        assertTrue(run("CONSOLE", "inv W3ClsPick").stream().anyMatch(line -> line.contains("BLAZE_ROD")));

        // A second player is made op so that the set and reset lines run with admin permission.
        run("W3ClsOp", "join W3ClsOp", "op W3ClsOp", "wait 10");
        run("W3ClsOp", "W3ClsOp: /rpg class set W3ClsPick warrior");
        assertEquals("warrior", profile.classId());
        List<String> reset = run("W3ClsOp", "W3ClsOp: /rpg class reset W3ClsPick");
        assertTrue(reset.contains("Cleared the class of W3ClsPick."), reset::toString);
        assertFalse(profile.hasClass());
    }

    @Test
    void requirementsCheckLevelPermissionAndCost() throws InvalidConfigurationException {
        join("W3ClsRule");
        Player player = Bukkit.getPlayerExact("W3ClsRule");
        PlayerProfile profile = profile("W3ClsRule");
        ClassService classes = service(ClassService.class);
        ClassDefinitionLoader loader = new ClassDefinitionLoader(Logger.getLogger("test"));

        // The player is still level 1 with no extra permissions, so level 10 and the knight
        // permission each fail on their own.
        assertEquals(Requirement.LEVEL_TOO_LOW, classes.check(profile, player, define(loader, "required-level: 10")));
        assertEquals(Requirement.NO_PERMISSION,
                classes.check(profile, player, define(loader, "permission: garvevel.class.knight")));

        // A player who already used the free change pays the change cost.
        RPGClass knight = define(loader, "change-cost: 500");
        // A current class plus one change already used makes the knight cost its change-cost of
        // 500.
        profile.classId("mage");
        profile.classChanges(1);
        run("CONSOLE", "money W3ClsRule 0");
        assertEquals(Requirement.CANNOT_AFFORD, classes.check(profile, player, knight));
        // A balance of 0 is below 500, and 600 covers it, so the same knight goes from
        // CANNOT_AFFORD to MET.
        run("CONSOLE", "money W3ClsRule 600");
        assertEquals(Requirement.MET, classes.check(profile, player, knight));
    }

    /**
     * Parses the snippet into a fresh YamlConfiguration and loads it as the class "knight"; bad
     * YAML throws InvalidConfigurationException.
     */
    private static RPGClass define(ClassDefinitionLoader loader, String yaml) throws InvalidConfigurationException {
        YamlConfiguration section = new YamlConfiguration();
        section.loadFromString(yaml);
        return loader.load("knight", section);
    }

    private static PlayerProfile profile(String name) {
        return service(ProfileService.class).find(Bukkit.getPlayerExact(name)).orElseThrow();
    }
}
