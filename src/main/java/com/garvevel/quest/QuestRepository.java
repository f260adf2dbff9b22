/*
 * Stores QuestProgress in the quest_progress table, with one row per player and quest keyed by
 * uuid and quest_id. load returns raw rows that the caller turns back into progress objects. save
 * and saveAll write through an upsert built by the database dialect, so saving an existing quest
 * overwrites its row. sweepExpired runs the reset rule from QuestProgress.isResetDue directly in
 * SQL for players who are not online.
 */
package com.garvevel.quest;

import com.garvevel.storage.DatabaseService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stores per-player quest progress, one row per player and quest. Every method throws
 * SQLException to the caller, which runs it off the main thread.
 */
public final class QuestRepository {

    /**
     * Raw column values. status holds a Status name and counters holds the string written by
     * encodeCounters.
     */
    public record StoredQuest(String status, String counters, long startedAt, long completedAt, long resetsAt,
                              int completions) {}

    /**
     * bind sets parameters by position, so these two arrays must keep the column order bind uses.
     */
    private static final String[] KEYS = {"uuid", "quest_id"};
    private static final String[] VALUES = {"status", "counters", "started_at", "completed_at", "resets_at",
            "completions"};

    private final DatabaseService database;

    public QuestRepository(DatabaseService database) {
        this.database = database;
    }

    /** Quest id → stored row, for one player. */
    public Map<String, StoredQuest> load(UUID playerId) throws SQLException {
        return database.query(
                "SELECT quest_id, status, counters, started_at, completed_at, resets_at, completions FROM "
                        + database.table("quest_progress") + " WHERE uuid = ?",
                statement -> statement.setString(1, playerId.toString()),
                results -> {
                    Map<String, StoredQuest> stored = new LinkedHashMap<>();
                    while (results.next()) {
                        stored.put(results.getString("quest_id"), new StoredQuest(results.getString("status"),
                                results.getString("counters"), results.getLong("started_at"),
                                results.getLong("completed_at"), results.getLong("resets_at"),
                                results.getInt("completions")));
                    }
                    return stored;
                });
    }

    public void save(UUID playerId, QuestProgress progress) throws SQLException {
        database.execute(upsert(), statement -> bind(statement, playerId, progress));
    }

    /** Writes every entry in one transaction. */
    public void saveAll(UUID playerId, List<QuestProgress> entries) throws SQLException {
        // An empty list returns before any transaction is opened.
        if (entries.isEmpty()) {
            return;
        }
        String sql = upsert();
        database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (QuestProgress progress : entries) {
                    bind(statement, playerId, progress);
                    statement.addBatch();
                }
                // All rows go to the database in one batch inside the single transaction.
                statement.executeBatch();
            }
        });
    }

    public void delete(UUID playerId, String questId) throws SQLException {
        database.execute("DELETE FROM " + database.table("quest_progress") + " WHERE uuid = ? AND quest_id = ?",
                statement -> {
                    statement.setString(1, playerId.toString());
                    statement.setString(2, questId);
                });
    }

    /**
     * Applies resets that came due while players were away: a claimed daily or weekly quest whose
     * reset time has passed goes back to ACTIVE with empty counters, keeping its completions, as
     * the journal would do on load. Returns the rows changed.
     */
    public int sweepExpired(long now) throws SQLException {
        // The WHERE clause mirrors isResetDue: CLAIMED, resets_at above 0, below Long.MAX_VALUE
        // and not later than now. For example, resets_at 1000 with now 1500 is reset, while
        // Long.MAX_VALUE is never reset. The completions column is left untouched.
        return database.execute("UPDATE " + database.table("quest_progress")
                        + " SET status = ?, counters = ?, started_at = ?, completed_at = ?, resets_at = ?"
                        + " WHERE status = ? AND resets_at > ? AND resets_at < ? AND resets_at <= ?",
                statement -> {
                    statement.setString(1, QuestProgress.Status.ACTIVE.name());
                    // An empty counters string is read by decodeCounters as all zeros.
                    statement.setString(2, "");
                    statement.setLong(3, now);
                    statement.setLong(4, 0L);
                    statement.setLong(5, 0L);
                    statement.setString(6, QuestProgress.Status.CLAIMED.name());
                    statement.setLong(7, 0L);
                    statement.setLong(8, Long.MAX_VALUE);
                    statement.setLong(9, now);
                });
    }

    private String upsert() {
        return database.dialect().upsert(database.table("quest_progress"), KEYS, VALUES);
    }

    /** Key columns first (1, 2), then the value columns in the order of VALUES (3 to 8). */
    private static void bind(PreparedStatement statement, UUID playerId, QuestProgress progress) throws SQLException {
        // Parameters 1 and 2 are the key columns, and 3 to 8 follow the order of VALUES.
        statement.setString(1, playerId.toString());
        statement.setString(2, progress.questId());
        statement.setString(3, progress.status().name());
        statement.setString(4, progress.encodeCounters());
        statement.setLong(5, progress.startedAt());
        statement.setLong(6, progress.completedAt());
        statement.setLong(7, progress.resetsAt());
        statement.setInt(8, progress.completions());
    }
}
