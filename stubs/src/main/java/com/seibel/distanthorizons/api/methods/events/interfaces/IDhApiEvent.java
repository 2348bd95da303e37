// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.methods.events.interfaces;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/** What every event handler type has: DhApiEventRegister calls fireEvent. */
public interface IDhApiEvent<T> {
    void fireEvent(DhApiEventParam<T> input);
}
