package expo.modules.pose

/**
 * Pixel access and dimensions for warping.
 *
 * Two sampling conventions:
 *  - [sampleClamped] — an edge-clamped read (nearest pixel off the image).
 *  - [sampleZeroBorder] — zero outside the image.
 */
interface PixelSource {
   val width: Int
   val height: Int

   /** True when the backing plane is stored column-major. */
   val columnMajor: Boolean get() = false

   /** Edge-clamped read into [out]. */
   fun sampleClamped(fx: Float, fy: Float, out: FloatArray)

   /** Zero-border read (0 outside the image) into [out]. */
   fun sampleZeroBorder(fx: Float, fy: Float, out: FloatArray)
}
