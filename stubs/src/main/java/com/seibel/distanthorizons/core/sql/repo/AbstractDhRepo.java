// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.sql.repo.AbstractDhRepo: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.sql.repo;

import com.seibel.distanthorizons.core.sql.dto.IBaseDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One table in a sqlite database file, in sqlite's own journal mode (a tuner may change it); a journal size limit of 0,
 * so a write-ahead log checkpointed in full is cut back to the next write's pages when that write comes.
 */
public abstract class AbstractDhRepo<K, D extends IBaseDTO<K>> implements AutoCloseable {
    private final Connection connection;

    protected AbstractDhRepo(String databaseFile, String createTableSql) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
            try (Statement statement = connection.createStatement()) {
                statement.execute(createTableSql);
                statement.execute("PRAGMA journal_size_limit = 0");
            }
        } catch (SQLException failed) {
            throw new IllegalStateException("could not open " + databaseFile, failed);
        }
    }

    public abstract String getTableName();

    public abstract String getPrimaryKeyName();

    protected abstract D convertResultSetToDto(ResultSet row) throws SQLException;

    /** An INSERT OR REPLACE with the DTO's values bound. */
    protected abstract PreparedStatement createSaveStatement(D dto) throws SQLException;

    public Connection getConnection() {
        return connection;
    }

    public synchronized D get(K key) {
        try (PreparedStatement query = prepare("SELECT * FROM %s WHERE %s = ?", key);
             ResultSet row = query.executeQuery()) {
            return row.next() ? convertResultSetToDto(row) : null;
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public synchronized boolean existsWithKey(K key) {
        try (PreparedStatement query = prepare("SELECT 1 FROM %s WHERE %s = ?", key);
             ResultSet row = query.executeQuery()) {
            return row.next();
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public synchronized void save(D dto) {
        try (PreparedStatement statement = createSaveStatement(dto)) {
            statement.executeUpdate();
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public synchronized void deleteWithKey(K key) {
        try (PreparedStatement statement = prepare("DELETE FROM %s WHERE %s = ?", key)) {
            statement.executeUpdate();
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public synchronized void deleteAll() {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM " + getTableName());
        } catch (SQLException failed) {
            throw new IllegalStateException(failed);
        }
    }

    private PreparedStatement prepare(String sql, K key) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(String.format(sql, getTableName(), getPrimaryKeyName()));
        statement.setObject(1, key);
        return statement;
    }

    @Override
    public synchronized void close() throws SQLException {
        connection.close();
    }
}
