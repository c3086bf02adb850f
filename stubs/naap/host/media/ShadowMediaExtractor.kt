/*
 * Stand-in for the device's MediaExtractor: a Robolectric shadow that demuxes MP4 files with
 * JCodec. Track formats carry the keys the device reports for MP4 (mime, size, duration, frame
 * rate, rotation, H.264 parameter sets); samples of the selected track come in file order, H.264
 * in Annex B form, with their presentation times in microseconds.
 */
package naap.host.media

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.Codec
import org.jcodec.common.model.Packet
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowMediaExtractor {
  private var demuxer: MP4Demuxer? = null
  private var tracks: List<AbstractMP4DemuxerTrack> = emptyList()
  private var selected: AbstractMP4DemuxerTrack? = null
  private var sample: Packet? = null

  @Implementation
  protected fun setDataSource(path: String) {
    val d = openMp4(path)
    demuxer = d
    tracks = d.tracks
  }

  @Implementation
  protected fun getTrackCount(): Int = tracks.size

  @Implementation
  protected fun getTrackFormat(index: Int): MediaFormat {
    val track = tracks[index]
    val trak = track.box
    val meta = track.meta
    val format = MediaFormat()
    val durationUs = (meta.totalDuration * 1_000_000).toLong()
    format.setLong(MediaFormat.KEY_DURATION, durationUs)
    if (!trak.isVideo) {
      format.setString(MediaFormat.KEY_MIME, (if (trak.isAudio) "audio/" else "application/") + track.fourcc.trim())
      return format
    }
    format.setString(MediaFormat.KEY_MIME, if (meta.codec == Codec.H264) MediaFormat.MIMETYPE_VIDEO_AVC else "video/" + track.fourcc.trim())
    val size = trak.codedSize
    format.setInteger(MediaFormat.KEY_WIDTH, size.width)
    format.setInteger(MediaFormat.KEY_HEIGHT, size.height)
    // The average rate over the track, as the device's MP4 extractor reports it.
    if (durationUs > 0) format.setInteger(MediaFormat.KEY_FRAME_RATE, (meta.totalFrames * 1e6 / durationUs).roundToInt())
    val rotation = rotationOf(trak)
    if (rotation != 0) format.setInteger(MediaFormat.KEY_ROTATION, rotation)
    // Parameter sets travel with the sync samples too, so the largest input adds them.
    val codecPrivate = meta.codecPrivate
    val largest = trak.stsz.sizes.maxOrNull() ?: 0
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest + (codecPrivate?.remaining() ?: 0) + 64)
    if (codecPrivate != null && meta.codec == Codec.H264) {
      val nals = H264Utils.splitFrame(codecPrivate.duplicate())
      format.setByteBuffer("csd-0", annexB(nals.filter { it.get(it.position()).toInt() and 0x1f == 7 }))
      format.setByteBuffer("csd-1", annexB(nals.filter { it.get(it.position()).toInt() and 0x1f == 8 }))
    }
    return format
  }

  @Implementation
  protected fun selectTrack(index: Int) {
    selected = tracks[index]
    sample = selected!!.nextFrame()
  }

  /** Moves to the sync sample at or before [timeUs], whatever the mode. */
  @Implementation
  protected fun seekTo(timeUs: Long, mode: Int) {
    val track = selected ?: return
    track.seekPts(timeUs * track.timescale / 1_000_000)
    val frame = track.curFrame.toInt()
    track.gotoFrame((track.meta.seekFrames.lastOrNull { it <= frame } ?: 0).toLong())
    sample = track.nextFrame()
  }

  @Implementation
  protected fun readSampleData(byteBuf: ByteBuffer, offset: Int): Int {
    val data = sample?.data?.duplicate() ?: return -1
    val size = data.remaining()
    byteBuf.clear()
    byteBuf.position(offset)
    byteBuf.put(data)
    byteBuf.limit(offset + size)
    byteBuf.position(offset)
    return size
  }

  @Implementation
  protected fun getSampleTime(): Long = sample?.let { it.pts * 1_000_000 / it.timescale } ?: -1

  @Implementation
  protected fun advance(): Boolean {
    sample = selected?.nextFrame()
    return sample != null
  }

  @Implementation
  protected fun release() {
    demuxer?.close()
    demuxer = null
  }

  /** NAL units joined with 4-byte start codes, as the device hands parameter sets over. */
  private fun annexB(nals: List<ByteBuffer>): ByteBuffer {
    val out = ByteBuffer.allocate(nals.sumOf { it.remaining() + 4 })
    for (nal in nals) out.putInt(1).put(nal.duplicate())
    out.flip()
    return out
  }
}
