package mobius.seedrenderer.platform;

/**
 * The one installed {@link Platform}.
 *
 * <p>A holder and not a registry — this is written by one line at loader init and read thereafter, and the read must not allocate.
 */
public final class Services {

    /**
     * The installed platform, written once at loader init.
     */
    private static volatile Platform platform;

    private Services() {
    }

    /**
     * Install the platform for this loader.
     *
     * @param implementation the loader's {@link Platform}
     */
    public static void install(final Platform implementation) {
        platform = implementation;
    }

    /**
     * The installed platform.
     *
     * @return the loader's {@link Platform}
     *
     * @throws IllegalStateException if the loader has not installed one yet
     */
    public static Platform platform() {
        // Read the volatile field once, so the null check and the return see the same value even
        // if install runs concurrently.
        final Platform current = platform;
        if (current == null) {
            throw new IllegalStateException("SeedGen's platform was used before the loader installed it");
        }
        return current;
    }

    /**
     * Whether Distant Horizons is present, checked by looking up its API class without initialising it.
     */
    public static boolean distantHorizonsPresent() {
        try {
            // Passing false leaves Distant Horizons' static initialisers unrun. A LinkageError
            // counts as absent too, so a class that is present but cannot link reports false.
            Class.forName("com.seibel.distanthorizons.api.DhApi", false, Services.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }
}
