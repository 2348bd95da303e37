// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.wrappers.gui.DhConfigScreen: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.wrappers.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** DH's options screen: SeedGen adds its button to it by class name. */
public class DhConfigScreen extends Screen {
    public DhConfigScreen() {
        super(Component.literal("Distant Horizons"));
    }
}
