/*
 * Stand-in for the device's MediaCodec: a Robolectric shadow whose only codec is an H.264 decoder,
 * JCodec's. Input buffers take Annex B access units (the format's csd-0/csd-1 go in front of the
 * first); output buffers are YUV 4:2:0 images (three planes at the coded size, cropped to the
 * picture) in presentation order, followed by an empty end-of-stream buffer. The output format
 * reports the stream's colour range.
 */
package naap.host.media

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.codecs.h264.H264Utils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaCodec::class)
class ShadowMediaCodec {
  private class Decoded(val ptsUs: Long, val picture: Picture)

  private val decoder = H264Decoder()
  private var outputFormat = MediaFormat()
  private var input: ByteBuffer = ByteBuffer.allocate(0)
  /** Parameter sets from the format, put in front of the first access unit. */
  private var config: ByteBuffer? = null
  private var codedWidth = 0
  private var codedHeight = 0
  /** Decoded frames held back until no later-decoded frame can still come before them. */
  private var reorderDepth = 16
  private var inputHeld = false
  private var endOfStream = false
  private var endSent = false
  private val pending = ArrayList<Decoded>()
  private val ready = ArrayDeque<Decoded>()
  private val held = HashMap<Int, Decoded>()
  private var nextIndex = 0

  @Implementation
  protected fun configure(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
    val mime = format!!.getString(MediaFormat.KEY_MIME)
    require(mime == MediaFormat.MIMETYPE_VIDEO_AVC) { "no decoder for $mime" }
    // Macroblocks are 16x16, so the coded picture is the size rounded up to 16.
    codedWidth = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) and 15.inv()
    codedHeight = (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) and 15.inv()
    val csd = listOf("csd-0", "csd-1").mapNotNull { if (format.containsKey(it)) format.getByteBuffer(it)!!.duplicate() else null }
    if (csd.isNotEmpty()) {
      config = ByteBuffer.allocate(csd.sumOf { it.remaining() }).also { b -> csd.forEach { b.put(it.duplicate()) }; b.flip() }
    }
    val sps = csd.firstOrNull()?.let { H264Utils.splitFrame(it.duplicate()).firstOrNull() }
      ?.let { nal -> nal.get(); H264Utils.readSPS(nal) }
    // Picture order type 2 outputs in decode order; otherwise the stream's reorder bound, else the
    // largest the standard allows.
    reorderDepth = when {
      sps == null -> 16
      sps.picOrderCntType == 2 -> 0
      else -> sps.vuiParams?.bitstreamRestriction?.numReorderFrames ?: 16
    }
    val maxInput = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
    input = ByteBuffer.allocate(maxOf(maxInput, codedWidth * codedHeight * 3 / 2))
    outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, codedWidth, codedHeight).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      setInteger(
        MediaFormat.KEY_COLOR_RANGE,
        if (sps?.vuiParams?.videoFullRangeFlag == true) MediaFormat.COLOR_RANGE_FULL else MediaFormat.COLOR_RANGE_LIMITED,
      )
    }
  }

  @Implementation
  protected fun start() {}

  @Implementation
  protected fun dequeueInputBuffer(timeoutUs: Long): Int {
    if (inputHeld || endOfStream) return MediaCodec.INFO_TRY_AGAIN_LATER
    inputHeld = true
    return 0
  }

  @Implementation
  protected fun getInputBuffer(index: Int): ByteBuffer = input.clear()

  @Implementation
  protected fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
    inputHeld = false
    if (size > 0) {
      val unit = input.duplicate()
      unit.limit(offset + size).position(offset)
      val data = config?.let { c ->
        config = null
        ByteBuffer.allocate(c.remaining() + size).put(c).put(unit).flip()
      } ?: unit
      // Each picture gets its own planes: the decoder keeps earlier ones as references.
      val picture = decoder.decodeFrame(data, Picture.create(codedWidth, codedHeight, ColorSpace.YUV420J).data)
      if (picture != null) pending.add(Decoded(presentationTimeUs, picture))
    }
    if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) endOfStream = true
    while (pending.size > (if (endOfStream) 0 else reorderDepth)) {
      val first = pending.minBy { it.ptsUs }
      pending.remove(first)
      ready.add(first)
    }
  }

  @Implementation
  protected fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
    val next = ready.removeFirstOrNull()
    if (next == null) {
      if (!endOfStream || endSent) return MediaCodec.INFO_TRY_AGAIN_LATER
      endSent = true
      info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
      return nextIndex++
    }
    held[nextIndex] = next
    info.set(0, codedWidth * codedHeight * 3 / 2, next.ptsUs, 0)
    return nextIndex++
  }

  @Implementation
  protected fun getOutputFormat(): MediaFormat = outputFormat

  @Implementation
  protected fun getOutputImage(index: Int): Image? = held[index]?.let { DecodedImage(it.picture, it.ptsUs * 1000) }

  @Implementation
  protected fun releaseOutputBuffer(index: Int, render: Boolean) {
    held.remove(index)
  }

  @Implementation
  protected fun stop() {
    pending.clear()
    ready.clear()
    held.clear()
  }

  @Implementation
  protected fun release() {
    stop()
  }

  /** One decoded picture as the codec's output image: Y, U and V planes, each packed. */
  private class DecodedImage(private val picture: Picture, private val timestampNs: Long) : Image() {
    private val planes: Array<Plane> = Array(3) { i ->
      // JCodec keeps 8-bit samples offset by -128.
      val src = picture.getPlaneData(i)
      PackedPlane(ByteArray(src.size) { (src[it] + 128).toByte() }, picture.getPlaneWidth(i))
    }

    init {
      mIsImageValid = true
      cropRect = picture.crop?.let { Rect(it.x, it.y, it.x + it.width, it.y + it.height) }
    }

    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getWidth(): Int = picture.width
    override fun getHeight(): Int = picture.height
    override fun getTimestamp(): Long = timestampNs
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() {
      mIsImageValid = false
    }
  }

  private class PackedPlane(private val data: ByteArray, private val rowStride: Int) : Image.Plane() {
    override fun getRowStride(): Int = rowStride
    override fun getPixelStride(): Int = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
  }
}
