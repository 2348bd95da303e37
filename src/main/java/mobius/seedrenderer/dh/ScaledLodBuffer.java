package mobius.seedrenderer.dh;

/**
 * A voxel buffer carrying the quality scale of the lod it shows.
 */
public interface ScaledLodBuffer
{
    /**
     * The quality scale stored through seedgen$setLodScale for the lod this buffer shows.
     */
    float seedgen$lodScale();

    void seedgen$setLodScale(float scale);
}
