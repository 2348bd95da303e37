/*
 * Hooks the client side into Fabric. GPU and terrain work run at the end of each client tick, and
 * the two server-to-client seed payloads are decoded by SeedShare and handed to SeedSharing. On
 * join the client tells the server what it has, and on disconnect sharing and terrain state are
 * cleared. The payload types themselves are registered by the common initializer.
 */
package mobius.seedrenderer.fabric;

import mobius.seedrenderer.config.SeedGenScreens;
import mobius.seedrenderer.dh.ClientTerrain;
import mobius.seedrenderer.gpu.SeedGenGpu;
import mobius.seedrenderer.net.SeedShare;
import mobius.seedrenderer.net.SeedSharing;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;

/** Fabric client entry: tick hooks, network receivers, and the config screen button. */
public final class SeedGenFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> SeedGenGpu.tick());
        ClientTickEvents.END_CLIENT_TICK.register(ClientTerrain::tick);

        ClientPlayNetworking.registerGlobalReceiver(SeedGenPayloads.SharedWorld.TYPE, (payload, context) ->
                SeedSharing.onWorld(SeedShare.readWorld(payload.message())));
        ClientPlayNetworking.registerGlobalReceiver(SeedGenPayloads.Refusal.TYPE, (payload, context) ->
                SeedSharing.onRefused(SeedShare.readRefusal(payload.message())));

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                SeedSharing.tellServerWhatWeHave());
        // Both stores are cleared so nothing from one server carries over into the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SeedSharing.forget();
            ClientTerrain.forget();
        });

        // Adds the SeedGen button to Distant Horizons' own options screen.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Runs after each screen's init; only Distant Horizons' config screen gets the button,
            // placed using the scaled width.
            if (SeedGenScreens.isDistantHorizonsConfig(screen)) {
                Screens.getWidgets(screen).add(SeedGenScreens.createButton(client, screen, scaledWidth));
            }
        });
    }
}
