// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.generation.queues.IFullDataSourceRetrievalQueue: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.generation.queues;

import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;
import com.seibel.distanthorizons.core.util.objects.RollingAverage;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IFullDataSourceRetrievalQueue {
    CompletableFuture<DataSourceRetrievalResult> submitRetrievalTask(long sectionPos, byte dataDetail);

    byte lowestDataDetail();

    byte highestDataDetail();

    String getRetrievalTypeName();

    void startAndSetTargetPos(DhBlockPos2D targetPos);

    boolean getCanRegenerate();

    void setCanRegenerate(boolean canRegenerate);

    void removeRetrievalRequestIf(DhSectionPos.IPrimitiveLongConsumer removeIf);

    boolean requestPosExistsWhere(DhSectionPos.IPrimitiveLongConsumer predicate);

    CompletableFuture<Void> startClosingAsync(boolean doInterrupt, boolean alsoInterruptRunning);

    void close();

    int getWaitingTaskCount();

    int getInProgressTaskCount();

    int getQueuedChunkCount();

    long getRetrievalEstimatedRemainingChunkCount();

    void setRetrievalEstimatedRemainingChunkCount(long newCount);

    void addDebugMenuStringsToList(List<String> messageList);

    RollingAverage getRollingAverageChunkGenTimeInMs();
}
