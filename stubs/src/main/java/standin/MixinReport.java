// The start's mixin lines: which mixins Mixin applied, the extended render distance (job 9) and the stand-in terrain (job 10) as DH's client side sees them.
package standin;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLBuffer;
import com.seibel.distanthorizons.common.render.openGl.glObject.buffer.GLVertexBuffer;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer;
import com.seibel.distanthorizons.core.level.ClientLevelModule;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.render.QuadTree.LodQuadTree;

import mobius.seedrenderer.dh.ScaledLodBuffer;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.launch.MixinAgent;

/** -Dstandin.extendedDistance=CHUNKS turns the setting on in seedgen.json and asks DH for detail 12 sections too. */
public final class MixinReport {
    /** The data detail whose sections show the coarse mesh and its scale. */
    public static final int COARSE = 12;

    private MixinReport() {
    }

    public static Host.Options withExtendedDistance(Host.Options options) {
        String chunks = System.getProperty("standin.extendedDistance");
        if (chunks == null) return options;
        int[] details = IntStream.concat(Arrays.stream(options.details()), IntStream.of(COARSE)).distinct().toArray();
        return options.config("extendedDistance", true).config("extendedDistanceChunks", Integer.parseInt(chunks)).details(options.radius(), details);
    }

    public static void print(Host host) {
        System.out.println("Mixins applied (" + MixinAgent.APPLIED.size() + "): " + (MixinAgent.APPLIED.isEmpty() ? "none" : String.join(", ", MixinAgent.APPLIED)));
        ClientLevelModule client = host.clientLevels.get(Level.OVERWORLD);
        if (client == null) return;
        var distance = DhApi.Delayed.configs.graphics().chunkRenderDistance();
        LodQuadTree tree = client.quadTree;
        System.out.println("DH render distance " + distance.getValue() + " chunks (its own " + distance.getTrueValue() + "); quad tree root detail "
                + rootDetail(tree) + ", ceiling " + ceiling(tree) + "; terrain shader carries the scale: "
                + GlShader.loadFile("assets/distanthorizons/shaders/terrain/gl/vert.vert", false).contains("uSgLodScale"));
        List<LodBufferContainer> coarse = host.sections.get(Level.OVERWORLD).stream().anyMatch(s -> s.dataDetail() == COARSE)
                ? client.render(at(host, COARSE)) : List.of();
        if (!coarse.isEmpty() && coarse.get(0).vboOpaqueWrappers.length > 0) {
            GLVertexBuffer buffer = (GLVertexBuffer) coarse.get(0).vboOpaqueWrappers[0];
            System.out.println("detail " + COARSE + " section: meshed at " + meshColumnWidth(buffer) + " blocks a column, its buffers stamped with scale "
                    + scale(buffer) + ", the last bound in the terrain pass at " + scale(GLBuffer.bound));
        }
        int[] asked = host.options.details();
        StringBuilder gaps = new StringBuilder("sections at the player DH was not given (stored columns -> drawn):");
        for (int detail = 1, shown = 0; detail < Arrays.stream(asked).max().orElse(0) && shown < 2; detail++) {
            final int d = detail;
            if (Arrays.stream(asked).anyMatch(a -> a == d)) continue;
            shown++;
            long pos = at(host, detail);
            client.render(pos);
            ColumnRenderSource source = client.quadTree.getValue(pos).getRenderSourceForPos(pos, null);
            gaps.append(" detail ").append(detail).append(' ').append(columns(Arrays.asList(client.dataProvider.get(pos).dataPoints)))
                    .append(" -> ").append(columns(Arrays.asList(source.columns))).append(',');
        }
        System.out.println(gaps.append(" of 4096"));
        long generated = at(host, asked[0]);
        var stored = client.dataProvider.repo.get(generated);
        if (stored != null) System.out.println("generated sections stored with applyToChildren " + stored.applyToChildren);
    }

    /** The section of that data detail holding the player. */
    public static long at(Host host, int dataDetail) {
        int shift = dataDetail + DhSectionPos.SECTION_MINIMUM_DETAIL_LEVEL;
        return DhSectionPos.encode((byte) shift, host.options.x() >> shift, host.options.z() >> shift);
    }

    public static int columns(List<? extends List<?>> columns) {
        return (int) columns.stream().filter(c -> !c.isEmpty()).count();
    }

    /** The coarsest data detail the tree draws. */
    public static int rootDetail(LodQuadTree tree) {
        try {
            Field field = LodQuadTree.class.getDeclaredField("minRootRenderDetailLevel");
            field.setAccessible(true);
            return field.getByte(tree);
        } catch (ReflectiveOperationException absent) {
            throw new IllegalStateException(absent);
        }
    }

    /** The detail the tree gives the farthest distance. */
    public static int ceiling(LodQuadTree tree) {
        return tree.calcDetailLevelFromDistance(Double.MAX_VALUE, (byte) 0);
    }

    /** The width of the first quad, the top of the first column. */
    public static int meshColumnWidth(GLVertexBuffer buffer) {
        ByteBuffer data = buffer.data;
        return data.getInt(4 * Integer.BYTES);
    }

    public static Object scale(GLBuffer buffer) {
        return buffer instanceof ScaledLodBuffer scaled ? scaled.seedgen$lodScale() : "none";
    }
}
