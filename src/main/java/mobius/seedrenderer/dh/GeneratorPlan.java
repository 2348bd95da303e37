package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads flags of Distant Horizons' world-generator plan setting. The getter and the flag fields are
 * resolved by reflection, so builds that name the getter differently or lack the flag fields still work.
 */
final class GeneratorPlan {
    /**
     * The resolved setting.
     */
    private static volatile IDhApiConfigValue<Object> setting;
    /** Set once no getter name could be resolved. */
    private static volatile boolean absent;

    /** Flag field by name, cached. */
    private static final Map<String, Field> FLAGS = new ConcurrentHashMap<>();

    private GeneratorPlan() {
    }

    /**
     * The named boolean flag of the current generator plan, or {@code fallback} when the setting or its
     * value cannot be read.
     */
    static boolean effective(String flag, boolean fallback) {
        // A null setting means the Distant Horizons configs are not available yet or no getter
        // name resolved; the fallback is returned.
        IDhApiConfigValue<Object> plan = setting();
        return plan == null ? fallback : flag(plan.getValue(), flag, fallback);
    }

    private static boolean flag(Object value, String flag, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Cached by flag name only. If a later value's class lacks that field, getBoolean
            // throws and the name-based path answers.
            Field field = FLAGS.get(flag);
            if (field == null) {
                // getField finds public fields only.
                field = value.getClass().getField(flag);
                FLAGS.put(flag, field);
            }
            return field.getBoolean(value);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            // Without the flag fields, derive the flags from the plan's constant name.
            return value instanceof Enum<?> plan ? flagByName(plan.name(), flag, fallback) : fallback;
        }
    }

    /**
     * Unknown flags give the fallback. Any plan name other than DISABLED counts as generation
     * enabled.
     */
    private static boolean flagByName(String plan, String flag, boolean fallback) {
        boolean result;
        switch (flag) {
            case "generationEnabled" -> result = !plan.equals("DISABLED");
            case "surfaceGenEnabled" -> result = plan.equals("SURFACE_THEN_CHUNKS") || plan.equals("SURFACE_ONLY");
            case "chunkGenEnabled" -> result = plan.equals("SURFACE_THEN_CHUNKS") || plan.equals("CHUNKS_ONLY");
            default -> result = fallback;
        }
        return result;
    }

    // Getter names tried, in order.
    private static final String[] GETTER_NAMES = {"GeneratorPlan", "generatorPlan"};

    private static IDhApiConfigValue<Object> setting() {
        IDhApiConfigValue<Object> plan = setting;
        if (plan == null && !absent) {
            IDhApiConfig configs = DhApi.Delayed.configs;
            // Returns without setting absent, so the lookup is retried once the configs exist.
            if (configs == null) {
                return null;
            }
            for (String name : GETTER_NAMES) {
                try {
                    // The getter must be public and return exactly IDhApiConfigValue.
                    MethodHandle getter = MethodHandles.publicLookup().findVirtual(
                        IDhApiWorldGenerationConfig.class, name, MethodType.methodType(IDhApiConfigValue.class));
                    // Catching Throwable covers both a missing method and anything the getter
                    // itself throws.
                    plan = (IDhApiConfigValue<Object>) getter.invoke(configs.worldGenerator());
                    setting = plan;
                    return plan;
                } catch (Throwable e) {
                    // try the next getter name
                }
            }
            // Once every name has failed, the lookup is never tried again and callers always get
            // their fallback.
            absent = true;
        }
        return plan;
    }
}
