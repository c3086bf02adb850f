/*
 * Stand-in for CameraX's video recording (no registry serves CameraX): a Recorder bound through
 * VideoCapture writes each take as a real MP4 file, H.264 from JCodec's encoder, of the frames the
 * stand-in camera saw while it ran, stored upright at the first quality of the selector that the
 * camera offers (FHD, HD, SD; no 4K, no microphone). A location set in FileOutputOptions goes into
 * the container's `udta/©xyz` atom as ISO 6709, as Android's MP4 writer stores it.
 */
package androidx.camera.video

import android.content.Context
import android.location.Location
import android.net.Uri
import android.util.Size
import androidx.camera.core.FakeCameraDevice
import androidx.camera.core.SceneFrame
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.codecs.h264.encode.H264FixedRateControl
import org.jcodec.common.Codec
import org.jcodec.common.MuxerTrack
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.boxes.Box
import org.jcodec.containers.mp4.boxes.Header
import org.jcodec.containers.mp4.boxes.UdtaBox
import org.jcodec.containers.mp4.muxer.MP4Muxer
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/** A recording quality; [size] in sensor orientation. */
class Quality private constructor(private val name: String, internal val size: Size) {
  override fun toString() = name

  companion object {
    @JvmField val UHD = Quality("UHD", Size(3840, 2160))
    @JvmField val FHD = Quality("FHD", Size(1920, 1080))
    @JvmField val HD = Quality("HD", Size(1280, 720))
    @JvmField val SD = Quality("SD", Size(720, 480))

    /** What the stand-in camera records. */
    internal val OFFERED = listOf(FHD, HD, SD)
  }
}

class QualitySelector private constructor(internal val qualities: List<Quality>) {
  companion object {
    /** The first of [qualities] that the camera offers. */
    @JvmStatic
    fun fromOrderedList(qualities: List<Quality>) = QualitySelector(qualities)
  }
}

class VideoCapture<T> private constructor(val output: T, targetRotation: Int) : UseCase(targetRotation) {
  class Builder<T>(private val output: T) {
    private var rotation = 0

    fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }

    /** The stand-in camera has no stabilisation to switch. */
    fun setVideoStabilizationEnabled(enabled: Boolean) = this

    fun build() = VideoCapture(output, rotation)
  }
}

class FileOutputOptions private constructor(internal val file: File, internal val location: Location?) {
  class Builder(private val file: File) {
    private var location: Location? = null

    fun setLocation(location: Location?) = apply { this.location = location }

    fun build() = FileOutputOptions(file, location)
  }
}

class PendingRecording internal constructor(private val recorder: Recorder, private val options: FileOutputOptions) {
  /** The stand-in camera has no microphone: takes have no sound track either way. */
  fun withAudioEnabled() = this

  /** Starts the take; its events go to [listener] on [executor]. */
  fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording =
    recorder.start(options, executor, listener)
}

class Recording internal constructor(private val recorder: Recorder, private val take: Recorder.Take) : AutoCloseable {
  fun stop() = recorder.stop(take, VideoRecordEvent.Finalize.ERROR_NONE)

  override fun close() = stop()
}

class OutputResults internal constructor(val outputUri: Uri)

abstract class VideoRecordEvent internal constructor() {
  /** The take received its first frame. */
  class Start internal constructor() : VideoRecordEvent()

  /** The take's file is complete (or, with [error], abandoned). */
  class Finalize internal constructor(val outputResults: OutputResults, val error: Int, val cause: Throwable?) : VideoRecordEvent() {
    fun hasError() = error != ERROR_NONE

    companion object {
      const val ERROR_NONE = 0
      const val ERROR_SOURCE_INACTIVE = 4
      const val ERROR_ENCODING_FAILED = 6
      const val ERROR_NO_VALID_DATA = 8
    }
  }
}

/** Records one take at a time from the camera frames of its VideoCapture; main thread only. */
class Recorder private constructor(private val selector: QualitySelector, private val bitRate: Int?) {
  private var size: Size? = null
  private var take: Take? = null

  class Builder {
    private var selector = QualitySelector.fromOrderedList(listOf(Quality.FHD))
    private var bitRate: Int? = null

    fun setQualitySelector(selector: QualitySelector) = apply { this.selector = selector }

    fun setTargetVideoEncodingBitRate(bitsPerSecond: Int) = apply { bitRate = bitsPerSecond }

    fun build() = Recorder(selector, bitRate)
  }

  fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(this, options)

  /** At bind: the first selected quality the camera offers, else IllegalArgumentException. */
  internal fun resolveQuality() {
    size = (selector.qualities.firstOrNull { it in Quality.OFFERED }
      ?: throw IllegalArgumentException("the camera records none of ${selector.qualities}")).size
  }

  internal fun start(options: FileOutputOptions, executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
    check(take == null) { "a recording is already in progress" }
    val t = Take(options.file, options.location, bitRate, executor, listener)
    take = t
    return Recording(this, t)
  }

  /** One camera frame at [nowMs] (uptime), for a display at [targetRotation]. */
  internal fun frame(scene: SceneFrame?, nowMs: Long, targetRotation: Int) {
    val s = size ?: return
    take?.frame(scene, FakeCameraDevice.upright(s, FakeCameraDevice.rotationDegrees(targetRotation)), nowMs)
  }

  internal fun stop(t: Take, error: Int) {
    if (take === t) take = null
    t.finish(error)
  }

  /** The camera stopped feeding frames: the running take ends with a source error. */
  internal fun sourceInactive() {
    take?.let { stop(it, VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) }
  }

  /** One take: each frame is encoded and muxed as the camera delivers it, on the main thread. */
  internal class Take(
    private val file: File,
    private val location: Location?,
    private val bitRate: Int?,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
  ) {
    private var finished = false
    private var firstMs = -1L
    private var channel: SeekableByteChannel? = null
    private var muxer: MP4Muxer? = null
    private var track: MuxerTrack? = null
    private var encoder: H264Encoder? = null
    private var output: ByteBuffer? = null
    private var held: Packet? = null
    private var frames = 0
    private var failure: Exception? = null

    fun frame(scene: SceneFrame?, size: Size, nowMs: Long) {
      if (finished) return
      if (firstMs < 0) {
        firstMs = nowMs
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
      }
      if (failure == null) try {
        encode(scene, size, nowMs - firstMs)
      } catch (e: Exception) {
        failure = e
      }
    }

    fun finish(error: Int) {
      if (finished) return
      finished = true
      var code = error
      var cause: Throwable? = if (error == VideoRecordEvent.Finalize.ERROR_NONE) null else IllegalStateException("the camera stopped")
      try {
        failure?.let { throw it }
        if (frames == 0) {
          code = VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
          cause = IllegalStateException("no frame was recorded")
          file.delete()
        } else {
          close()
        }
      } catch (e: Exception) {
        code = VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED
        cause = e
      } finally {
        channel?.close()
      }
      executor.execute { listener.accept(VideoRecordEvent.Finalize(OutputResults(Uri.fromFile(file)), code, cause)) }
    }

    private fun encode(scene: SceneFrame?, size: Size, ptsMs: Long) {
      val w = size.width
      val h = size.height
      val enc = encoder ?: newEncoder(w, h).also { startFile(it, w, h) }
      val argb = scene?.render(w, h) ?: SceneFrame.dark(w, h)
      val picture = Picture.create(w, h, ColorSpace.YUV420J)
      toYuv420(argb, w, h, picture)
      val buffer = output?.takeIf { it.capacity() >= enc.estimateBufferSize(picture) }
        ?: ByteBuffer.allocate(enc.estimateBufferSize(picture)).also { output = it }
      buffer.clear()
      val out = enc.encodeFrame(picture, buffer)
      val data = out.data
      val copy = ByteBuffer.allocate(data.remaining()).put(data)
      copy.flip()
      held?.let {
        it.duration = ptsMs - it.pts
        track!!.addFrame(it)
      }
      held = Packet.createPacket(copy, ptsMs, 1000, FakeCameraDevice.FRAME_MS, frames.toLong(),
        if (out.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER, null)
      frames++
    }

    /** JCodec's H.264 encoder at [bitRate] when one is set, else at its own rate. */
    private fun newEncoder(w: Int, h: Int): H264Encoder {
      // Bits per 16×16 macroblock that give the target rate at 30 frames a second.
      val perMacroblock = bitRate?.let { (it / 30L / ((w + 15) / 16 * ((h + 15) / 16))).toInt().coerceAtLeast(1) }
      val enc = perMacroblock?.let { H264Encoder(H264FixedRateControl(it)) } ?: H264Encoder.createH264Encoder()
      // No motion search: the stand-in trades file size for encoding time.
      enc.motionSearchRange = 0
      return enc
    }

    private fun startFile(enc: H264Encoder, w: Int, h: Int) {
      encoder = enc
      val ch = NIOUtils.writableChannel(file)
      channel = ch
      val m = MP4Muxer.createMP4MuxerToChannel(ch)
      muxer = m
      track = m.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(org.jcodec.common.model.Size(w, h), ColorSpace.YUV420J))
    }

    /** Writes the last frame and the header, with the location atom when one is set. */
    private fun close() {
      held?.let { track!!.addFrame(it) }
      val m = muxer!!
      val movie = m.finalizeHeader()
      location?.let {
        val text = String.format(Locale.ROOT, "%+08.4f%+09.4f/", it.latitude, it.longitude)
        // The string's length, the packed language code of "und" used by Android, then the text.
        val body = ByteBuffer.allocate(4 + text.length).putShort(text.length.toShort()).putShort(0x15C7)
          .put(text.toByteArray(Charsets.US_ASCII))
        body.flip()
        val udta = UdtaBox.createUdtaBox()
        udta.add(Box.createLeafBox(Header.createHeader("\u00A9xyz", 0), body))
        movie.add(udta)
      }
      m.storeHeader(movie)
    }

    /** Full-range BT.601 4:2:0 into JCodec's signed planes, chroma from each 2×2 mean. */
    private fun toYuv420(argb: IntArray, w: Int, h: Int, picture: Picture) {
      val y = picture.getPlaneData(0)
      val u = picture.getPlaneData(1)
      val v = picture.getPlaneData(2)
      for (i in 0 until w * h) y[i] = (FakeCameraDevice.luma(argb[i]).roundToInt() - 128).toByte()
      val cw = w / 2
      FakeCameraDevice.chroma(argb, w, h) { cx, cy, cb, cr ->
        u[cy * cw + cx] = cb.roundToInt().coerceIn(-128, 127).toByte()
        v[cy * cw + cx] = cr.roundToInt().coerceIn(-128, 127).toByte()
      }
    }
  }
}
