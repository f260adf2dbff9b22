/*
 * Loads, looks up and saves player profiles in the prefixed profiles table. Saving is split in two
 * steps: snapshot copies the live profile into an immutable Snapshot with every map, list and item
 * set already encoded as text, and save binds that snapshot into a dialect-specific upsert keyed
 * on uuid. Loading runs the reverse in read, which parses the same text forms with split, pairs
 * and parseInt and skips single entries it cannot parse instead of failing the whole profile.
 */
package com.garvevel.storage.repository;

import com.garvevel.profile.PlayerProfile;
import com.garvevel.resource.ResourceType;
import com.garvevel.stat.Stat;
import com.garvevel.storage.DatabaseService;
import com.garvevel.storage.ItemCodec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * Profiles persisted in the {@code profiles} table.
 *
 * <p>Maps are stored as {@code key=value,…} text and accessories through {@link ItemCodec}.
 * A save writes a {@link Snapshot} taken on the main thread, so the write itself can run on a
 * worker.
 */
public final class ProfileRepository {

    /** The stored form of a profile, detached from the live object. */
    public record Snapshot(UUID uniqueId, String name, int level, double experience, String classId,
                           String unlockedClasses, int classChanges, int skillPoints, int attributePoints,
                           String allocations, String skills, String bindings, String accessories,
                           String resources, long playtimeSeconds, long firstJoin, long lastSeen) {
    }

    /**
     * This order is the order of placeholders 2 to 17 in save, after uuid at 1, and also the
     * upsert's column order, so adding or moving a column means changing this string, the Snapshot
     * record, the bindings in save and the table together.
     */
    private static final String COLUMNS = "name, level, experience, class_id, unlocked_classes, class_changes, "
            + "skill_points, attribute_points, allocations, skills, bindings, accessories, resources, "
            + "playtime_seconds, first_join, last_seen";

    private final DatabaseService database;
    private final Logger logger;

    public ProfileRepository(DatabaseService database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /** Loads a profile, if one is stored. */
    public Optional<PlayerProfile> load(UUID playerId) throws SQLException {
        // The mapper returns null when no row matches, and Optional.ofNullable turns that into an
        // empty result.
        return Optional.ofNullable(database.query(
                "SELECT " + COLUMNS + " FROM " + database.table("profiles") + " WHERE uuid = ?",
                statement -> statement.setString(1, playerId.toString()),
                results -> results.next() ? read(playerId, results) : null));
    }

    /** The UUID stored under a name, compared case-insensitively. */
    public Optional<UUID> findByName(String name) throws SQLException {
        // Both sides are lowercased, so the match ignores whatever case was stored; when several
        // rows share a name, the most recently seen one comes first.
        return Optional.ofNullable(database.query(
                "SELECT uuid FROM " + database.table("profiles") + " WHERE LOWER(name) = ? ORDER BY last_seen DESC",
                statement -> statement.setString(1, name.toLowerCase(Locale.ROOT)),
                results -> {
                    // If a row's uuid is malformed the loop moves on to the next row, and null, an
                    // empty Optional, comes back only when no row parses.
                    while (results.next()) {
                        try {
                            return UUID.fromString(results.getString("uuid"));
                        } catch (IllegalArgumentException ignored) {
                            // A malformed row is skipped.
                        }
                    }
                    return null;
                }));
    }

    /** Takes the stored form of a profile; call on the main thread. */
    public Snapshot snapshot(PlayerProfile profile) {
        StringBuilder allocations = new StringBuilder();
        profile.allocations().forEach((stat, points) -> append(allocations, stat.id(), points));
        StringBuilder skills = new StringBuilder();
        profile.skillLevels().forEach((id, level) -> append(skills, id, level));
        StringBuilder bindings = new StringBuilder();
        // Only bound slots are written, so an empty hotbar gives an empty string; slot 0 bound to
        // id x writes 0=x, with entries separated by commas.
        for (int slot = 0; slot < PlayerProfile.HOTBAR_SLOTS; slot++) {
            if (profile.boundSkill(slot) != null) {
                append(bindings, String.valueOf(slot), profile.boundSkill(slot));
            }
        }
        StringBuilder resources = new StringBuilder();
        profile.resources().snapshot().forEach((type, value) -> append(resources, type.id(), value));
        List<ItemStack> accessories = new ArrayList<>();
        // Every accessory slot is added even when empty, because ItemCodec keeps nulls as
        // placeholders and read restores items by position.
        for (int slot = 0; slot < PlayerProfile.ACCESSORY_SLOTS; slot++) {
            accessories.add(profile.accessory(slot));
        }
        return new Snapshot(profile.uniqueId(), profile.name(), profile.level(), profile.experience(),
                profile.classId(), String.join(",", profile.unlockedClasses()), profile.classChanges(),
                profile.skillPoints(), profile.attributePoints(), allocations.toString(), skills.toString(),
                bindings.toString(), ItemCodec.encodeAll(accessories), resources.toString(),
                profile.playtimeSeconds(), profile.firstJoin(), profile.lastSeen());
    }

    /** Saves a snapshot, creating the row on first use. */
    public void save(Snapshot snapshot) throws SQLException {
        // The key column uuid takes placeholder 1 and the sixteen names split from COLUMNS take 2
        // to 17, the order in which the dialect's upsert lays them out.
        String sql = database.dialect().upsert(database.table("profiles"), new String[] {"uuid"},
                COLUMNS.split(", "));
        database.execute(sql, statement -> {
            statement.setString(1, snapshot.uniqueId().toString());
            statement.setString(2, snapshot.name());
            statement.setInt(3, snapshot.level());
            statement.setDouble(4, snapshot.experience());
            statement.setString(5, snapshot.classId());
            statement.setString(6, snapshot.unlockedClasses());
            statement.setInt(7, snapshot.classChanges());
            statement.setInt(8, snapshot.skillPoints());
            statement.setInt(9, snapshot.attributePoints());
            statement.setString(10, snapshot.allocations());
            statement.setString(11, snapshot.skills());
            statement.setString(12, snapshot.bindings());
            statement.setString(13, snapshot.accessories());
            statement.setString(14, snapshot.resources());
            statement.setLong(15, snapshot.playtimeSeconds());
            statement.setLong(16, snapshot.firstJoin());
            statement.setLong(17, snapshot.lastSeen());
        });
    }

    private PlayerProfile read(UUID playerId, ResultSet results) throws SQLException {
        PlayerProfile profile = new PlayerProfile(playerId, results.getString("name"));
        profile.level(results.getInt("level"));
        profile.experience(results.getDouble("experience"));
        profile.classId(results.getString("class_id"));
        // The unlocked classes come from the comma-joined text written by snapshot; split drops
        // blank parts.
        for (String id : split(results.getString("unlocked_classes"))) {
            profile.unlockClass(id);
        }
        profile.classChanges(results.getInt("class_changes"));
        profile.skillPoints(results.getInt("skill_points"));
        // Allocations come back as granted points, then are spent again, so the pool is exact.
        Map<String, String> allocations = pairs(results.getString("allocations"));
        // Only primary stats with a parseable positive count are restored; any other entry is
        // dropped and its points are not added back to the pool.
        int allocated = 0;
        Map<Stat, Integer> spent = new EnumMap<>(Stat.class);
        for (Map.Entry<String, String> entry : allocations.entrySet()) {
            Optional<Stat> stat = Stat.byId(entry.getKey());
            Integer points = parseInt(entry.getValue());
            if (stat.isPresent() && stat.get().isPrimary() && points != null && points > 0) {
                spent.put(stat.get(), points);
                allocated += points;
            }
        }
        // Example: with 2 unspent points stored and allocations of 3 and 4, the pool is set to 9
        // here before the allocate calls below spend 3 and 4.
        profile.attributePoints(results.getInt("attribute_points") + allocated);
        spent.forEach(profile::allocate);
        pairs(results.getString("skills")).forEach((id, level) -> {
            Integer value = parseInt(level);
            if (value != null) {
                profile.setSkillLevel(id, value);
            }
        });
        pairs(results.getString("bindings")).forEach((slot, id) -> {
            Integer value = parseInt(slot);
            if (value != null) {
                profile.bind(value, id);
            }
        });
        // decodeAll can return fewer entries than there are slots, for instance none for a null
        // column, so only the decoded positions are set and an empty slot is passed as null.
        List<ItemStack> accessories = ItemCodec.decodeAll(results.getString("accessories"), logger);
        for (int slot = 0; slot < accessories.size(); slot++) {
            profile.accessory(slot, accessories.get(slot));
        }
        Map<ResourceType, Double> resources = new EnumMap<>(ResourceType.class);
        pairs(results.getString("resources")).forEach((id, value) -> {
            try {
                // An unknown resource id is skipped by ifPresent, and a value that is not a number
                // throws from parseDouble before the put, so that entry stays absent from the map.
                ResourceType.byId(id).ifPresent(type -> resources.put(type, Double.parseDouble(value)));
            } catch (NumberFormatException ignored) {
                // A malformed value leaves that resource to be filled.
            }
        });
        profile.storedResources(resources);
        profile.playtimeSeconds(results.getLong("playtime_seconds"));
        profile.firstJoin(results.getLong("first_join"));
        profile.lastSeen(results.getLong("last_seen"));
        return profile;
    }

    /**
     * Writes key=value, with a comma before every entry but the first, giving the text that pairs
     * parses back.
     */
    private static void append(StringBuilder builder, String key, Object value) {
        if (builder.length() > 0) {
            builder.append(',');
        }
        builder.append(key).append('=').append(value);
    }

    /**
     * Splits on commas, trims each part and drops blank ones; null gives an empty list, and " a,
     * ,b" gives a and b.
     */
    private static List<String> split(String encoded) {
        List<String> values = new ArrayList<>();
        if (encoded != null) {
            for (String part : encoded.split(",")) {
                if (!part.isBlank()) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }

    private static Map<String, String> pairs(String encoded) {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (String part : split(encoded)) {
            // The limit of 2 splits at the first equals sign only, so k=v=w maps k to v=w; a part
            // with no equals sign is dropped, and a repeated key keeps its last value.
            String[] pair = part.split("=", 2);
            if (pair.length == 2) {
                map.put(pair[0].trim(), pair[1].trim());
            }
        }
        return map;
    }

    /**
     * Returns null instead of throwing for text that is not an int, such as an empty or
     * out-of-range value, so callers skip that entry.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
