// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.wrapperInterfaces.render.objects.IVertexBufferWrapper: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.wrapperInterfaces.render.objects;

public interface IVertexBufferWrapper {
}
