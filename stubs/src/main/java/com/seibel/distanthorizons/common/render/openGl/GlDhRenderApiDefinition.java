// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.GlDhRenderApiDefinition: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl;

import com.seibel.distanthorizons.core.wrapperInterfaces.render.AbstractDhRenderApiDefinition;

public class GlDhRenderApiDefinition extends AbstractDhRenderApiDefinition {
}
