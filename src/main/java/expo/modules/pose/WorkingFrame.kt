package expo.modules.pose

/**
 * An upright frame downscaled to a bounded working size: [rgb] is the working image;
 * [fullWidth] / [fullHeight] carry the upright source extent (after rotation, before downscale)
 * so working coordinates can be projected back to the full frame.
 */
class WorkingFrame(val rgb: RgbImage, val fullWidth: Int, val fullHeight: Int) {
    // Maps a working-space pixel center to full-frame coordinates by the downscale ratio.
    fun toFullX(x: Float): Float = (x + 0.5f) * fullWidth / rgb.width - 0.5f
    /**
     * This maps pixel centers, not edges. With full 1920 and working 480, x=0 maps to 1.5.
     */
    fun toFullY(y: Float): Float = (y + 0.5f) * fullHeight / rgb.height - 0.5f
}
