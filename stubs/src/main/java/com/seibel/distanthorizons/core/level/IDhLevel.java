// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.level.IDhLevel: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.level;

public interface IDhLevel {
}
