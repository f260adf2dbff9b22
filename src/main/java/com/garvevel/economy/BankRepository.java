/*
 * Reads and writes BankAccount rows in the bank table through DatabaseService, where each call
 * passes one callback that binds the statement parameters and another that maps the result set.
 * load builds an account from the one row matching the player, save upserts every stored column
 * keyed by uuid, totalHeld sums all balances, and top returns a named leaderboard. Every method
 * passes SQLException on to its caller rather than handling it.
 */
package com.garvevel.economy;

import com.garvevel.storage.DatabaseService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Bank ledgers persisted in the {@code bank} table. */
public final class BankRepository {

    private final DatabaseService database;

    public BankRepository(DatabaseService database) {
        this.database = database;
    }

    /** Loads a ledger, if one exists. */
    public Optional<BankAccount> load(UUID playerId) throws SQLException {
        // When no row matches, the mapper returns null, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(database.query(
                "SELECT balance, last_interest_at, total_deposited, total_withdrawn"
                        + " FROM " + database.table("bank") + " WHERE uuid = ?",
                statement -> statement.setString(1, playerId.toString()),
                results -> {
                    if (!results.next()) {
                        return null;
                    }
                    // The constructor clamps a negative stored balance to zero, and the two totals
                    // setters below clamp in the same way.
                    BankAccount account = new BankAccount(playerId,
                            results.getDouble("balance"),
                            results.getLong("last_interest_at"));
                    account.totalDeposited(results.getDouble("total_deposited"));
                    account.totalWithdrawn(results.getDouble("total_withdrawn"));
                    return account;
                }));
    }

    /** Saves a ledger, creating it on first use. */
    public void save(BankAccount account) throws SQLException {
        // The bindings below put uuid at index 1 and the four values at indexes 2 to 5, in the
        // order of these arrays, so changing either array means changing those indexes too.
        String sql = database.dialect().upsert(database.table("bank"), new String[] {"uuid"},
                new String[] {"balance", "last_interest_at", "total_deposited", "total_withdrawn"});
        database.execute(sql, statement -> {
            statement.setString(1, account.owner().toString());
            statement.setDouble(2, account.balance());
            statement.setLong(3, account.lastInterestAt());
            statement.setDouble(4, account.totalDeposited());
            statement.setDouble(5, account.totalWithdrawn());
        });
    }

    /** The combined balance of all accounts. */
    public double totalHeld() throws SQLException {
        // COALESCE makes an empty table sum to 0 instead of SQL NULL, and the ternary covers a
        // result with no row.
        return database.query("SELECT COALESCE(SUM(balance), 0) FROM " + database.table("bank"),
                statement -> { }, results -> results.next() ? results.getDouble(1) : 0.0);
    }

    /** The richest accounts, joined to the profile table for their names. */
    public List<Map.Entry<String, Double>> top(int limit) throws SQLException {
        // The limit is clamped before it is concatenated, so 0 becomes 1 and 500 becomes 100; the
        // LEFT JOIN keeps accounts that have no profile row.
        String sql = "SELECT p.name, b.balance FROM " + database.table("bank") + " b "
                + "LEFT JOIN " + database.table("profiles") + " p ON p.uuid = b.uuid "
                + "ORDER BY b.balance DESC LIMIT " + Math.max(1, Math.min(100, limit));
        return database.query(sql, statement -> { }, results -> {
            List<Map.Entry<String, Double>> board = new ArrayList<>();
            while (results.next()) {
                String name = results.getString("name");
                // An account with no matching profile gets a null name, which is shown as "?".
                board.add(Map.entry(name == null ? "?" : name, results.getDouble("balance")));
            }
            return board;
        });
    }
}
