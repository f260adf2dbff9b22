/*
 * Schedules repeated copies of the SQLite database and trims old copies. start reads the database
 * config once and registers a timer that runs backup, but only when backups are enabled and a
 * SQLite file exists; stop cancels that timer. Each backup writes a timestamped file, then deletes
 * the oldest matching files beyond the keep count.
 */
package com.garvevel.storage;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Periodic copies of the SQLite database into {@code backups/} in the data folder, keeping the
 * newest few. With MySQL, backups are left to the database server.
 */
public final class BackupService implements Service {

    private final Plugin plugin;
    private final ConfigService configs;
    private final TaskService tasks;
    private final DatabaseService database;
    /**
     * Null until start schedules a timer, and null again after stop.
     */
    private BukkitTask task;

    public BackupService(Plugin plugin, ConfigService configs, TaskService tasks, DatabaseService database) {
        this.plugin = plugin;
        this.configs = configs;
        this.tasks = tasks;
        this.database = database;
    }

    @Override
    public void start() {
        ConfigFile file = configs.get(ConfigService.DATABASE);
        // Backups are on when the key is absent.
        if (!file.getBoolean("backups.enabled", true)) {
            return;
        }
        if (database.sqliteFile() == null) {
            plugin.getLogger().info("Database backups are left to the database server.");
            return;
        }
        // Minutes become server ticks at 20 per second with a one-minute floor: 60 gives 72000
        // ticks, and 0 or less gives 1200. The period is also the first delay, so no backup runs
        // at start.
        long period = Math.max(1, file.getLong("backups.interval-minutes", 60)) * 60L * 20L;
        task = tasks.asyncTimer(this::backup, period, period);
    }

    /** Writes one backup and prunes the oldest beyond the configured count. */
    public void backup() {
        File folder = new File(plugin.getDataFolder(), "backups");
        // The folder is created on demand; failing to create it aborts only this run.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            plugin.getLogger().warning("Cannot create the backup folder " + folder);
            return;
        }
        // The fixed-width year-to-second layout makes file names sort in time order.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File target = new File(folder, "garvevel-" + stamp + ".db");
        try {
            // VACUUM INTO writes a consistent copy while the database stays in use.
            database.execute("VACUUM INTO ?", statement -> statement.setString(1, target.getAbsolutePath()));
        } catch (SQLException exception) {
            // A failed copy returns before pruning, so existing backups are kept.
            plugin.getLogger().log(Level.WARNING, "Database backup failed", exception);
            return;
        }
        // Read on every run, with a floor of 1.
        int keep = Math.max(1, configs.get(ConfigService.DATABASE).getInt("backups.keep", 5));
        File[] backups = folder.listFiles((dir, name) -> name.startsWith("garvevel-") && name.endsWith(".db"));
        if (backups != null && backups.length > keep) {
            // The timestamp in the name sorts oldest first.
            Arrays.sort(backups);
            // With 7 backups and keep 5, indexes 0 and 1, the two oldest, are deleted.
            for (int index = 0; index < backups.length - keep; index++) {
                if (!backups[index].delete()) {
                    plugin.getLogger().warning("Could not delete old backup " + backups[index].getName());
                }
            }
        }
    }

    @Override
    public void stop() {
        if (task != null) {
            task.cancel();
            // Nulling the field makes a second stop call do nothing.
            task = null;
        }
    }
}
