// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.api.external.methods.config;

import com.seibel.distanthorizons.api.enums.config.EDhApiHorizontalQuality;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiGeneratorPlan;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiMultiThreadingConfig;
import com.seibel.distanthorizons.api.interfaces.config.both.IDhApiWorldGenerationConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** DH's settings as its API shows them: DH's own values, which an API override may replace until cleared. */
public final class DhApiConfig implements IDhApiConfig, IDhApiGraphicsConfig, IDhApiMultiThreadingConfig, IDhApiWorldGenerationConfig {
    public static final DhApiConfig INSTANCE = new DhApiConfig();

    public final Value<Integer> chunkRenderDistance = new Value<>(256);
    public final Value<EDhApiHorizontalQuality> horizontalQuality = new Value<>(EDhApiHorizontalQuality.MEDIUM);
    public final Value<Integer> threadCount = new Value<>(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
    public final Value<Double> threadRuntimeRatio = new Value<>(1.0);
    public final Value<EDhApiGeneratorPlan> generatorPlan = new Value<>(EDhApiGeneratorPlan.SURFACE_THEN_CHUNKS);

    public IDhApiGraphicsConfig graphics() { return this; }
    public IDhApiMultiThreadingConfig multiThreading() { return this; }
    public IDhApiWorldGenerationConfig worldGenerator() { return this; }
    public IDhApiConfigValue<Integer> chunkRenderDistance() { return chunkRenderDistance; }
    public IDhApiConfigValue<EDhApiHorizontalQuality> horizontalQuality() { return horizontalQuality; }
    public IDhApiConfigValue<Integer> threadCount() { return threadCount; }
    public IDhApiConfigValue<Double> threadRuntimeRatio() { return threadRuntimeRatio; }
    public IDhApiConfigValue<EDhApiGeneratorPlan> generatorPlan() { return generatorPlan; }

    /** The effective value is the API's while set, else DH's own; listeners hear every change of it. */
    public static final class Value<T> implements IDhApiConfigValue<T> {
        private volatile T own;
        private volatile T api;
        public final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        Value(T own) {
            this.own = own;
        }

        public T getValue() { return api != null ? api : own; }
        public T getTrueValue() { return own; }
        public T getApiValue() { return api; }

        public boolean setValue(T value) {
            // This stub always accepts the override and returns true, unlike Distant Horizons,
            // which returns false and keeps its value when the setting does not allow API
            // overrides.
            api = value;
            listeners.forEach(Runnable::run);
            return true;
        }

        public void clearValue() {
            api = null;
            listeners.forEach(Runnable::run);
        }
    }
}
