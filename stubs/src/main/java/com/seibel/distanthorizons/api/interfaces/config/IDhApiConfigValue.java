// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.config;

/** A DH setting: its own (true) value, an API override, and the effective value. */
public interface IDhApiConfigValue<T> {
    T getValue();

    T getTrueValue();

    T getApiValue();

    /** False when the API may not set it. */
    boolean setValue(T value);

    void clearValue();
}
