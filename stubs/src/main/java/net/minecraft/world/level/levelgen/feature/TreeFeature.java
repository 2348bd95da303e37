// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.TreeFeature: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

/**
 * Inherits place, so no tree is built and false is returned; the game's TreeFeature places trunk,
 * foliage, roots and decorations.
 */
public class TreeFeature extends Feature<TreeFeature> {
    public static final MapCodec<TreeFeature> CODEC = codecOf("tree");

    private final Holder<BlockStateProvider> trunkProvider;
    private final Holder<BlockStateProvider> foliageProvider;
    private final TrunkPlacer trunkPlacer;
    private final FoliagePlacer foliagePlacer;
    private final Optional<RootPlacer> rootPlacer;
    private final List<TreeDecorator> decorators;

    public TreeFeature(Holder<BlockStateProvider> trunkProvider, Holder<BlockStateProvider> foliageProvider, TrunkPlacer trunkPlacer,
                       FoliagePlacer foliagePlacer, Optional<RootPlacer> rootPlacer, List<TreeDecorator> decorators) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
        this.trunkPlacer = trunkPlacer;
        this.foliagePlacer = foliagePlacer;
        this.rootPlacer = rootPlacer;
        this.decorators = decorators;
    }

    public MapCodec<TreeFeature> codec() {
        return CODEC;
    }

    public Holder<BlockStateProvider> trunkProvider() {
        return trunkProvider;
    }

    public Holder<BlockStateProvider> foliageProvider() {
        return foliageProvider;
    }

    public TrunkPlacer trunkPlacer() {
        return trunkPlacer;
    }

    public FoliagePlacer foliagePlacer() {
        return foliagePlacer;
    }

    public Optional<RootPlacer> rootPlacer() {
        return rootPlacer;
    }

    public List<TreeDecorator> decorators() {
        return decorators;
    }
}
