/*
 * Checks that the item codec keeps slot positions through a round trip, turning air into null, and
 * that unreadable or null input decodes without failing.
 */
package com.garvevel.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvevel.PluginTest;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ItemCodecTest extends PluginTest {

    /** Empty and air slots stay in place, also at the end; an unreadable entry becomes an empty slot. */
    @Test
    void emptySlotsKeepTheirPlace() {
        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        ItemStack gems = new ItemStack(Material.EMERALD, 5);
        String encoded = ItemCodec.encodeAll(Arrays.asList(null, sword, new ItemStack(Material.AIR), gems, null));
        assertEquals(Arrays.asList(null, sword, null, gems, null), ItemCodec.decodeAll(encoded, Logger.getAnonymousLogger()));
        // Swaps the first three characters of the sword's encoding for a prefix and an unreadable
        // entry, so the decoder sees two entries.
        String unreadable = "v1:!!;" + ItemCodec.encodeAll(List.of(sword)).substring(3);
        assertEquals(Arrays.asList(null, sword), ItemCodec.decodeAll(unreadable, Logger.getAnonymousLogger()));
        assertEquals(List.of(), ItemCodec.decodeAll(null, Logger.getAnonymousLogger()));
    }
}
