package expo.modules.pose

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.DetectorResult
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.common.PerspectiveTransform
import com.google.zxing.multi.qrcode.detector.MultiDetector
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData
import com.google.zxing.qrcode.detector.Detector


/**
 * Live marker scanning on camera frames: numeric `NAAP:` QR codes through
 * ZXing (try-harder, QR_CODE only), plus ArUco markers from [ArucoNative]
 * when it is loaded. ArUco wins when both find the same id.
 */
object LiveMarkerScan {
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    )

    /** Ids of the markers found in an ARGB frame. */
    fun scanArgb(pixels: IntArray, width: Int, height: Int): List<Int> =
        scanArgbMarkers(pixels, width, height).map { it.id }

    fun scanArgbMarkers(pixels: IntArray, width: Int, height: Int): List<LiveMarker> {
        // An empty frame or a short buffer returns nothing instead of throwing.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return emptyList()
        val qr = try {
            scanMarkers(RGBLuminanceSource(width, height, pixels))
        } catch (_: Exception) {
            emptyList()
        }
        val aruco = if (ArucoNative.isLoaded) {
            try {
                arucoMarkers(ArucoNative.detect(argbToGrey(pixels, width, height), width, height))
            } catch (_: Throwable) {
                emptyList()
            }
        } else {
            emptyList()
        }
        return preferAruco(aruco, qr)
    }

    fun argbToGrey(pixels: IntArray, width: Int, height: Int): ByteArray {
        val out = ByteArray(width * height)
        for (i in out.indices) {
            val c = pixels[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // The weights sum to 1000 and +500 rounds; values above 127 become negative bytes.
            out[i] = ((r * 299 + g * 587 + b * 114 + 500) / 1000).toByte()
        }
        return out
    }

    /**
     * Flat `[id, c0x, c0y, …, c3x, c3y]` records → [LiveMarker] list; records with
     * a negative id or a non-finite coordinate are skipped.
     */
    fun arucoMarkers(flat: FloatArray): List<LiveMarker> {
        val stride = 9
        val out = ArrayList<LiveMarker>(flat.size / stride)
        var i = 0
        while (i + stride <= flat.size) {
            // Each record is an id plus four x,y pairs. A trailing partial record is ignored, and
            // the float id is truncated.
            val corners = flat.copyOfRange(i + 1, i + stride)
            if (corners.all { it.isFinite() }) {
                val id = flat[i]
                if (id >= 0) out.add(LiveMarker(id.toInt(), corners))
            }
            i += stride
        }
        return out
    }

    /** Largest-per-id map; prefer ArUco when both engines decode the same id. */
    fun preferAruco(aruco: List<LiveMarker>, qr: List<LiveMarker>): List<LiveMarker> {
        val byId = sortedMapOf<Int, LiveMarker>()
        for (m in aruco) keepLarger(byId, m)
        // Taken before the QR pass, so a QR code never replaces an ArUco marker with the same id,
        // however large.
        val arucoIds = byId.keys.toHashSet()
        for (m in qr) if (m.id !in arucoIds) keepLarger(byId, m)
        // The sorted map yields markers in ascending id order.
        return byId.values.toList()
    }

    /** JSON array of quads: `[[id,u0,v0,…], …]` in frame-normalised coords. */
    fun quadsJson(markers: List<LiveMarker>, frameW: Int, frameH: Int): String {
        if (frameW <= 0 || frameH <= 0) return "[]"
        val sb = StringBuilder("[")
        markers.forEachIndexed { k, m ->
            if (k > 0) sb.append(',')
            sb.append('[').append(m.id)
            for (i in 0 until 4) {
                sb.append(',')
                // Dividing by the frame size maps in-frame corners into 0..1.
                JsonOut.appendNumber(sb, m.corners[i * 2].toDouble() / frameW, 5)
                sb.append(',')
                JsonOut.appendNumber(sb, m.corners[i * 2 + 1].toDouble() / frameH, 5)
            }
            sb.append(']')
        }
        return sb.append(']').toString()
    }

    fun idsJson(ids: List<Int>): String = ids.joinToString(",", "[", "]")

    /** Scan a frame for QR marker ids. Returns decoded `NAAP:` ids. */
    fun scan(source: LuminanceSource): List<Int> = scanMarkers(source).map { it.id }

    /** All `NAAP:` QR markers in a frame with positions, one per id. */
    fun scanMarkers(source: LuminanceSource): List<LiveMarker> {
        // If the binary matrix cannot be built, the scan ends with no markers.
        val binary = try {
            BinaryBitmap(HybridBinarizer(source)).blackMatrix
        } catch (_: Exception) {
            return emptyList()
        }
        // Multi-symbol detection first; single-symbol detection only when it
        // yielded no marker.
        val byId = sortedMapOf<Int, LiveMarker>()
        val multi = try {
            MultiDetector(binary).detectMulti(hints).toList()
        } catch (_: Exception) {
            emptyList()
        }
        for (result in multi) {
            decodeMarker(result)?.let { keepLarger(byId, it) }
        }
        // This is a fallback only: single detection is skipped once multi-detection has found any
        // marker.
        if (byId.isEmpty()) {
            try {
                val result = Detector(binary).detect(hints)
                decodeMarker(result)?.let { keepLarger(byId, it) }
            } catch (_: Exception) {}
        }
        return byId.values.toList()
    }

    /**
     * Decode a detected symbol and keep it only for a numeric `NAAP:` payload,
     * mapped to the symbol's outer corners in the frame. ZXing's point order is
     * `[bottom-left, top-left, top-right, optional alignment]`.
     */
    private fun decodeMarker(result: DetectorResult): LiveMarker? {
        // Copied because the mirror correction reorders the points array in place, which would
        // otherwise change result.points.
        val points = result.points.copyOf()
        if (points.size < 3) return null

        val decoded = try {
            Decoder().decode(result.bits, hints)
        } catch (_: Exception) {
            return null
        }
        val payloadId = markerId(decoded.text) ?: return null

        // A mirrored symbol was read from flipped points; correct them first.
        (decoded.other as? QRCodeDecoderMetaData)
            ?.let { if (it.isMirrored) it.applyMirroredCorrection(points) }

        val trusted = outerCorners(points, result.bits) ?: return null
        return LiveMarker(payloadId, trusted)
    }

    /**
     * Map the symbol's outer corners into the frame.
     *
     * The finder centres sit 3.5 modules in from the edges; the fourth point is
     * either the detected one, taken 3 modules further in, or the parallelogram
     * completion of the three finders. The perspective transform fitted to these
     * four points maps the symbol's corner coordinates into the image; a
     * non-finite result is rejected.
     */
    private fun outerCorners(points: Array<ResultPoint?>, matrix: BitMatrix): FloatArray? {
        val dimension = matrix.height.toFloat()
        val bottomLeft = points[0] ?: return null
        val topLeft = points[1] ?: return null
        val topRight = points[2] ?: return null
        val bottomRight = points.getOrNull(3)

        val low = 3.5f
        val high = dimension - low
        val fourthNominal: Float
        val fourthX: Float
        val fourthY: Float
        if (bottomRight != null) {
            // An alignment pattern centre sits 3 modules further in than the finders. With
            // dimension 25 the nominal points are 3.5, 21.5 and 18.5.
            fourthNominal = high - 3.0f
            fourthX = bottomRight.x
            fourthY = bottomRight.y
        } else {
            fourthNominal = high
            // Parallelogram completion: bottom-left plus the vector from top-left to top-right.
            fourthX = bottomLeft.x + (topRight.x - topLeft.x)
            fourthY = topRight.y - topLeft.y + bottomLeft.y
        }

        // Nominal points run top-left, top-right, bottom-right, bottom-left, matching the image
        // points below.
        val qrToImg = PerspectiveTransform.quadrilateralToQuadrilateral(
            low, low,
            high, low,
            fourthNominal, fourthNominal,
            low, high,
            topLeft.x, topLeft.y,
            topRight.x, topRight.y,
            fourthX, fourthY,
            bottomLeft.x, bottomLeft.y,
        )

        // Output corners keep that order: top-left, top-right, bottom-right, bottom-left.
        val trusted = floatArrayOf(
            0f, 0f,
            dimension, 0f,
            dimension, dimension,
            0f, dimension,
        )
        qrToImg.transformPoints(trusted)
        for (value in trusted) {
            if (!value.isFinite()) return null
        }
        return trusted
    }

    const val PREFIX = "NAAP:"

    /** Numeric non-negative `NAAP:` payloads only; any other text gives null. */
    fun markerId(text: String?): Int? {
        if (text == null || !text.startsWith(PREFIX)) return null
        // "NAAP:7" and "NAAP:+7" both give 7. "NAAP:-1", "NAAP: 7", "NAAP:" and values beyond the
        // Int range give null.
        return text.substring(PREFIX.length).toIntOrNull()?.takeIf { it >= 0 }
    }

    /** Keep the largest frame area per id when several codes share one. */
    private fun keepLarger(byId: MutableMap<Int, LiveMarker>, marker: LiveMarker) {
        // On a tie, the marker already stored is kept.
        byId[marker.id]?.let { if (marker.area <= it.area) return }
        byId[marker.id] = marker
    }
}
