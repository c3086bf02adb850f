package expo.modules.pose

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// Inspects a video file and reports per-sample presentation times plus container metadata as JSON.
object VideoInspector {

    fun inspect(path: String): String {
        // 1. Per-sample PTS from the video track's extractor.
        val vt = VideoDecoder.openVideoTrack(path)
        val pts = ArrayList<Double>(4096)
        val format = vt.format
        try {
            while (true) {
                val t = vt.extractor.sampleTime
                if (t < 0) break
                // MediaExtractor sample times are microseconds, so 33366 µs is reported as 33.366
                // ms. A negative time means no sample is left.
                pts.add(t / 1000.0)
                if (!vt.extractor.advance()) break
            }
        } finally {
            // Release happens in finally, so the extractor is freed even when reading a sample
            // throws.
            vt.extractor.release()
        }

        val rotation = VideoDecoder.rotationDegrees(path, format)

        // 2. Container metadata. Dims / duration from the MediaFormat, falling back to
        //    MediaMetadataRetriever; creation date and location are best-effort, absence is normal.
        var widthPx = intKey(format, MediaFormat.KEY_WIDTH)
        var heightPx = intKey(format, MediaFormat.KEY_HEIGHT)
        // KEY_DURATION is in microseconds. 0.0 marks it as unknown, which lets the retriever
        // fallback below fill it in.
        var durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1000.0 else 0.0
        var creationDateIso: String? = null
        var locationIso6709: String? = null
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            // The retriever reports duration in milliseconds already, so no unit conversion is
            // needed.
            if (durationMs <= 0) mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.let { it.toDoubleOrNull()?.let { v -> if (v > 0) durationMs = v } }
            if (widthPx <= 0) widthPx = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            if (heightPx <= 0) heightPx = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            creationDateIso = isoDate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE))
            // Container location as written by the recorder.
            try {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                    ?.takeIf { !it.isBlank() }?.let { locationIso6709 = it }
            } catch (_: Exception) { /* location is optional */ }
        } catch (_: Exception) {
        } finally {
            try {
                mmr.release()
            } catch (_: Exception) {
            }
        }
        // Orientation-aware dims. The MediaFormat reports coded (pre-rotation) dims, so a
        // 90°/270°-rotated clip is swapped into upright space here.
        val swapped = rotation == 90 || rotation == 270
        // The swap turns coded 1920x1080 at 90° into upright 1080x1920.
        val uprightWidth = if (swapped) heightPx else widthPx
        val uprightHeight = if (swapped) widthPx else heightPx
        if (swapped) {
            widthPx = uprightWidth
            heightPx = uprightHeight
        }
        val fps = nominalFps(format, pts)

        val appNonce = TakeStamp.read(path)

        // 3. Emit the JSON report.
        val b = StringBuilder(256 + pts.size * 10)
        b.append("{\"ok\":true,\"ptsMs\":[")
        for ((i, p) in pts.withIndex()) {
            if (i > 0) b.append(',')
            JsonOut.appendNumber(b, p, 3)
        }
        b.append("],\"dtsMs\":[]") // decode timestamps are not reported
        b.append(",\"durationMs\":")
        JsonOut.appendNumber(b, durationMs, 3)
        b.append(",\"nominalFps\":")
        JsonOut.appendNumber(b, fps, 3)
        b.append(",\"widthPx\":").append(widthPx)
        b.append(",\"heightPx\":").append(heightPx)
        b.append(",\"appNonce\":").append(JsonOut.string(appNonce))
        b.append(",\"software\":null")
        b.append(",\"creationDateIso\":").append(JsonOut.string(creationDateIso))
        b.append(",\"locationIso6709\":").append(JsonOut.string(locationIso6709))
        b.append('}')
        return b.toString()
    }

    // Frame rate from the format when present; otherwise estimated from the span of the sample times.
    private fun nominalFps(format: MediaFormat, pts: List<Double>): Double {
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            val f = try {
                format.getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
            } catch (_: ClassCastException) {
                format.getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
            }
            if (f > 0 && f.isFinite()) return f
        }
        if (pts.size < 2) return 0.0
        // Extractor samples come in decode order, so PTS can be out of order. Sorting finds the
        // true first and last times.
        val sorted = pts.sorted()
        val span = sorted.last() - sorted.first()
        // The estimate uses n-1 intervals over the span. For example, 31 samples spanning 1000 ms
        // give 30 fps.
        return if (span > 0) (pts.size - 1) * 1000.0 / span else 0.0
    }

    private fun intKey(format: MediaFormat, key: String): Int =
        if (format.containsKey(key)) format.getInteger(key) else 0

    // Reformats a MediaMetadataRetriever date (ISO 8601 basic form, UTC) to
    // `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'`. Returns null if blank, unparseable or before the epoch.
    fun isoDate(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Order matters. Parsing may stop before the end of the input, so a shorter pattern tried
        // first would accept a longer string and drop its millis.
        val inFmts = arrayOf(
            "yyyyMMdd'T'HHmmss.SSS'Z'",   // with millis
            "yyyyMMdd'T'HHmmss'Z'",       // without millis
            "yyyyMMdd'T'HHmmss",          // without zone designator
        )
        for (f in inFmts) {
            try {
                val src = SimpleDateFormat(f, Locale.US)
                // Input is read as UTC, including strings that have no 'Z' designator.
                src.timeZone = TimeZone.getTimeZone("UTC")
                src.isLenient = false
                val d = src.parse(raw) ?: continue
                if (d.time < 0) return null
                val out = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                out.timeZone = TimeZone.getTimeZone("UTC")
                return out.format(d)
            } catch (_: Exception) { /* try next */ }
        }
        return null
    }
}
