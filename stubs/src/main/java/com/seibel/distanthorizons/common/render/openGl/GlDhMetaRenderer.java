// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.GlDhMetaRenderer: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl;

import com.seibel.distanthorizons.api.interfaces.override.rendering.IDhApiShaderProgram;

public class GlDhMetaRenderer {
    public static final GlDhMetaRenderer INSTANCE = new GlDhMetaRenderer();

    /** Null unless a shader mod overrides DH's program; non-null makes the mod call GL. */
    public volatile IDhApiShaderProgram shaderProgramForThisFrame;
}
