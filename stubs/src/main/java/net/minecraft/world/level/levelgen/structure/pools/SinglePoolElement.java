// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** One template; its codec answers with an error, so its template name is not read. */
public class SinglePoolElement extends StructurePoolElement {
    private static final Codec<SinglePoolElement> WHOLE = Codec.unsupported("single pool element");
    public static final MapCodec<SinglePoolElement> CODEC = () -> WHOLE;

    public SinglePoolElement(StructureTemplatePool.Projection projection) {
        super(projection);
    }
}
