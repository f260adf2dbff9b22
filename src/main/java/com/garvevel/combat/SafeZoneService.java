/*
 * Keeps the configured safe-zone boxes in an immutable list that reload() rebuilds from the main
 * config, and answers location queries against it. start() only runs reload(). isSafe and
 * blocksSkills scan the list and stop at the first zone that matches. The list is replaced in one
 * volatile write, so a query running during a reload sees either the old zones or the new ones,
 * never a mix.
 */
package com.garvevel.combat;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Reloadable;
import com.garvevel.core.service.Service;

import java.util.List;
import java.util.ArrayList;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Safe zones from config.yml {@code safe-zones.<id>}: a world and a box between {@code min} and
 * {@code max}. PvP is refused inside; skills too unless the zone sets {@code allow-skills}.
 */
public final class SafeZoneService implements Service, Reloadable {

    private record Zone(String id, String world, double minX, double minY, double minZ,
                        double maxX, double maxY, double maxZ, boolean allowSkills) {

        /**
         * Bounds are inclusive on all six faces. The world name must match exactly, case included.
         * A location whose world is null is never inside.
         */
        boolean contains(Location location) {
            return location.getWorld() != null && location.getWorld().getName().equals(world)
                    && location.getX() >= minX && location.getX() <= maxX
                    && location.getY() >= minY && location.getY() <= maxY
                    && location.getZ() >= minZ && location.getZ() <= maxZ;
        }
    }

    private final Plugin plugin;
    private final ConfigService configs;
    private volatile List<Zone> zones = List.of();

    public SafeZoneService(Plugin plugin, ConfigService configs) {
        this.plugin = plugin;
        this.configs = configs;
    }

    @Override
    public void start() {
        reload();
    }

    @Override
    public void reload() {
        ConfigFile main = configs.main();
        // Zones collect here and are published only at the end, so a reload that throws partway
        // leaves the previous zones in place.
        List<Zone> loaded = new ArrayList<>();
        for (String id : main.section("safe-zones").getKeys(false)) {
            String path = "safe-zones." + id + ".";
            String world = main.getString(path + "world", "");
            if (world.isBlank()) {
                plugin.getLogger().warning("Safe zone '" + id + "' names no world and is ignored.");
                continue;
            }
            // Missing corners default to 0 on x and z, so a zone that gives no x bounds spans only
            // the plane x = 0. On y they default to -64..320.
            double x1 = main.getDouble(path + "min.x", 0D);
            double y1 = main.getDouble(path + "min.y", -64D);
            double z1 = main.getDouble(path + "min.z", 0D);
            double x2 = main.getDouble(path + "max.x", 0D);
            double y2 = main.getDouble(path + "max.y", 320D);
            double z2 = main.getDouble(path + "max.z", 0D);
            // Taking the min and max per axis lets the two corners be written in either order:
            // min.x 10 with max.x -5 becomes -5..10.
            loaded.add(new Zone(id, world, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                    Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2),
                    main.getBoolean(path + "allow-skills", false)));
        }
        zones = List.copyOf(loaded);
    }

    /** Whether the location lies in any safe zone. */
    public boolean isSafe(Location location) {
        if (location == null) {
            return false;
        }
        for (Zone zone : zones) {
            if (zone.contains(location)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a safe zone that forbids skills holds the location. */
    public boolean blocksSkills(Location location) {
        if (location == null) {
            return false;
        }
        for (Zone zone : zones) {
            // Where zones overlap, an allow-skills zone does not lift the block if another zone at
            // the same spot forbids skills.
            if (!zone.allowSkills() && zone.contains(location)) {
                return true;
            }
        }
        return false;
    }
}
