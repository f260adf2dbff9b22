package com.garvevel.pet;

import com.garvevel.storage.DatabaseService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Owned pets persisted in the {@code pets} table, one row per owner and species. */
public final class PetRepository {

    private static final String[] KEY_COLUMNS = {"uuid", "pet_id"};
    private static final String[] VALUE_COLUMNS = {"nickname", "level", "experience", "active", "obtained_at"};

    private final DatabaseService database;

    public PetRepository(DatabaseService database) {
        this.database = database;
    }

    /** Loads every pet the owner has, in the order they were obtained. */
    public List<PetInstance> load(UUID ownerId) throws SQLException {
        return database.query(
                "SELECT pet_id, nickname, level, experience, active FROM " + database.table("pets")
                        + " WHERE uuid = ? ORDER BY obtained_at, pet_id",
                statement -> statement.setString(1, ownerId.toString()),
                results -> {
                    List<PetInstance> pets = new ArrayList<>();
                    while (results.next()) {
                        PetInstance pet = new PetInstance(ownerId, results.getString("pet_id"),
                                results.getInt("level"), results.getDouble("experience"));
                        pet.nickname(results.getString("nickname"));
                        pet.active(results.getInt("active") != 0);
                        pets.add(pet);
                    }
                    return pets;
                });
    }

    /** Saves one pet, creating its row on first use. */
    public void save(PetInstance pet) throws SQLException {
        database.execute(upsertSql(), statement -> bind(statement, pet));
    }

    /** Saves every listed pet of the owner in one transaction. */
    public void saveAll(UUID ownerId, List<PetInstance> pets) throws SQLException {
        database.transaction(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(upsertSql())) {
                for (PetInstance pet : pets) {
                    bind(statement, pet);
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        });
    }

    /** Removes one owned pet. */
    public void delete(UUID ownerId, String petId) throws SQLException {
        database.execute("DELETE FROM " + database.table("pets") + " WHERE uuid = ? AND pet_id = ?",
                statement -> {
                    statement.setString(1, ownerId.toString());
                    statement.setString(2, petId);
                });
    }

    /** Marks every pet of the owner as stored. */
    public void clearActive(UUID ownerId) throws SQLException {
        database.execute("UPDATE " + database.table("pets") + " SET active = ? WHERE uuid = ?",
                statement -> {
                    statement.setInt(1, 0);
                    statement.setString(2, ownerId.toString());
                });
    }

    private String upsertSql() {
        // Binds follow the upsert's order: the key columns first, then the value columns.
        return database.dialect().upsert(database.table("pets"), KEY_COLUMNS, VALUE_COLUMNS);
    }

    private static void bind(PreparedStatement statement, PetInstance pet) throws SQLException {
        statement.setString(1, pet.ownerId().toString());
        statement.setString(2, pet.definitionId());
        statement.setString(3, pet.nickname());
        statement.setInt(4, pet.level());
        statement.setDouble(5, pet.experience());
        statement.setInt(6, pet.isActive() ? 1 : 0);
        statement.setLong(7, pet.obtainedAt());
    }
}
