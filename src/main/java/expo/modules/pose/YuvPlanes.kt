package expo.modules.pose

/**
 * A YUV 4:2:0 frame: three planes plus their strides, and the crop origin and size that scope
 * all reads.
 */
class YuvPlanes(
    val y: ByteArray,
    val yRowStride: Int,
    val yPixelStride: Int,
    val u: ByteArray,
    val v: ByteArray,
    /** Chroma plane geometry is SHARED (one row/pixel stride pair for both U and V). */
    val uvRowStride: Int,
    val uvPixelStride: Int,
    /** Crop origin, added to every plane read. */
    val cropLeft: Int,
    val cropTop: Int,
    /** Crop dims = the crop-local frame the rotation maps into. */
    val width: Int,
    val height: Int,
    /** True for full-range YUV; false → BT.601 limited range. */
    val fullRange: Boolean,
)
