/*
 * Wires the loader-neutral mod into Fabric on the server side. It installs the Fabric platform
 * service and initializes the shared code, then registers the command, three custom payload types,
 * one server receiver, connection and tick listeners. For seed sharing, a client's mod list
 * arrives as a ClientMods payload and goes to SeedSharing, and a player's sharing state is dropped
 * on disconnect. Several development checks are hooked to server start only when their switches
 * are on, and each is given a callback that halts the server.
 */
package mobius.seedrenderer.fabric;

import mobius.seedrenderer.SeedRenderer;
import mobius.seedrenderer.command.SeedRendererCommand;
import mobius.seedrenderer.dev.BasisCheck;
import mobius.seedrenderer.dev.GeneratorCheck;
import mobius.seedrenderer.dev.LevelRetention;
import mobius.seedrenderer.dev.PrintCheck;
import mobius.seedrenderer.dh.EndValidation;
import mobius.seedrenderer.dh.RealTerrain;
import mobius.seedrenderer.net.SeedShare;
import mobius.seedrenderer.net.SeedSharing;
import mobius.seedrenderer.platform.Services;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.level.Level;

/** Fabric entry point. All the real work is in the loader neutral code. */
public final class SeedGenFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        Services.install(new FabricPlatform());
        SeedRenderer.init();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SeedRendererCommand.register(dispatcher));

        // Payload types are registered before the receiver below, because Fabric only accepts
        // receivers for types already in the registry. SharedWorld and Refusal go clientbound and
        // ClientMods goes serverbound.
        PayloadTypeRegistry.clientboundPlay().register(SeedGenPayloads.SharedWorld.TYPE,
                SeedGenPayloads.SharedWorld.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SeedGenPayloads.Refusal.TYPE,
                SeedGenPayloads.Refusal.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SeedGenPayloads.ClientMods.TYPE,
                SeedGenPayloads.ClientMods.STREAM_CODEC);

        // Runs for each ClientMods payload: SeedShare decodes the raw bytes, and the result is
        // passed on with the sending player and its server.
        ServerPlayNetworking.registerGlobalReceiver(SeedGenPayloads.ClientMods.TYPE, (payload, context) ->
                SeedSharing.onClientMods(context.player(),
                        context.player().level().getServer(),
                        SeedShare.readClientMods(payload.message())));

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                SeedRenderer.greet(handler.player));
        // Keyed by the player's UUID, so the state SeedSharing recorded for that player is
        // cleared.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SeedSharing.forgetPlayer(handler.player.getUUID()));

        // Called once after every server tick with the server as argument.
        ServerTickEvents.END_SERVER_TICK.register(RealTerrain::tick);

        if (LevelRetention.ON) {
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> LevelRetention.report());
        }
        // Each check below is registered only if its switch is on during initialization, so
        // changing a switch later has no effect.
        if (PrintCheck.ON) {
            ServerLifecycleEvents.SERVER_STARTED.register(server ->
                    PrintCheck.run(server, () -> server.halt(false)));
        }
        if (GeneratorCheck.ON) {
            ServerLifecycleEvents.SERVER_STARTED.register(server ->
                    GeneratorCheck.run(server, () -> server.halt(false)));
        }
        if (BasisCheck.ON) {
            ServerLifecycleEvents.SERVER_STARTED.register(server ->
                    BasisCheck.run(server, () -> server.halt(false)));
        }
        if (SeedRenderer.validationRequested()) {
            ServerLifecycleEvents.SERVER_STARTED.register(server ->
                    SeedRenderer.runValidation(server.overworld(), () -> server.halt(false)));
        }
        // Read from a JVM system property; when it is absent or not an integer the value is 0 and
        // no End check is registered. Example: -Dseedrenderer.validateEnd=200 checks 200 columns.
        int endColumns = Integer.getInteger("seedrenderer.validateEnd", 0);
        if (endColumns > 0) {
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                // The End validation runs on its own thread instead of inside the start callback,
                // so server startup does not wait for it; the daemon flag keeps it from holding
                // the JVM open at exit.
                Thread check = new Thread(() ->
                        EndValidation.run(server.getLevel(Level.END), endColumns),
                        "SeedGen End check");
                check.setDaemon(true);
                check.start();
            });
        }
    }
}
