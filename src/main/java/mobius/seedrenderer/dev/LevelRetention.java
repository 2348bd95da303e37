package mobius.seedrenderer.dev;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobius.seedrenderer.SeedRenderer;

/**
 * Finds out whether anything of this mod still reaches a closed world, which
 * would keep its folder from being deleted.
 *
 * Objects we are told to watch are held only through {@link WeakReference}s,
 * so they never keep anything alive themselves. After the world closes, the
 * garbage collector is run and each watched object is logged as released or
 * still held.
 *
 * Nothing runs unless {@code -Dseedrenderer.leakCheck=true}.
 */
public final class LevelRetention {
    /**
     * Read once when the class loads. Only the exact text "true" turns it on.
     */
    public static final boolean ON = "true".equals(System.getProperty("seedrenderer.leakCheck"));

    /** Pause between the two garbage collections before looking. */
    private static final long SETTLE_MS = 1500L;

    private record Watched(String what, WeakReference<Object> ref) {
    }

    /**
     * Copy-on-write, so watch may add entries while the reporter thread iterates.
     */
    private static final List<Watched> WATCHED = new CopyOnWriteArrayList<>();
    /**
     * Volatile because noteClosed and the reporter thread run on different threads.
     */
    private static volatile boolean closed;

    private LevelRetention() {
    }

    /** Registers an object that should be released once the world closes. */
    public static void watch(String what, Object subject) {
        // Disabled checks and null subjects register nothing, so callers need no guard.
        if (!ON || subject == null) {
            return;
        }
        WATCHED.add(new Watched(what + " (" + subject.getClass().getSimpleName() + ")",
                new WeakReference<>(subject)));
        SeedRenderer.LOGGER.info("[leakcheck] watching {}", what);
    }

    public static void noteClosed() {
        closed = true;
    }

    /** Collects and reports which watched objects survived the close. */
    public static void report() {
        if (!ON || WATCHED.isEmpty()) {
            return;
        }
        // On its own daemon thread, since it sleeps between the collections.
        Thread reporter = new Thread(LevelRetention::run, "SeedGen leak check");
        // Daemon, so a pending check never keeps the JVM from exiting.
        reporter.setDaemon(true);
        reporter.start();
    }

    private static void run() {
        SeedRenderer.LOGGER.info("[leakcheck] world closed; generator close() {}",
                closed ? "did run" : "DID NOT RUN");
        // System.gc is only a request. The pause and the second call give cleared references a
        // further chance before they are read.
        System.gc();
        try {
            Thread.sleep(SETTLE_MS);
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored, and the second collection and the report still run.
            Thread.currentThread().interrupt();
        }
        System.gc();

        int retained = 0;
        for (Watched watched : WATCHED) {
            // Read once into a local, so the test and the log line agree.
            Object alive = watched.ref.get();
            if (alive == null) {
                SeedRenderer.LOGGER.info("[leakcheck] released: {}", watched.what);
            } else {
                retained++;
                SeedRenderer.LOGGER.warn("[leakcheck] STILL HELD: {}", watched.what);
            }
        }
        if (retained == 0) {
            SeedRenderer.LOGGER.info("[leakcheck] nothing of this mod's holds the closed world; "
                    + "a failed delete is not coming from here");
        } else {
            SeedRenderer.LOGGER.warn("[leakcheck] {} of {} watched objects survive the world "
                    + "closing. While a ServerLevel is held, so is its LevelStorageAccess and "
                    + "the session.lock handle inside the world folder, which is what refuses "
                    + "the delete.", retained, WATCHED.size());
        }
        // Resetting lets the next world start with an empty list and a fresh close flag.
        WATCHED.clear();
        closed = false;
    }
}
