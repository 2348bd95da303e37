// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.override.rendering;

public interface IDhApiShaderProgram {
    int getId();
}
