// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLBuffer: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl.glObject.buffer;

/** No GL here: binding records the bound buffer. */
public class GLBuffer {
    public static volatile GLBuffer bound;

    public void bind() {
        bound = this;
    }
}
