// Stand-in for Distant Horizons's com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator: only what Seed Renderer calls.
package com.seibel.distanthorizons.api.interfaces.override.worldGenerator;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGeneratorReturnType;
import com.seibel.distanthorizons.api.objects.data.IDhApiFullDataSource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

public interface IDhApiWorldGenerator extends AutoCloseable {
    EDhApiWorldGeneratorReturnType getReturnType();

    byte getSmallestDataDetailLevel();

    byte getLargestDataDetailLevel();

    boolean runApiValidation();

    /** Fills the section at (posX, posZ), whose corner chunk is given, then hands it to resultConsumer. */
    CompletableFuture<Void> generateLod(int chunkPosMinX, int chunkPosMinZ, int posX, int posZ, byte detailLevel,
            IDhApiFullDataSource pooledFullDataSource, EDhApiDistantGeneratorMode generatorMode,
            ExecutorService worldGeneratorThreadPool, Consumer<IDhApiFullDataSource> resultConsumer);

    void preGeneratorTaskStart();

    @Override
    void close();

    default boolean isBusy() {
        return false;
    }
}
