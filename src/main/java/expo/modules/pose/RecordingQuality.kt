package expo.modules.pose

/**
 * The video quality fallback order: HD first for a 720 request, otherwise
 * FHD first, then the other of the two, then SD, with UHD last. SD drops out
 * when [allowSd] is false.
 */
internal object RecordingQuality {
    fun order(requestedHeight: Int?, allowSd: Boolean = true): List<VideoQuality> {
        val preference = when (requestedHeight) {
            // Only an exact 720 puts HD first. Null and every other height start at FHD.
            720 -> listOf(VideoQuality.HD, VideoQuality.FHD, VideoQuality.SD, VideoQuality.UHD)
            else -> listOf(VideoQuality.FHD, VideoQuality.HD, VideoQuality.SD, VideoQuality.UHD)
        }
        // Filtering keeps the remaining order, so UHD stays last.
        return if (allowSd) preference else preference.filter { it != VideoQuality.SD }
    }
}
