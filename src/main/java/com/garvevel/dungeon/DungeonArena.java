package com.garvevel.dungeon;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * One pre-built copy of a dungeon in a world. Stage positions are offsets from
 * the origin, so identical copies differ only by their origin.
 *
 * @param id arena id within its dungeon
 * @param worldName world the arena stands in
 * @param origin absolute block position all offsets are measured from
 * @param entranceOffset where the party lands, relative to the origin
 * @param yaw facing at the entrance
 * @param pitch pitch at the entrance
 * @param enabled whether the arena may be used at all
 */
public record DungeonArena(String id, String worldName, Vector origin, Vector entranceOffset,
                           float yaw, float pitch, boolean enabled) {

    public String normalisedId() {
        return id.trim().toLowerCase(Locale.ROOT);
    }

    /** Enabled and its world is loaded. Claims are tracked by the service, not here. */
    public boolean isAvailable() {
        return enabled && Bukkit.getWorld(worldName) != null;
    }

    public Location entrance() {
        Location location = resolve(entranceOffset);
        location.setYaw(yaw);
        location.setPitch(pitch);
        return location;
    }

    /** A fresh location at origin + offset; its world is null when the world is not loaded. */
    public Location resolve(Vector offset) {
        World world = Bukkit.getWorld(worldName);
        Vector at = offset == null ? origin : origin.clone().add(offset);
        return new Location(world, at.getX(), at.getY(), at.getZ());
    }
}
