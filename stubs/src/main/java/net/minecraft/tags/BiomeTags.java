// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: only what Seed Renderer calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;

/** Biome tags, with the vanilla members written out by hand. */
public final class BiomeTags {
    /**
     * Members are fixed, so a data pack that adds to these tags changes nothing here, unlike the
     * game, which loads tag contents from packs.
     */
    public static final TagKey<Biome> IS_DEEP_OCEAN = tag("is_deep_ocean",
            "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean", "deep_lukewarm_ocean");
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean", "deep_frozen_ocean", "deep_cold_ocean", "deep_ocean",
            "deep_lukewarm_ocean", "frozen_ocean", "ocean", "cold_ocean", "lukewarm_ocean", "warm_ocean");
    public static final TagKey<Biome> IS_BEACH = tag("is_beach", "beach", "snowy_beach");
    public static final TagKey<Biome> IS_RIVER = tag("is_river", "river", "frozen_river");
    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain",
            "meadow", "frozen_peaks", "jagged_peaks", "stony_peaks", "snowy_slopes", "cherry_grove");
    public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands", "badlands", "eroded_badlands", "wooded_badlands");
    public static final TagKey<Biome> IS_JUNGLE = tag("is_jungle", "bamboo_jungle", "jungle", "sparse_jungle");
    public static final TagKey<Biome> IS_SAVANNA = tag("is_savanna", "savanna", "savanna_plateau", "windswept_savanna");
    public static final TagKey<Biome> IS_TAIGA = tag("is_taiga",
            "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga");
    public static final TagKey<Biome> IS_FOREST = tag("is_forest", "forest", "flower_forest", "birch_forest",
            "old_growth_birch_forest", "dark_forest", "pale_garden", "grove");
    public static final TagKey<Biome> IS_NETHER = tag("is_nether",
            "nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest", "basalt_deltas");

    private BiomeTags() {
    }

    private static TagKey<Biome> tag(String name, String... members) {
        return TagKey.of(Registries.BIOME, name, members);
    }

    static void load() {
    }
}
