/*
 * Batches chunk-data writes into throttled SQLite write-ahead-log checkpoints. Writers call
 * markRealChunkData to raise a pending flag, and callers of maybeCheckpoint run at most one
 * checkpoint per interval while that flag is set. The first successful call opens a dedicated
 * connection from the given connection's URL, and later calls reuse it. The flag clears only when
 * a checkpoint copies the whole log. The reset method closes that connection and zeroes all state,
 * and summary reports the count and average duration.
 */
package mobius.seedrenderer.dh;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

/**
 * Periodically checkpoints the write-ahead log of Distant Horizons' SQLite
 * database. It does this through a separate connection that it opens to the
 * same database URL.
 */
public final class DurableSaveGuard {
    /**
     * Reads the property as milliseconds and clamps negatives to zero; an unparsable value falls
     * back to 3000.
     */
    private static final long INTERVAL_MS = readMillis("seedrenderer.durableCheckpointMs", 3_000L);
    private static final AtomicBoolean REAL_CHUNK_DATA_PENDING = new AtomicBoolean();
    private static final AtomicLong LAST_CHECKPOINT_AT = new AtomicLong();
    private static final AtomicLong CHECKPOINTS = new AtomicLong();
    private static final AtomicLong CHECKPOINT_NANOS = new AtomicLong();
    private static volatile Connection checkpointConnection;

    private DurableSaveGuard() {
    }

    public static void markRealChunkData() {
        REAL_CHUNK_DATA_PENDING.set(true);
    }

    public static void maybeCheckpoint(Connection connection) {
        if (connection == null
                || !REAL_CHUNK_DATA_PENDING.get()) {
            return;
        }

        long now = System.currentTimeMillis();
        long last = LAST_CHECKPOINT_AT.get();
        // Only the caller whose compareAndSet wins proceeds, so concurrent callers cannot double
        // up. For example, with last at 1000 and now at 3500, the gap of 2500 is below 3000, so
        // the call returns.
        if (now - last < INTERVAL_MS
                || !LAST_CHECKPOINT_AT.compareAndSet(last, now)) {
            return;
        }

        // Once the connection exists, the argument only serves the null check and is otherwise
        // ignored.
        Connection checkpointConnection = ownConnection(connection);
        if (checkpointConnection == null) {
            return;
        }

        long started = System.nanoTime();
        try (Statement statement = checkpointConnection.createStatement()) {
            // PASSIVE does not wait on other connections' locks.
            try (ResultSet result = statement.executeQuery(
                    "PRAGMA wal_checkpoint(PASSIVE)")) {
                boolean flushedEverything = result.next()
                        && result.getInt(1) == 0
                        && result.getInt(2) == result.getInt(3);
                if (flushedEverything) {
                    REAL_CHUNK_DATA_PENDING.set(false);
                }
            }
            // Any exception skips these counters, so summary only reflects checkpoints that
            // completed.
            CHECKPOINTS.incrementAndGet();
            CHECKPOINT_NANOS.addAndGet(System.nanoTime() - started);
        } catch (Throwable ignored) {
        }
    }

    /** Checkpoints through the connection opened earlier, if there is one. */
    public static void maybeCheckpoint() {
        Connection own = checkpointConnection;
        if (own != null) {
            maybeCheckpoint(own);
        }
    }

    private static Connection ownConnection(Connection dhConnection) {
        Connection existing = checkpointConnection;
        if (existing != null) {
            return existing;
        }
        // Double-checked locking on the volatile field, so two threads cannot both open a
        // connection.
        synchronized (DurableSaveGuard.class) {
            if (checkpointConnection != null) {
                return checkpointConnection;
            }
            try {
                String url = dhConnection.getMetaData().getURL();
                if (url == null) {
                    return null;
                }
                Connection opened = DriverManager.getConnection(url);
                if (opened != null) {
                    try (Statement statement = opened.createStatement()) {
                        // Lets statements on this connection wait up to 2000 ms for locks instead
                        // of failing immediately.
                        statement.execute("PRAGMA busy_timeout = 2000");
                    }
                }
                checkpointConnection = opened;
                return opened;
            } catch (Throwable failed) {
                return null;
            }
        }
    }

    public static void reset() {
        synchronized (DurableSaveGuard.class) {
            if (checkpointConnection != null) {
                try {
                    checkpointConnection.close();
                    SeedRenderer.LOGGER.info(
                            "Seed Renderer closed its checkpoint connection to Distant Horizons' database");
                } catch (Throwable ignored) {
                }
                checkpointConnection = null;
            }
        }
        // Zeroing the timestamp lets the first checkpoint after reset run without waiting an
        // interval.
        REAL_CHUNK_DATA_PENDING.set(false);
        LAST_CHECKPOINT_AT.set(0L);
        CHECKPOINTS.set(0L);
        CHECKPOINT_NANOS.set(0L);
    }

    public static String summary() {
        long count = CHECKPOINTS.get();
        return String.format(
                "durable: %d checkpoints, %.1fms avg",
                count,
                CHECKPOINT_NANOS.get() / 1_000_000.0 / Math.max(1L, count));
    }

    private static long readMillis(String property, long fallback) {
        try {
            return Math.max(0L, Long.parseLong(System.getProperty(
                    property,
                    Long.toString(fallback))));
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }
}
