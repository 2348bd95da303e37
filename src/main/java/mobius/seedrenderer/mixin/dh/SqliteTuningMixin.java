package mobius.seedrenderer.mixin.dh;

import com.seibel.distanthorizons.core.sql.repo.AbstractDhRepo;

import java.sql.SQLException;
import java.sql.Statement;

import mobius.seedrenderer.SeedRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Puts DH's database in write-ahead-log mode with normal syncing, for builds of DH that have no sync setting of their own.
 */
@Mixin(value = AbstractDhRepo.class, remap = false)
public abstract class SqliteTuningMixin
{
	@Inject(method = "<init>", at = @At("RETURN"), remap = false)
	private void seedgen$tune(CallbackInfo info)
	{
		// Runs after each repo constructor. Closing the statement leaves the repo's connection
		// open.
		try (Statement statement = ((AbstractDhRepo<?, ?>) (Object) this).getConnection().createStatement())
		{
			statement.execute("PRAGMA journal_mode=WAL");
			statement.execute("PRAGMA synchronous=NORMAL");
		}
		catch (SQLException failed)
		{
			// On failure, only a warning is logged, and the repo keeps whatever settings it opened
			// with.
			SeedRenderer.LOGGER.warn("SeedGen could not tune Distant Horizons' database: {}", failed.toString());
		}
	}
}
