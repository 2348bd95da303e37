package mobius.seedrenderer.sample;

/**
 * Which density field a surface is searched in.
 */
public enum SurfaceDensity {
   /** The terrain density, without caves where the context has one. */
   TERRAIN,

   /** The full density. */
   FULL
}
