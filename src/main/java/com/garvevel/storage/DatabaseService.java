package com.garvevel.storage;

import com.garvevel.core.config.ConfigFile;
import com.garvevel.core.config.ConfigService;
import com.garvevel.core.service.Service;
import com.garvevel.core.task.TaskService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.plugin.Plugin;

/**
 * The plugin's database, configured in database.yml: {@code type: sqlite} (the default, one file
 * in the data folder) or {@code mysql}.
 *
 * <p>Usable from worker threads and the main thread alike. SQLite keeps one connection that
 * callers take in turn; MySQL opens a connection per call.
 */
public final class DatabaseService implements Service {

    /** Binds the parameters of a prepared statement. */
    @FunctionalInterface
    public interface StatementBinder {
        void bind(PreparedStatement statement) throws SQLException;
    }

    /** Turns a result set into a value; may return null. */
    @FunctionalInterface
    public interface ResultMapper<T> {
        T map(ResultSet results) throws SQLException;
    }

    /** Work done inside one transaction on one connection. */
    @FunctionalInterface
    public interface TransactionWork {
        void run(Connection connection) throws SQLException;
    }

    /** The SQL that differs between the supported databases. */
    public enum Dialect {
        SQLITE {
            @Override
            String conflictClause(String[] keyColumns, String[] valueColumns) {
                StringJoiner updates = new StringJoiner(", ");
                for (String column : valueColumns) {
                    updates.add(column + " = excluded." + column);
                }
                return " ON CONFLICT(" + String.join(", ", keyColumns) + ") DO UPDATE SET " + updates;
            }
        },
        MYSQL {
            @Override
            String conflictClause(String[] keyColumns, String[] valueColumns) {
                StringJoiner updates = new StringJoiner(", ");
                for (String column : valueColumns) {
                    updates.add(column + " = VALUES(" + column + ")");
                }
                return " ON DUPLICATE KEY UPDATE " + updates;
            }
        };

        abstract String conflictClause(String[] keyColumns, String[] valueColumns);

        /**
         * An insert that updates the value columns when a row with the same key exists. The
         * placeholders are the key columns first, then the value columns, in the given order.
         */
        public String upsert(String table, String[] keyColumns, String[] valueColumns) {
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            for (String column : keyColumns) {
                columns.add(column);
                marks.add("?");
            }
            for (String column : valueColumns) {
                columns.add(column);
                marks.add("?");
            }
            return "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")"
                    + conflictClause(keyColumns, valueColumns);
        }
    }

    /** Opens a connection and runs work on it. */
    @FunctionalInterface
    private interface ConnectionWork<T> {
        T run(Connection connection) throws SQLException;
    }

    private final Plugin plugin;
    private final ConfigService configs;
    private final TaskService tasks;
    /** Serialises use of the single SQLite connection. */
    private final ReentrantLock lock = new ReentrantLock();

    private Dialect dialect = Dialect.SQLITE;
    private String prefix = "";
    private File sqliteFile;
    private String url;
    private String user;
    private String password;
    private Connection shared;

    public DatabaseService(Plugin plugin, ConfigService configs, TaskService tasks) {
        this.plugin = plugin;
        this.configs = configs;
        this.tasks = tasks;
    }

    @Override
    public void start() throws Exception {
        ConfigFile file = configs.get(ConfigService.DATABASE);
        prefix = file.getString("table-prefix", "");
        String type = file.getString("type", "sqlite").trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "sqlite" -> {
                dialect = Dialect.SQLITE;
                sqliteFile = new File(plugin.getDataFolder(), file.getString("sqlite.file", "garvevel.db"));
                File folder = sqliteFile.getAbsoluteFile().getParentFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new SQLException("Cannot create " + folder);
                }
                Class.forName("org.sqlite.JDBC");
                shared = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
            }
            case "mysql" -> {
                dialect = Dialect.MYSQL;
                url = "jdbc:mysql://" + file.getString("mysql.host", "localhost") + ":"
                        + file.getInt("mysql.port", 3306) + "/" + file.getString("mysql.database", "garvevel")
                        + file.getString("mysql.properties", "?useSSL=false&characterEncoding=utf8");
                user = file.getString("mysql.username", "root");
                password = file.getString("mysql.password", "");
                Class.forName("com.mysql.cj.jdbc.Driver");
                // A first connection proves the settings before anything depends on them.
                DriverManager.getConnection(url, user, password).close();
            }
            default -> throw new IllegalStateException("database.yml: unknown type '" + type + "' (sqlite or mysql)");
        }
        plugin.getLogger().info("Connected to the " + type + " database.");
    }

    public Dialect dialect() {
        return dialect;
    }

    /** The table's name with the configured prefix. */
    public String table(String name) {
        return prefix + name;
    }

    /** The SQLite database file, or null with MySQL. */
    public File sqliteFile() {
        return dialect == Dialect.SQLITE ? sqliteFile : null;
    }

    public <T> T query(String sql, StatementBinder binder, ResultMapper<T> mapper) throws SQLException {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                binder.bind(statement);
                try (ResultSet results = statement.executeQuery()) {
                    return mapper.map(results);
                }
            }
        });
    }

    /** Runs an update and returns the number of rows it changed. */
    public int execute(String sql, StatementBinder binder) throws SQLException {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                binder.bind(statement);
                return statement.executeUpdate();
            }
        });
    }

    /** Runs the work in one transaction: committed when it returns, rolled back when it throws. */
    public void transaction(TransactionWork work) throws SQLException {
        withConnection(connection -> {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                work.run(connection);
                connection.commit();
            } catch (SQLException | RuntimeException failure) {
                connection.rollback();
                throw failure;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            return null;
        });
    }

    private <T> T withConnection(ConnectionWork<T> work) throws SQLException {
        if (dialect == Dialect.MYSQL) {
            if (url == null) {
                throw new SQLException("The database is not connected");
            }
            try (Connection connection = DriverManager.getConnection(url, user, password)) {
                return work.run(connection);
            }
        }
        lock.lock();
        try {
            if (shared == null || shared.isClosed()) {
                throw new SQLException("The database is not connected");
            }
            return work.run(shared);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        // Writes still queued on the worker pool (saves on quit) run before the connection closes.
        tasks.stop();
        lock.lock();
        try {
            if (shared != null) {
                shared.close();
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Closing the database failed: " + exception.getMessage());
        } finally {
            shared = null;
            url = null;
            lock.unlock();
        }
    }
}
