/*
 * Reads guilds from the database into Guild objects and writes them back. loadAll first builds
 * each guild from the guilds table, then reads every guild_members row in a second query and
 * merges those rosters into the guilds by guild id. Only after that does it clear each guild's
 * dirty flag. save upserts the single guild row, while saveRoster and delete each work inside one
 * database.transaction call. Upgrades are stored as comma-separated id=level text, and storage is
 * stored through ItemCodec.
 */
package com.garvevel.social;

import com.garvevel.storage.DatabaseService;
import com.garvevel.storage.ItemCodec;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Persists guild aggregates and their rosters through {@link DatabaseService}.
 *
 * <p>The {@code guilds} row carries identity and progression while
 * {@code guild_members} carries one row per member with their rank. Rosters are
 * rewritten wholesale on save.
 */
public final class GuildRepository {

    private final DatabaseService database;
    private final Logger logger;

    public GuildRepository(DatabaseService database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /** Loads every guild with its roster, upgrades and storage hydrated. */
    public List<Guild> loadAll() throws SQLException {
        // The statement callback binds nothing because the query has no parameters; the results
        // callback turns the rows into Guild objects.
        List<Guild> guilds = database.query(
                "SELECT guild_id, name, tag, leader, level, experience, bank, motd, upgrades, storage, created_at "
                        + "FROM " + database.table("guilds"),
                statement -> { },
                results -> {
                    List<Guild> loaded = new ArrayList<>();
                    while (results.next()) {
                        UUID guildId;
                        UUID leader;
                        try {
                            guildId = UUID.fromString(results.getString("guild_id"));
                            leader = UUID.fromString(results.getString("leader"));
                        } catch (IllegalArgumentException exception) {
                            // A row whose guild_id or leader text is rejected by UUID.fromString
                            // is skipped, so that guild is left out of the result and its roster
                            // rows are never matched.
                            continue;
                        }
                        Guild guild = new Guild(guildId, results.getString("name"),
                                results.getString("tag"), leader);
                        // These setters clamp as they go: a level below 1 becomes 1, negative
                        // experience or bank become 0, and a null motd becomes an empty string.
                        // Each one also marks the guild dirty.
                        guild.level(results.getInt("level"));
                        guild.experience(results.getDouble("experience"));
                        guild.bank(results.getDouble("bank"));
                        guild.motd(results.getString("motd"));
                        // This replaces the timestamp the constructor took from the current clock.
                        guild.createdAt(results.getLong("created_at"));
                        decodeUpgrades(guild, results.getString("upgrades"));
                        guild.storage(ItemCodec.decodeAll(results.getString("storage"), logger));
                        loaded.add(guild);
                    }
                    return loaded;
                });

        // Rosters are keyed by guild id, then by member uuid, so they can be joined to the guilds
        // in memory.
        Map<UUID, Map<UUID, String>> rosters = loadRosters();
        for (Guild guild : guilds) {
            Map<UUID, String> roster = rosters.get(guild.guildId());
            if (roster == null) {
                continue;
            }
            // The constructor already gave the leader the rank "leader", so any stored rank_id for
            // the leader is never applied.
            roster.forEach((uuid, rank) -> {
                // The leader row already exists from construction; add the rest.
                if (!uuid.equals(guild.leader())) {
                    // With Integer.MAX_VALUE as the capacity, no member limit applies when
                    // loading; add still refuses a uuid that is already a member.
                    guild.add(uuid, rank, Integer.MAX_VALUE);
                }
            });
        }
        // This has to run last, because every setter and add call above has marked the guild
        // dirty.
        guilds.forEach(Guild::clearDirty);
        return guilds;
    }

    private Map<UUID, Map<UUID, String>> loadRosters() throws SQLException {
        return database.query(
                "SELECT uuid, guild_id, rank_id FROM " + database.table("guild_members"),
                statement -> { },
                results -> {
                    Map<UUID, Map<UUID, String>> rosters = new LinkedHashMap<>();
                    while (results.next()) {
                        try {
                            UUID uuid = UUID.fromString(results.getString("uuid"));
                            UUID guildId = UUID.fromString(results.getString("guild_id"));
                            rosters.computeIfAbsent(guildId, key -> new LinkedHashMap<>())
                                    .put(uuid, results.getString("rank_id"));
                        } catch (IllegalArgumentException ignored) {
                            // Skip rows carrying malformed identifiers.
                        }
                    }
                    return rosters;
                });
    }

    /** UPSERTs a guild row. */
    public void save(Guild guild) throws SQLException {
        // The setters below assume the guild_id key is bound first, followed by the value columns
        // in the order listed here, giving indices 1 to 11. Reordering either array means
        // renumbering them.
        String sql = database.dialect().upsert(
                database.table("guilds"),
                new String[]{"guild_id"},
                new String[]{"name", "tag", "leader", "level", "experience", "bank", "motd",
                        "upgrades", "storage", "created_at"});
        database.execute(sql, statement -> {
            statement.setString(1, guild.guildId().toString());
            statement.setString(2, guild.name());
            statement.setString(3, guild.tag());
            statement.setString(4, guild.leader().toString());
            statement.setInt(5, guild.level());
            statement.setDouble(6, guild.experience());
            statement.setDouble(7, guild.bank());
            statement.setString(8, guild.motd());
            statement.setString(9, encodeUpgrades(guild));
            // The whole storage list is encoded into one text column.
            statement.setString(10, ItemCodec.encodeAll(guild.storage()));
            statement.setLong(11, guild.createdAt());
        });
    }

    /** Replaces the guild's roster inside one transaction. */
    public void saveRoster(Guild guild) throws SQLException {
        // Deleting every member row for the guild and then inserting the current memberRanks
        // removes members who have left. Both steps run inside one transaction call.
        database.transaction(connection -> {
            try (PreparedStatement delete = connection.prepareStatement(
                    "DELETE FROM " + database.table("guild_members") + " WHERE guild_id = ?")) {
                delete.setString(1, guild.guildId().toString());
                delete.executeUpdate();
            }
            String insert = "INSERT INTO " + database.table("guild_members")
                    + " (uuid, guild_id, rank_id, joined_at) VALUES (?, ?, ?, ?)";
            try (PreparedStatement statement = connection.prepareStatement(insert)) {
                // One timestamp is shared by every inserted row, so joined_at is reset to the save
                // time for all members on each roster save.
                long now = System.currentTimeMillis();
                for (Map.Entry<UUID, String> entry : guild.memberRanks().entrySet()) {
                    statement.setString(1, entry.getKey().toString());
                    statement.setString(2, guild.guildId().toString());
                    statement.setString(3, entry.getValue());
                    statement.setLong(4, now);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        });
    }

    /** Deletes a guild and its roster as one transaction. */
    public void delete(Guild guild) throws SQLException {
        // Member rows are deleted before the guild row, and both deletes run in the same
        // transaction call.
        database.transaction(connection -> {
            try (PreparedStatement members = connection.prepareStatement(
                    "DELETE FROM " + database.table("guild_members") + " WHERE guild_id = ?")) {
                members.setString(1, guild.guildId().toString());
                members.executeUpdate();
            }
            try (PreparedStatement row = connection.prepareStatement(
                    "DELETE FROM " + database.table("guilds") + " WHERE guild_id = ?")) {
                row.setString(1, guild.guildId().toString());
                row.executeUpdate();
            }
        });
    }

    /**
     * Upgrades at level 0 or below are left out. For example, vault=2, hall=0 and xp=1 encode as
     * "vault=2,xp=1", in whatever order upgrades() iterates.
     */
    private String encodeUpgrades(Guild guild) {
        StringBuilder builder = new StringBuilder();
        guild.upgrades().forEach((id, level) -> {
            if (level > 0) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(id).append('=').append(level);
            }
        });
        return builder.toString();
    }

    /**
     * For example, "vault=2, xp = 1" sets vault to 2 and xp to 1, because ids and levels are
     * trimmed and ids are lower-cased. A negative level becomes 0 inside upgradeLevel.
     */
    private void decodeUpgrades(Guild guild, String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        for (String part : encoded.split(",")) {
            // The split limit of 2 keeps everything after the first '=' in pair[1]. A value such
            // as "3=4" then fails to parse and is skipped.
            String[] pair = part.split("=", 2);
            // A part with no '=' at all, such as "vault", has no level and is ignored.
            if (pair.length != 2) {
                continue;
            }
            try {
                guild.upgradeLevel(pair[0].trim().toLowerCase(Locale.ROOT),
                        Integer.parseInt(pair[1].trim()));
            } catch (NumberFormatException ignored) {
                // Skip malformed level values rather than failing the whole load.
            }
        }
    }
}
