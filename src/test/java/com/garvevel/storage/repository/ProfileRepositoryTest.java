/*
 * Round-trips a fully filled player profile through the profile repository: it saves a snapshot,
 * renames the profile and saves again, then loads by id and compares each part. The name lookup is
 * made in lower case against the mixed-case stored name.
 */
package com.garvevel.storage.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvevel.PluginTest;
import com.garvevel.profile.PlayerProfile;
import com.garvevel.stat.Stat;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ProfileRepositoryTest extends PluginTest {

    /** Every stored part of a profile comes back as it was saved, and a second save updates the row. */
    @Test
    void profileSavedAndLoadedBack() throws Exception {
        ProfileRepository repository = service(ProfileRepository.class);
        PlayerProfile profile = new PlayerProfile(UUID.randomUUID(), "W2Saved");
        profile.level(7);
        profile.experience(12.5);
        profile.classId("mage");
        profile.unlockClass("warrior");
        profile.unlockClass("mage");
        profile.incrementClassChanges();
        profile.skillPoints(2);
        profile.attributePoints(10);
        // Allocating 4 of the 10 attribute points leaves 6, which the loaded profile must show.
        profile.allocate(Stat.INTELLIGENCE, 4);
        profile.setSkillLevel("fireball", 3);
        profile.bind(4, "fireball");
        profile.accessory(2, new ItemStack(Material.DIAMOND, 3));
        profile.playtimeSeconds(3600);
        // Each save stores a snapshot taken at that moment, so the rename after it reaches storage
        // only through the second save.
        repository.save(repository.snapshot(profile));
        profile.name("W2Renamed");
        repository.save(repository.snapshot(profile));

        PlayerProfile loaded = repository.load(profile.uniqueId()).orElseThrow();
        assertEquals("W2Renamed", loaded.name());
        assertEquals(Optional.of(profile.uniqueId()), repository.findByName("w2renamed"));
        assertEquals(7, loaded.level());
        assertEquals(12.5, loaded.experience());
        assertEquals("mage", loaded.classId());
        // Copying to a list makes the comparison order-sensitive, so the unlock order warrior then
        // mage must survive.
        assertEquals(java.util.List.of("warrior", "mage"), java.util.List.copyOf(loaded.unlockedClasses()));
        assertEquals(1, loaded.classChanges());
        assertEquals(2, loaded.skillPoints());
        assertEquals(6, loaded.attributePoints());
        assertEquals(4, loaded.allocated(Stat.INTELLIGENCE));
        assertEquals(Map.of("fireball", 3), loaded.skillLevels());
        assertEquals(4, loaded.slotOf("fireball"));
        // Slot 1 was never filled, so it loads as null beside the diamonds in slot 2.
        assertNull(loaded.accessory(1));
        assertEquals(new ItemStack(Material.DIAMOND, 3), loaded.accessory(2));
        assertEquals(3600, loaded.playtimeSeconds());
    }
}
