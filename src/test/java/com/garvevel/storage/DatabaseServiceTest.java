/*
 * Exercises the database service on a scratch table: a dialect-built upsert run twice on the same
 * key, one committed transaction and one that fails partway, then a read of all rows in key order.
 * Rows become id=amount strings so each state is compared as one list, and the table is dropped at
 * the end.
 */
package com.garvevel.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvevel.PluginTest;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseServiceTest extends PluginTest {

    /** An upsert inserts, then updates the row with the same key; a failed transaction leaves nothing behind. */
    @Test
    void upsertAndTransactionOnSqlite() throws SQLException {
        DatabaseService db = service(DatabaseService.class);
        String table = db.table("w2_test");
        db.execute("CREATE TABLE IF NOT EXISTS " + table + " (id VARCHAR(16) NOT NULL PRIMARY KEY, amount INT NOT NULL)",
                statement -> { });
        // The two calls below bind the id as parameter 1 and the amount as parameter 2, so the
        // second call must update row a rather than add one.
        String upsert = db.dialect().upsert(table, new String[] {"id"}, new String[] {"amount"});
        db.execute(upsert, statement -> { statement.setString(1, "a"); statement.setInt(2, 1); });
        db.execute(upsert, statement -> { statement.setString(1, "a"); statement.setInt(2, 2); });
        assertEquals(List.of("a=2"), rows(db, table));

        db.transaction(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                insert.setString(1, "b");
                insert.setInt(2, 5);
                insert.executeUpdate();
            }
        });
        assertThrows(SQLException.class, () -> db.transaction(connection -> {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                insert.setString(1, "c");
                insert.setInt(2, 7);
                insert.executeUpdate();
                // Reusing key a breaks the primary key, so this insert throws and the transaction
                // fails after c was already inserted.
                insert.setString(1, "a");
                insert.executeUpdate();
            }
        }));
        // Row c is absent, so the failed transaction kept none of its writes.
        assertEquals(List.of("a=2", "b=5"), rows(db, table));
        db.execute("DROP TABLE " + table, statement -> { });
    }

    private static List<String> rows(DatabaseService db, String table) throws SQLException {
        return db.query("SELECT id, amount FROM " + table + " ORDER BY id", statement -> { }, results -> {
            List<String> rows = new ArrayList<>();
            while (results.next()) {
                rows.add(results.getString("id") + "=" + results.getInt("amount"));
            }
            return rows;
        });
    }
}
