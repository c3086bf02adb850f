package expo.modules.pose

/**
 * A crop rectangle in image-relative coordinates: x and y in [0,1], width and height positive.
 *
 * The crop is given against the photo's upright pixels; [PhotoReader] maps it back into the
 * file's raw frame through [ExifOrientation].
 */
data class NormRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    companion object {
        private fun readNumber(map: Map<String, Any?>, field: String): Double {
            // Any Number subtype is accepted, integer or floating. A missing field or a non-number
            // fails here.
            val number = (map[field] as? Number)?.toDouble()
                ?: throw IllegalArgumentException("crop.$field must be a number")
            require(number.isFinite()) { "crop.$field must be finite" }
            return number
        }

        /** Reads a crop from a JS-style map and clips it to the image. */
        fun fromMap(map: Map<String, Any?>): NormRect {
            val x = readNumber(map, "x")
            val y = readNumber(map, "y")
            val width = readNumber(map, "width")
            val height = readNumber(map, "height")
            require(width > 0 && height > 0) { "crop width and height must be positive" }
            // Clipping happens after the positivity check. For example, x = -0.2 with width 0.5
            // becomes left 0, right 0.3, width 0.3.
            val left = x.coerceIn(0.0, 1.0)
            val top = y.coerceIn(0.0, 1.0)
            val right = (x + width).coerceIn(0.0, 1.0)
            val bottom = (y + height).coerceIn(0.0, 1.0)
            // A rectangle wholly off the image clips to zero width or height and is rejected here.
            require(right > left && bottom > top) { "crop lies outside the image" }
            return NormRect(left, top, right - left, bottom - top)
        }
    }
}
