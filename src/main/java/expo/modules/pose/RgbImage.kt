/*
 * Holds a packed-RGB image, rejects empty sizes or mismatched buffers at construction, and
 * forwards both sampling modes to RtmPreprocess.
 */
package expo.modules.pose

// One packed-RGB image, row-major: pixels[y * width + x].
class RgbImage(
    override val width: Int,
    override val height: Int,
    val pixels: IntArray,
) : PixelSource {
    init {
        require(width > 0 && height > 0) { "image must be non-empty, got ${width}x$height" }
        // A 4x3 image needs exactly 12 pixels, so y * width + x stays in range for every in-bounds
        // coordinate.
        require(pixels.size == width * height) {
            "pixel buffer is ${pixels.size}, expected ${width * height}"
        }
    }

    override fun sampleClamped(fx: Float, fy: Float, out: FloatArray) =
        RtmPreprocess.sampleClamped(this, fx, fy, out)

    override fun sampleZeroBorder(fx: Float, fy: Float, out: FloatArray) =
        RtmPreprocess.sampleZeroBorder(this, fx, fy, out)
}
