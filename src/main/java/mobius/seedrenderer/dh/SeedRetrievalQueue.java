/*
 * Answers Distant Horizons section requests by generating each section locally through
 * SeedWorldGenerator instead of queueing a download. Each submitRetrievalTask call starts
 * generation at once on a shared worker pool and returns a future that completes with a success
 * result, or with null when the queue is closed, generation cannot start, or generation ends
 * exceptionally. Nothing is held back, so the queue-inspection methods report zero or false and
 * the ordering and removal hooks do nothing. The in-flight counter, the built total and the timing
 * average are shared state, read by the debug line, DH's counters and the close log.
 */
package mobius.seedrenderer.dh;

import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.generation.queues.IFullDataSourceRetrievalQueue;
import com.seibel.distanthorizons.core.generation.tasks.DataSourceRetrievalResult;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPos2D;
import com.seibel.distanthorizons.core.util.objects.RollingAverage;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import mobius.seedrenderer.SeedRenderer;

/**
 * A {@link IFullDataSourceRetrievalQueue} that derives section data from the seed instead of asking the server.
 */
public final class SeedRetrievalQueue implements IFullDataSourceRetrievalQueue
{
	
	private final SeedWorldGenerator generator;
	private final String dimension;
	private final ExecutorService workers;
	
	/**
	 * Raised for each accepted request and lowered exactly once when it settles, in either the
	 * whenComplete stage or the start-failure catch.
	 */
	private final AtomicInteger inProgress = new AtomicInteger();
	private final AtomicLong built = new AtomicLong();
	/**
	 * Holds only what DH last set through setRetrievalEstimatedRemainingChunkCount; this class
	 * never computes it.
	 */
	private final AtomicLong estimatedRemaining = new AtomicLong();
	/**
	 * Milliseconds from submission to completion for each successful section, handed to DH as its
	 * generation-time average.
	 */
	private final RollingAverage sectionTimeMs = new RollingAverage(64);
	private volatile boolean canRegenerate = true;
	private volatile boolean closed;
	/**
	 * Set on the first accepted request, so the drawing message is logged once per queue.
	 */
	private volatile boolean said;
	
	public SeedRetrievalQueue(SeedWorldGenerator generator, String dimension)
	{
		this.generator = generator;
		this.dimension = dimension;
		
		// Half the available cores, at least one
		int threads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
		// Daemon threads, so an idle pool does not keep the JVM alive. With 8 cores the pool gets
		// 4 threads; with 1 core, 1 / 2 is 0 and the max lifts it to 1.
		this.workers = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, "SeedGen client terrain");
			thread.setDaemon(true);
			return thread;
		});
	}
	
	@Override
	public CompletableFuture<DataSourceRetrievalResult> submitRetrievalTask(long sectionPos, byte dataDetail)
	{
		if (this.closed)
		{
			return CompletableFuture.completedFuture(null);
		}
		
		if (!this.said)
		{
			this.said = true;
			SeedRenderer.LOGGER.info("Seed Renderer is drawing {} from the seed the server shared, instead of downloading it", this.dimension);
		}
		
		CompletableFuture<DataSourceRetrievalResult> answer = new CompletableFuture<>();
		this.inProgress.incrementAndGet();
		// Taken before generation starts, so the recorded time includes waiting for a free worker.
		long startedAt = System.nanoTime();
		
		try
		{
			FullDataSourceV2 section = FullDataSourceV2.createEmpty(sectionPos);
			
			// Block position of the section's corner
			byte sectionDetail = DhSectionPos.getDetailLevel(sectionPos);
			// For example, a section with X 3, at a level 64 blocks wide, has its corner at block
			// 192.
			int blockX = DhSectionPos.getX(sectionPos) * DhSectionPos.getDetailLevelWidthInBlocks(sectionDetail);
			int blockZ = DhSectionPos.getZ(sectionPos) * DhSectionPos.getDetailLevelWidthInBlocks(sectionDetail);
			
			// Chunk holding that corner
			int chunkX = blockX >> 4;
			// The shift floors, so negative blocks map correctly. Block 192 gives chunk 12, and
			// block -1 gives chunk -1.
			int chunkZ = blockZ >> 4;
			int sectionX = DhSectionPos.getX(sectionPos);
			int sectionZ = DhSectionPos.getZ(sectionPos);
			
			// Fills the empty section at the requested dataDetail with FEATURES-level generation
			// on this queue's pool. The callback records the timing and the count before
			// completing the answer.
			this.generator.generateLod(chunkX, chunkZ,
					sectionX, sectionZ,
					dataDetail,
					section,
					EDhApiDistantGeneratorMode.FEATURES,
					this.workers,
					data -> {
						this.sectionTimeMs.add((System.nanoTime() - startedAt) / 1_000_000.0);
						this.built.incrementAndGet();
						
						answer.complete(DataSourceRetrievalResult.CreateSuccess(sectionPos, (FullDataSourceV2) data));
					})
					.exceptionally(error -> {
						SeedRenderer.LOGGER.warn("Seed Renderer could not draw section {} of {}: {}", sectionPos, this.dimension, error.toString(), error);
						// Completed with null rather than exceptionally, so a failed section looks
						// to the caller the same as a refused one.
						answer.complete(null);
						return null;
					})
					.whenComplete((nothing, error) -> this.inProgress.decrementAndGet());
		}
		catch (RuntimeException | LinkageError refusedToStart)
		{
			this.inProgress.decrementAndGet();
			SeedRenderer.LOGGER.warn("Seed Renderer could not start section {} of {}: {}", sectionPos, this.dimension, refusedToStart.toString(), refusedToStart);
			answer.complete(null);
		}
		
		return answer;
	}
	
	@Override
	public byte lowestDataDetail()
	{
		return 0;
	}
	
	@Override
	public byte highestDataDetail()
	{
		return ExtendedLod.largestDetailLevel((byte) 0);
	}
	
	@Override
	public String getRetrievalTypeName()
	{
		return "SeedGen";
	}
	
	@Override
	public void startAndSetTargetPos(DhBlockPos2D targetPos)
	{
		// Sections are generated as they are requested; there is no queue to order.
	}
	
	@Override
	public boolean getCanRegenerate()
	{
		// Only stored and returned; nothing in this class consults it.
		return this.canRegenerate;
	}
	
	@Override
	public void setCanRegenerate(boolean canRegenerate)
	{
		this.canRegenerate = canRegenerate;
	}
	
	@Override
	public void removeRetrievalRequestIf(DhSectionPos.IPrimitiveLongConsumer removeIfFunc)
	{
		// Nothing is queued, so there is nothing to remove.
	}
	
	@Override
	public boolean requestPosExistsWhere(DhSectionPos.IPrimitiveLongConsumer predicate)
	{
		// Nothing is queued.
		return false;
	}
	
	@Override
	public CompletableFuture<Void> startClosingAsync(boolean doInterrupt, boolean alsoInterruptRunning)
	{
		// New requests are refused; calls already running finish
		this.closed = true;
		// Running generation continues; only close stops the pool.
		return CompletableFuture.completedFuture(null);
	}
	
	@Override
	public void close()
	{
		this.closed = true;
		// shutdownNow interrupts workers that are still generating.
		this.workers.shutdownNow();
		
		SeedRenderer.LOGGER.info("Seed Renderer drew {} sections of {} from the seed", this.built.get(), this.dimension);
	}
	
	// Nothing is queued here, so nothing is waiting.
	
	@Override
	public int getWaitingTaskCount()
	{
		return 0;
	}
	
	@Override
	public int getInProgressTaskCount()
	{
		return this.inProgress.get();
	}
	
	@Override
	public int getQueuedChunkCount()
	{
		return 0;
	}
	
	@Override
	public long getRetrievalEstimatedRemainingChunkCount()
	{
		return this.estimatedRemaining.get();
	}
	
	@Override
	public void setRetrievalEstimatedRemainingChunkCount(long newCount)
	{
		this.estimatedRemaining.set(newCount);
	}
	
	@Override
	public void addDebugMenuStringsToList(List<String> messageList)
	{
		messageList.add("SeedGen: " + this.built.get() + " sections drawn from the seed, " + this.inProgress.get() + " in flight");
	}
	
	@Override
	public RollingAverage getRollingAverageChunkGenTimeInMs()
	{
		return this.sectionTimeMs;
	}
	
}
