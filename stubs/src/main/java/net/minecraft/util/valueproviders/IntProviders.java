// Stand-in for Minecraft's net.minecraft.util.valueproviders.IntProviders: only what Seed Renderer calls.
package net.minecraft.util.valueproviders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** The int provider codec; reads JSON constants and {@code minecraft:constant} / {@code minecraft:uniform}. */
public final class IntProviders {
    public static final Codec<IntProvider> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, IntProvider input) {
            // Encoding always fails in this stub, while Minecraft's int provider codec can also
            // write providers back out.
            return DataResult.error(() -> "Encoding int providers is not supported");
        }

        @Override
        public <T> DataResult<IntProvider> parse(DynamicOps<T> ops, T input) {
            // Only Gson JSON input is read here, whatever the ops; Minecraft's codec decodes from
            // any DynamicOps format.
            return input instanceof JsonElement json ? read(json) : DataResult.error(() -> "Not JSON: " + input);
        }
    };

    private IntProviders() {
    }

    private static DataResult<IntProvider> read(JsonElement json) {
        try {
            if (json.isJsonPrimitive()) return DataResult.success(IntProvider.constant(json.getAsInt()));
            JsonObject o = json.getAsJsonObject();
            String type = o.has("type") ? o.get("type").getAsString().replace("minecraft:", "") : "";
            if (type.equals("constant")) return DataResult.success(IntProvider.constant(o.get("value").getAsInt()));
            if (type.equals("uniform")) {
                int min = o.get("min_inclusive").getAsInt();
                int max = o.get("max_inclusive").getAsInt();
                return min <= max ? DataResult.success(IntProvider.uniform(min, max))
                        : DataResult.error(() -> "Max must be at least min: " + json);
            }
            // Types other than constant and uniform are rejected in this stub, though Minecraft
            // also defines biased, clamped and weighted int providers.
            return DataResult.error(() -> "Unknown int provider " + json);
        } catch (RuntimeException bad) {
            return DataResult.error(() -> "Bad int provider " + json + ": " + bad.getMessage());
        }
    }
}
