// Stand-in for Minecraft's net.minecraft.world.level.Level: only what Seed Renderer calls.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;

/** A level: its dimension key and type, and the registries it was made with. */
public class Level implements LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
    }

    /** The vanilla dimension type for a dimension key: only the Nether has a ceiling. */
    public static DimensionType typeOf(ResourceKey<Level> dimension) {
        return NETHER.equals(dimension) ? DimensionType.NETHER : END.equals(dimension) ? DimensionType.END : DimensionType.OVERWORLD;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public FeatureFlagSet enabledFeatures() {
        // This stub always reports the default flag set, whatever the level; in Minecraft a level
        // reports its own enabled features.
        return FeatureFlags.DEFAULT_FLAGS;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public int getMinY() {
        return dimensionType.minY();
    }

    public int getHeight() {
        return dimensionType.height();
    }
}
