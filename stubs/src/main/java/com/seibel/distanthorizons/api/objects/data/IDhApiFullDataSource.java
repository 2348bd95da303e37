// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.objects.data;

public interface IDhApiFullDataSource {
    int getWidthInDataColumns();
}
