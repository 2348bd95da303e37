// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.wrapperInterfaces.render.AbstractDhRenderApiDefinition: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.render;

public abstract class AbstractDhRenderApiDefinition {
}
