package expo.modules.pose

/**
 * Portable YUV(420)→upright-RGB conversion with rotation and downscale.
 */
object YuvConverter {

    /** Normalize an arbitrary sensor rotation to {0, 90, 180, 270}. */
    fun normalizeRotation(degrees: Int): Int {
        // The double modulo keeps negatives in range, so -90 becomes 270.
        val d = ((degrees % 360) + 360) % 360
        return when {
            // Rounds to the nearest quarter turn. 44 becomes 0 and 45 becomes 90.
            d < 45 || d >= 315 -> 0
            d < 135 -> 90
            d < 225 -> 180
            else -> 270
        }
    }

    /**
     * Convert [planes] to an upright RGB [WorkingFrame] whose long side is ≤ [maxLongSide].
     *
     * Geometry: with `fullW/fullH` = the UPRIGHT frame extent (w/h swapped
     * for 90/270), `scale = maxLongSide / max(fullW, fullH)` if the frame exceeds it, and the output
     * is `(max(1, round(fullW·scale)), max(1, round(fullH·scale)))`.
     */
    fun toUpright(planes: YuvPlanes, rotationDegrees: Int, maxLongSide: Int): WorkingFrame {
        val rot = normalizeRotation(rotationDegrees)
        val w = planes.width
        val h = planes.height
        require(w > 0 && h > 0) { "empty frame ${w}x$h" }

        // Crop-local → upright. Crop-local dims are (w, h); the upright frame is (h, w) for 90/270.
        val swap = rot == 90 || rot == 270
        val fullW = if (swap) h else w
        val fullH = if (swap) w else h

        val maxSide = maxOf(fullW, fullH)
        // Downscaling happens only when maxLongSide is positive and smaller than the long side. A
        // non-positive value keeps full size. For example, 1920x1080 at 640 gives 640x360.
        val scale = if (maxLongSide in 1 until maxSide) maxLongSide.toDouble() / maxSide else 1.0
        val outW = maxOf(1, Math.round(fullW * scale).toInt())
        val outH = maxOf(1, Math.round(fullH * scale).toInt())

        // Precompute the upright source index sampled at each output pixel center.
        val xBin = IntArray(outW) { ox -> minOf(fullW - 1, ((ox + 0.5) * fullW / outW).toInt()) }
        val yBin = IntArray(outH) { oy -> minOf(fullH - 1, ((oy + 0.5) * fullH / outH).toInt()) }

        val argb = IntArray(outW * outH)
        val ys = planes.y; val us = planes.u; val vs = planes.v
        val yRS = planes.yRowStride; val yPS = planes.yPixelStride
        val uvRS = planes.uvRowStride; val uvPS = planes.uvPixelStride
        val cl = planes.cropLeft; val ct = planes.cropTop
        val fullRange = planes.fullRange

        for (oy in 0 until outH) {
            val fy = yBin[oy]
            for (ox in 0 until outW) {
                val fx = xBin[ox]
                // Upright sample position → crop-local (lx, ly) (inverse of the rotation).
                val lx: Int
                val ly: Int
                when (rot) {
                    // This inverts a 90° turn: upright column fx comes from crop-local row h-1-fx.
                    90 -> { lx = fy; ly = h - 1 - fx }
                    180 -> { lx = w - 1 - fx; ly = h - 1 - fy }
                    270 -> { lx = w - 1 - fy; ly = fx }
                    else -> { lx = fx; ly = fy }
                }
                val cx = cl + lx
                val cy = ct + ly
                val yv = ys[cy * yRS + cx * yPS].toInt() and 0xFF
                // Chroma is subsampled 2x2, so the crop-offset position is halved on both axes.
                val uvIdx = (cy shr 1) * uvRS + (cx shr 1) * uvPS
                val cb = (us[uvIdx].toInt() and 0xFF) - 128
                val cr = (vs[uvIdx].toInt() and 0xFF) - 128
                argb[oy * outW + ox] = yuvToRgb(yv, cb, cr, fullRange)
            }
        }
        return WorkingFrame(RgbImage(outW, outH, argb), fullW, fullH)
    }

    /**
     * BT.601 YUV→RGB in ×256 fixed point, for full-range or limited-range input. [u] and [v] are
     * chroma values already centered on 0. Returns the packed 0xRRGGBB value.
     */
    fun yuvToRgb(y: Int, u: Int, v: Int, fullRange: Boolean): Int {
        val r: Int
        val g: Int
        val b: Int
        if (fullRange) {
            val y256 = y shl 8
            // Full-range coefficients are BT.601 ×256: 1.402→359, 0.344→88, 0.714→183, 1.772→454.
            r = (y256 + 359 * v + 128) shr 8
            g = (y256 - 88 * u - 183 * v + 128) shr 8
            b = (y256 + 454 * u + 128) shr 8
        } else {
            // 298 ≈ 1.164×256 stretches luma 16..235 to 0..255, and the chroma coefficients are
            // scaled to match.
            val y256 = 298 * (y - 16)
            r = (y256 + 409 * v + 128) shr 8
            g = (y256 - 100 * u - 208 * v + 128) shr 8
            b = (y256 + 516 * u + 128) shr 8
        }
        // Clamping is needed because some YUV combinations fall outside RGB and would overflow a
        // channel's 8 bits.
        return (clamp255(r) shl 16) or (clamp255(g) shl 8) or clamp255(b)
    }

    private fun clamp255(x: Int): Int = if (x < 0) 0 else if (x > 255) 255 else x
}
