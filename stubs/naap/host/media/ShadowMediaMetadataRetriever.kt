/*
 * Stand-in for the device's MediaMetadataRetriever: a Robolectric shadow that reads an MP4 file's
 * metadata with JCodec, in the device's forms: duration in ms, the video track's size and
 * rotation, the movie's creation date (`yyyyMMdd'T'HHmmss.SSS'Z'`, UTC) and its ISO 6709 location
 * (the `©xyz` user-data atom).
 */
package naap.host.media

import android.media.MediaMetadataRetriever
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jcodec.containers.mp4.TimeUtil
import org.jcodec.containers.mp4.boxes.MovieHeaderBox
import org.jcodec.containers.mp4.boxes.NodeBox
import org.jcodec.containers.mp4.boxes.UdtaBox
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
  private val metadata = HashMap<Int, String>()

  @Implementation
  protected fun setDataSource(path: String) {
    val demuxer = try {
      openMp4(path)
    } catch (e: Exception) {
      throw IllegalArgumentException("setDataSource failed: $path", e)
    }
    try {
      val movie = demuxer.movie
      metadata.clear()
      metadata[MediaMetadataRetriever.METADATA_KEY_DURATION] = (movie.duration * 1000 / movie.timescale).toString()
      val mvhd = NodeBox.findFirst(movie, MovieHeaderBox::class.java, "mvhd")
      if (mvhd != null) {
        // The box holds unsigned seconds since 1904; JCodec reads them as signed.
        val seconds = ((mvhd.created - TimeUtil.MOV_TIME_OFFSET) / 1000) and 0xffffffffL
        val date = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US)
        date.timeZone = TimeZone.getTimeZone("UTC")
        metadata[MediaMetadataRetriever.METADATA_KEY_DATE] = date.format(Date(TimeUtil.MOV_TIME_OFFSET + seconds * 1000))
      }
      NodeBox.findFirst(movie, UdtaBox::class.java, "udta")?.latlng()?.let {
        metadata[MediaMetadataRetriever.METADATA_KEY_LOCATION] = it
      }
      movie.videoTrack?.let { trak ->
        metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH] = trak.codedSize.width.toString()
        metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT] = trak.codedSize.height.toString()
        metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION] = rotationOf(trak).toString()
      }
    } finally {
      demuxer.close()
    }
  }

  @Implementation
  protected fun extractMetadata(keyCode: Int): String? = metadata[keyCode]

  @Implementation
  protected fun release() {
    metadata.clear()
  }
}
