// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: only what Seed Renderer calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** One Block per constant, registered in BuiltInRegistries.BLOCK under its path. */
public final class Blocks {
    /**
     * Each block here is made from a path and the air and liquid flags only, so it has exactly one
     * state and no properties. In Minecraft many of these blocks carry properties and so have
     * several states: oak_log has an axis, and snow has a layer count.
     */
    public static final Block AIR = register("air", true, false);
    public static final Block CAVE_AIR = register("cave_air", true, false);
    public static final Block VOID_AIR = register("void_air", true, false);
    public static final Block STONE = register("stone");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block TUFF = register("tuff");
    public static final Block CALCITE = register("calcite");
    public static final Block BEDROCK = register("bedrock");
    public static final Block DIRT = register("dirt");
    public static final Block COARSE_DIRT = register("coarse_dirt");
    public static final Block PODZOL = register("podzol");
    public static final Block MYCELIUM = register("mycelium");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block MUD = register("mud");
    public static final Block CLAY = register("clay");
    public static final Block GRAVEL = register("gravel");
    public static final Block SAND = register("sand");
    public static final Block RED_SAND = register("red_sand");
    public static final Block SANDSTONE = register("sandstone");
    public static final Block RED_SANDSTONE = register("red_sandstone");
    public static final Block CUT_SANDSTONE = register("cut_sandstone");
    public static final Block TERRACOTTA = register("terracotta");
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta");
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta");
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta");
    public static final Block RED_TERRACOTTA = register("red_terracotta");
    /**
     * Water and lava are the only blocks marked liquid. In Minecraft their states also carry a
     * level property, so each of them has sixteen states rather than one.
     */
    public static final Block WATER = register("water", false, true);
    public static final Block LAVA = register("lava", false, true);
    public static final Block ICE = register("ice");
    public static final Block PACKED_ICE = register("packed_ice");
    public static final Block BLUE_ICE = register("blue_ice");
    public static final Block SNOW = register("snow");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block POWDER_SNOW = register("powder_snow");
    public static final Block KELP_PLANT = register("kelp_plant");
    public static final Block SEAGRASS = register("seagrass");
    public static final Block CACTUS = register("cactus");
    public static final Block MOSS_BLOCK = register("moss_block");
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block SPRUCE_PLANKS = register("spruce_planks");
    public static final Block ACACIA_PLANKS = register("acacia_planks");
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks");
    public static final Block PRISMARINE = register("prismarine");
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks");
    public static final Block DARK_PRISMARINE = register("dark_prismarine");
    public static final Block BONE_BLOCK = register("bone_block");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block SOUL_SAND = register("soul_sand");
    public static final Block SOUL_SOIL = register("soul_soil");
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium");
    public static final Block WARPED_NYLIUM = register("warped_nylium");
    public static final Block BASALT = register("basalt");
    public static final Block BLACKSTONE = register("blackstone");
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks");
    public static final Block CRIMSON_STEM = register("crimson_stem");
    public static final Block WARPED_STEM = register("warped_stem");
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block");
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block");
    public static final Block NETHER_BRICKS = register("nether_bricks");
    public static final Block END_STONE = register("end_stone");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block CHORUS_PLANT = register("chorus_plant");
    public static final Block CHORUS_FLOWER = register("chorus_flower");
    public static final Block PURPUR_BLOCK = register("purpur_block");
    public static final Block END_GATEWAY = register("end_gateway");
    public static final Block FIRE = register("fire");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_LEAVES = register("oak_leaves");
    public static final Block SPRUCE_LOG = register("spruce_log");
    public static final Block SPRUCE_LEAVES = register("spruce_leaves");
    public static final Block BIRCH_LOG = register("birch_log");
    public static final Block BIRCH_LEAVES = register("birch_leaves");
    public static final Block JUNGLE_LOG = register("jungle_log");
    public static final Block JUNGLE_LEAVES = register("jungle_leaves");
    public static final Block ACACIA_LOG = register("acacia_log");
    public static final Block ACACIA_LEAVES = register("acacia_leaves");
    public static final Block DARK_OAK_LOG = register("dark_oak_log");
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves");
    public static final Block MANGROVE_LOG = register("mangrove_log");
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves");
    public static final Block MANGROVE_ROOTS = register("mangrove_roots");
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots");
    public static final Block CHERRY_LOG = register("cherry_log");
    public static final Block CHERRY_LEAVES = register("cherry_leaves");
    public static final Block PALE_OAK_LOG = register("pale_oak_log");
    public static final Block PALE_OAK_LEAVES = register("pale_oak_leaves");
    public static final Block POPLAR_LOG = register("poplar_log");
    public static final Block YELLOW_POPLAR_LEAVES = register("yellow_poplar_leaves");
    public static final Block ORANGE_POPLAR_LEAVES = register("orange_poplar_leaves");
    public static final Block RED_POPLAR_LEAVES = register("red_poplar_leaves");
    public static final Block BAMBOO_BLOCK = register("bamboo_block");
    public static final Block MUSHROOM_STEM = register("mushroom_stem");
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block");
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block");
    public static final Block STRUCTURE_VOID = register("structure_void");
    public static final Block STRUCTURE_BLOCK = register("structure_block");

    private Blocks() {
    }

    private static Block register(String path) {
        return register(path, false, false);
    }

    /**
     * A block here gets no behaviour properties: hardness, sound and map colour, which Minecraft
     * sets on each block, do not exist. Only the air and liquid answers are fixed, by these two
     * flags.
     */
    private static Block register(String path, boolean air, boolean liquid) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), new Block(path, air, liquid));
    }

    /** Loads the class, so every block is registered. */
    public static void bootstrap() {
    }
}
