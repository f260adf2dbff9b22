/*
 * Sets a level, runs rpg flush, and reads the profile back through ProfileRepository to show it
 * was stored. It then runs a backup and expects at least one .db file in the backups folder.
 */
package com.garvevel.command.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvevel.PluginTest;
import com.garvevel.storage.BackupService;
import com.garvevel.storage.repository.ProfileRepository;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class SaveCommandTest extends PluginTest {
    @Test
    void saveWritesTheLoadedProfilesAndABackupCopiesTheDatabase() throws SQLException {
        join("W1Save");
        UUID id = Bukkit.getPlayerExact("W1Save").getUniqueId();
        // The wait after flush lets the write finish before the repository reads the row.
        run("CONSOLE", "rpg level W1Save 6", "rpg flush", "wait 10");
        assertEquals(6, service(ProfileRepository.class).load(id).orElseThrow().level());

        service(BackupService.class).backup();
        // listFiles returns null when the folder is missing, so the null check comes before the
        // length check.
        File[] backups = new File(plugin.getDataFolder(), "backups").listFiles((dir, name) -> name.endsWith(".db"));
        assertTrue(backups != null && backups.length > 0);
    }
}
