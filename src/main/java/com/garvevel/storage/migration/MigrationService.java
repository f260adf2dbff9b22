/*
 * Brings the database schema up to date at start. It creates the prefixed version table if it is
 * absent, reads the highest recorded version, and runs each later migration in list order. Each
 * migration runs inside one database transaction together with the insert of its version number,
 * so a migration whose statements throw is rolled back, stays unrecorded, and its exception ends
 * start. Table names go through the database's configured prefix, so each prefix gets its own set
 * of tables and its own version history.
 */
package com.garvevel.storage.migration;

import com.garvevel.core.service.Service;
import com.garvevel.storage.DatabaseService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Creates and upgrades the schema on start, before any repository runs.
 *
 * <p>Each migration is applied once, in order, and its version is recorded in
 * {@code schema_version}. The DDL is written so that SQLite and MySQL both accept it.
 */
public final class MigrationService implements Service {

    private final Plugin plugin;
    private final DatabaseService database;

    public MigrationService(Plugin plugin, DatabaseService database) {
        this.plugin = plugin;
        this.database = database;
    }

    @Override
    public void start() throws SQLException {
        String versions = database.table("schema_version");
        // The no-op binder is passed because execute always calls bind; this statement has no
        // placeholders.
        database.execute("CREATE TABLE IF NOT EXISTS " + versions
                + " (version INT NOT NULL PRIMARY KEY, applied_at BIGINT NOT NULL)", statement -> { });
        // COALESCE turns the MAX of an empty table from NULL into 0, so a fresh database reads as
        // version 0 and every migration runs; the results.next() check also falls back to 0.
        int current = database.query("SELECT COALESCE(MAX(version), 0) FROM " + versions,
                statement -> { }, results -> results.next() ? results.getInt(1) : 0);

        // A migration's version is its position in this list plus one, and only positions at or
        // above the recorded maximum run, so new migrations must be appended; an entry edited or
        // moved below the recorded version is not run again on a database that already recorded
        // it.
        List<List<String>> migrations = List.of(initialSchema());
        // Example: on a fresh database current is 0 and the loop runs once, index 0 as version 1;
        // once version 1 is recorded, current is 1 and the single-entry list makes the loop run
        // zero times.
        for (int index = current; index < migrations.size(); index++) {
            int version = index + 1;
            List<String> statements = migrations.get(index);
            // The statements and the version insert share one connection and one transaction, so
            // the version is committed only together with the schema work; a throw rolls both back
            // and propagates out of start, and later migrations are not attempted.
            database.transaction(connection -> {
                try (Statement statement = connection.createStatement()) {
                    for (String sql : statements) {
                        statement.execute(sql);
                    }
                }
                try (PreparedStatement record = connection.prepareStatement(
                        "INSERT INTO " + versions + " (version, applied_at) VALUES (?, ?)")) {
                    // applied_at holds wall-clock milliseconds since the epoch; only the version
                    // column is read back by start.
                    record.setInt(1, version);
                    record.setLong(2, System.currentTimeMillis());
                    record.executeUpdate();
                }
            });
            plugin.getLogger().info("Applied database schema version " + version + ".");
        }
    }

    /** Version 1: every table the repositories use, keyed to fit their upserts. */
    private List<String> initialSchema() {
        // Index names are built from the prefixed table name plus a suffix, so two prefixes
        // sharing one database get distinct index names.
        String profiles = database.table("profiles");
        String bank = database.table("bank");
        String guilds = database.table("guilds");
        String members = database.table("guild_members");
        String records = database.table("dungeon_records");
        String cooldowns = database.table("dungeon_cooldowns");
        String quests = database.table("quest_progress");
        String pets = database.table("pets");
        // The profiles primary key is uuid alone, matching the single key column that
        // ProfileRepository.save passes to the dialect's upsert, which needs that key to turn a
        // repeated insert into an update.
        return List.of(
                "CREATE TABLE IF NOT EXISTS " + profiles + " ("
                        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(16) NOT NULL, "
                        + "level INT NOT NULL DEFAULT 1, experience DOUBLE NOT NULL DEFAULT 0, "
                        + "class_id VARCHAR(64), unlocked_classes TEXT, class_changes INT NOT NULL DEFAULT 0, "
                        + "skill_points INT NOT NULL DEFAULT 0, attribute_points INT NOT NULL DEFAULT 0, "
                        + "allocations TEXT, skills TEXT, bindings TEXT, accessories MEDIUMTEXT, resources TEXT, "
                        + "playtime_seconds BIGINT NOT NULL DEFAULT 0, first_join BIGINT NOT NULL DEFAULT 0, "
                        + "last_seen BIGINT NOT NULL DEFAULT 0)",
                "CREATE INDEX " + profiles + "_name ON " + profiles + " (name)",
                "CREATE TABLE IF NOT EXISTS " + bank + " ("
                        + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, balance DOUBLE NOT NULL DEFAULT 0, "
                        + "last_interest_at BIGINT NOT NULL DEFAULT 0, total_deposited DOUBLE NOT NULL DEFAULT 0, "
                        + "total_withdrawn DOUBLE NOT NULL DEFAULT 0)",
                "CREATE INDEX " + bank + "_balance ON " + bank + " (balance)",
                "CREATE TABLE IF NOT EXISTS " + guilds + " ("
                        + "guild_id VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL, tag VARCHAR(16), "
                        + "leader VARCHAR(36) NOT NULL, level INT NOT NULL DEFAULT 1, "
                        + "experience DOUBLE NOT NULL DEFAULT 0, bank DOUBLE NOT NULL DEFAULT 0, motd TEXT, "
                        + "upgrades TEXT, storage MEDIUMTEXT, created_at BIGINT NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS " + members + " ("
                        + "uuid VARCHAR(36) NOT NULL, guild_id VARCHAR(36) NOT NULL, rank_id VARCHAR(32), "
                        + "joined_at BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (guild_id, uuid))",
                "CREATE INDEX " + members + "_uuid ON " + members + " (uuid)",
                "CREATE TABLE IF NOT EXISTS " + records + " ("
                        + "uuid VARCHAR(36) NOT NULL, dungeon_id VARCHAR(64) NOT NULL, difficulty VARCHAR(32) NOT NULL, "
                        + "best_millis BIGINT NOT NULL, clears INT NOT NULL DEFAULT 0, party_size INT NOT NULL DEFAULT 1, "
                        + "last_cleared_at BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, dungeon_id, difficulty))",
                "CREATE INDEX " + records + "_board ON " + records + " (dungeon_id, difficulty, best_millis)",
                "CREATE TABLE IF NOT EXISTS " + cooldowns + " ("
                        + "uuid VARCHAR(36) NOT NULL, dungeon_id VARCHAR(64) NOT NULL, available_at BIGINT NOT NULL, "
                        + "PRIMARY KEY (uuid, dungeon_id))",
                "CREATE INDEX " + cooldowns + "_available ON " + cooldowns + " (available_at)",
                "CREATE TABLE IF NOT EXISTS " + quests + " ("
                        + "uuid VARCHAR(36) NOT NULL, quest_id VARCHAR(64) NOT NULL, status VARCHAR(16) NOT NULL, "
                        + "counters VARCHAR(512), started_at BIGINT NOT NULL DEFAULT 0, "
                        + "completed_at BIGINT NOT NULL DEFAULT 0, resets_at BIGINT NOT NULL DEFAULT 0, "
                        + "completions INT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, quest_id))",
                "CREATE INDEX " + quests + "_resets ON " + quests + " (resets_at)",
                "CREATE TABLE IF NOT EXISTS " + pets + " ("
                        + "uuid VARCHAR(36) NOT NULL, pet_id VARCHAR(64) NOT NULL, nickname VARCHAR(64), "
                        + "level INT NOT NULL DEFAULT 1, experience DOUBLE NOT NULL DEFAULT 0, "
                        + "active INT NOT NULL DEFAULT 0, obtained_at BIGINT NOT NULL DEFAULT 0, "
                        + "PRIMARY KEY (uuid, pet_id))");
    }
}
