/*
 * Stores per-player dungeon results and cooldowns through DatabaseService, one SQL statement per
 * method. dungeon_records keeps one row per player, dungeon and difficulty with best time, clear
 * count, party size of the best run and last clear time; dungeon_cooldowns keeps, per player and
 * dungeon, when the dungeon opens again. Every method throws SQLException to its caller, and all
 * timestamps are epoch milliseconds from System.currentTimeMillis.
 */
package com.garvevel.dungeon;

import com.garvevel.storage.DatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class DungeonRepository {

    /**
     * One stored row: best duration, clear count, party size of the best run, and last clear time.
     */
    public record Record(long bestMillis, int clears, int partySize, long lastClearedAt) {}

    public record BoardEntry(UUID playerId, String name, long bestMillis, int clears) {}

    private final DatabaseService database;

    public DungeonRepository(DatabaseService database) {
        this.database = database;
    }

    public void recordClear(UUID playerId, String dungeonId, DungeonDifficulty difficulty, long durationMillis,
                            int partySize) throws SQLException {
        // Read-then-write: the existing row decides the merged values before the upsert.
        Optional<Record> existing = find(playerId, dungeonId, difficulty);
        long best = existing.map(record -> Math.min(record.bestMillis(), durationMillis)).orElse(durationMillis);
        int clears = existing.map(Record::clears).orElse(0) + 1;
        // Example: stored best 90000 with party 4 and a new 120000 run with party 2 keep 90000 and
        // 4; a new 80000 run stores 80000 and 2. A tie keeps the stored party size.
        int bestPartySize = existing.isPresent() && existing.get().bestMillis() <= durationMillis
                ? existing.get().partySize() : partySize;
        // Upsert keyed on uuid, dungeon and difficulty; the parameters below are bound in the
        // order the two column arrays list them.
        String sql = database.dialect().upsert(database.table("dungeon_records"),
                new String[]{"uuid", "dungeon_id", "difficulty"},
                new String[]{"best_millis", "clears", "party_size", "last_cleared_at"});
        database.execute(sql, statement -> {
            statement.setString(1, playerId.toString());
            statement.setString(2, dungeonId);
            statement.setString(3, difficulty.id());
            statement.setLong(4, best);
            statement.setInt(5, clears);
            statement.setInt(6, bestPartySize);
            // Clear time is the moment of the write, not derived from the duration.
            statement.setLong(7, System.currentTimeMillis());
        });
    }

    public Optional<Record> find(UUID playerId, String dungeonId, DungeonDifficulty difficulty) throws SQLException {
        // The row mapper returns null when no row matches, which becomes an empty Optional.
        return Optional.ofNullable(database.query(
                "SELECT best_millis, clears, party_size, last_cleared_at FROM " + database.table("dungeon_records")
                        + " WHERE uuid = ? AND dungeon_id = ? AND difficulty = ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, dungeonId);
                    statement.setString(3, difficulty.id());
                },
                results -> results.next() ? new Record(results.getLong("best_millis"), results.getInt("clears"),
                        results.getInt("party_size"), results.getLong("last_cleared_at")) : null));
    }

    public List<BoardEntry> leaderboard(String dungeonId, DungeonDifficulty difficulty, int limit) throws SQLException {
        // The limit is clamped to 1..100 before being appended as a number: 0 becomes 1, 500
        // becomes 100. The LEFT JOIN keeps records of players without a profile row.
        String sql = "SELECT r.uuid, p.name, r.best_millis, r.clears FROM " + database.table("dungeon_records")
                + " r LEFT JOIN " + database.table("profiles") + " p ON p.uuid = r.uuid"
                + " WHERE r.dungeon_id = ? AND r.difficulty = ? ORDER BY r.best_millis ASC LIMIT "
                + Math.max(1, Math.min(100, limit));
        return database.query(sql, statement -> {
            statement.setString(1, dungeonId);
            statement.setString(2, difficulty.id());
        }, results -> {
            List<BoardEntry> board = new ArrayList<>();
            while (results.next()) {
                String raw = results.getString("uuid");
                UUID playerId;
                try {
                    playerId = UUID.fromString(raw);
                } catch (IllegalArgumentException exception) {
                    // Rows whose uuid text does not parse as a UUID are skipped, so the board can
                    // hold fewer than limit entries.
                    continue;
                }
                String name = results.getString("name");
                // Without a profile name, the first 8 characters of the uuid text stand in.
                board.add(new BoardEntry(playerId, name == null ? raw.substring(0, 8) : name,
                        results.getLong("best_millis"), results.getInt("clears")));
            }
            return board;
        });
    }

    public long lastClearAt(UUID playerId, String dungeonId) throws SQLException {
        // MAX spans every difficulty of the dungeon. With no rows MAX yields SQL NULL, which JDBC
        // getLong reads as 0, so the result is 0.
        Long value = database.query(
                "SELECT MAX(last_cleared_at) FROM " + database.table("dungeon_records")
                        + " WHERE uuid = ? AND dungeon_id = ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, dungeonId);
                },
                results -> results.next() ? results.getLong(1) : null);
        return value == null ? 0L : value;
    }

    public int totalClears(UUID playerId, String dungeonId) throws SQLException {
        // Sums clears over all difficulties; COALESCE turns no rows into 0.
        return database.query(
                "SELECT COALESCE(SUM(clears), 0) FROM " + database.table("dungeon_records")
                        + " WHERE uuid = ? AND dungeon_id = ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, dungeonId);
                },
                results -> results.next() ? results.getInt(1) : 0);
    }

    public void setCooldown(UUID playerId, String dungeonId, long availableAt) throws SQLException {
        String sql = database.dialect().upsert(database.table("dungeon_cooldowns"),
                new String[]{"uuid", "dungeon_id"}, new String[]{"available_at"});
        database.execute(sql, statement -> {
            statement.setString(1, playerId.toString());
            statement.setString(2, dungeonId);
            statement.setLong(3, availableAt);
        });
    }

    /**
     * Returns milliseconds left: availableAt 5000 ms ahead gives 5000, a past time or no row gives
     * 0.
     */
    public long cooldownRemaining(UUID playerId, String dungeonId) throws SQLException {
        Long availableAt = database.query(
                "SELECT available_at FROM " + database.table("dungeon_cooldowns")
                        + " WHERE uuid = ? AND dungeon_id = ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, dungeonId);
                },
                results -> results.next() ? results.getLong(1) : null);
        if (availableAt == null) {
            return 0L;
        }
        return Math.max(0L, availableAt - System.currentTimeMillis());
    }

    public int pruneCooldowns() throws SQLException {
        // Deletes rows whose available time has passed and returns execute's int result.
        return database.execute("DELETE FROM " + database.table("dungeon_cooldowns") + " WHERE available_at < ?",
                statement -> statement.setLong(1, System.currentTimeMillis()));
    }
}
