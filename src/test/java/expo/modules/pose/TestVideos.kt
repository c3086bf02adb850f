/*
 * Writes ARGB frames as an H.264 MP4 with JCodec for tests. Each frame is converted by hand to
 * limited-range YUV 4:2:0, encoded, and muxed with pts n in a timescale of fps, so frame n plays
 * at n/fps seconds. Only when a rotation, creation time or location is requested is the finished
 * file reopened with RelocateMP4Editor to edit its movie box.
 */
package expo.modules.pose

import java.io.File
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.Codec
import org.jcodec.common.VideoCodecMeta
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Size
import org.jcodec.containers.mp4.boxes.Box
import org.jcodec.containers.mp4.boxes.Header
import org.jcodec.containers.mp4.boxes.MovieBox
import org.jcodec.containers.mp4.boxes.MovieFragmentBox
import org.jcodec.containers.mp4.boxes.MovieHeaderBox
import org.jcodec.containers.mp4.boxes.NodeBox
import org.jcodec.containers.mp4.boxes.UdtaBox
import org.jcodec.containers.mp4.muxer.MP4Muxer
import org.jcodec.movtool.MP4Edit
import org.jcodec.movtool.RelocateMP4Editor

/** Writes H.264 MP4 test clips with JCodec. */
object TestVideos {

    /**
     * Encodes [frames] (ARGB, [w] x [h], both even) at [fps] into [file]; optionally with a display
     * [rotation] in the track matrix, a creation time [createdMs] and an ISO 6709 [iso6709] location.
     */
    fun writeMp4(
        file: File, frames: List<IntArray>, w: Int, h: Int, fps: Int,
        rotation: Int = 0, createdMs: Long? = null, iso6709: String? = null,
    ) {
        val channel = NIOUtils.writableChannel(file)
        val muxer = MP4Muxer.createMP4MuxerToChannel(channel)
        val track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(Size(w, h), ColorSpace.YUV420J))
        val enc = H264Encoder.createH264Encoder()
        for ((n, argb) in frames.withIndex()) {
            val pic = Picture.create(w, h, ColorSpace.YUV420J)
            val (y, u, v) = pic.data
            // BT.601 limited range, as a camera records; JCodec keeps samples offset by -128.
            for (i in argb.indices) {
                val r = argb[i] shr 16 and 255; val g = argb[i] shr 8 and 255; val b = argb[i] and 255
                // Kotlin's infix shr binds more loosely than +, so the whole weighted sum is
                // shifted. White gives 235 and black gives 16, stored minus 128 as 107 and −112.
                y[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16 - 128).toByte()
                val x = i % w; val row = i / w
                // Chroma is taken from the top-left pixel of each 2×2 block rather than averaged,
                // which relies on w and h being even.
                if (x % 2 == 0 && row % 2 == 0) {
                    val c = row / 2 * (w / 2) + x / 2
                    // These sums are already centred on zero, matching JCodec's signed samples.
                    // For any grey where r = g = b, the weights cancel and U = V = 0.
                    u[c] = (-38 * r - 74 * g + 112 * b + 128 shr 8).toByte()
                    v[c] = (112 * r - 94 * g - 18 * b + 128 shr 8).toByte()
                }
            }
            // The output buffer is sized for each picture by the encoder's own estimate.
            val out = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic)))
            val type = if (out.isKeyFrame) Packet.FrameType.KEY else Packet.FrameType.INTER
            // pts n and duration 1 in a timescale of fps, with frame number n. The frame is marked
            // key or inter according to what the encoder produced.
            track.addFrame(Packet.createPacket(out.data, n.toLong(), fps, 1, n.toLong(), type, null))
        }
        // The muxer writes its header here, so this must happen before the channel closes.
        muxer.finish()
        channel.close()
        if (rotation == 0 && createdMs == null && iso6709 == null) return
        RelocateMP4Editor().modifyOrRelocate(file, object : MP4Edit {
            override fun applyToFragment(mov: MovieBox, fragments: Array<MovieFragmentBox>) {}
            override fun apply(mov: MovieBox) {
                // The track header matrix holds nine fixed-point values. Indices 0, 1, 3 and 4
                // form its 2×2 rotation part, which the i + 1 skip below fills, scaled by 65536.
                val m = mov.videoTrack.trackHeader.matrix
                val turn = mapOf(90 to intArrayOf(0, 1, -1, 0), 180 to intArrayOf(-1, 0, 0, -1), 270 to intArrayOf(0, -1, 1, 0))
                // A rotation other than 90, 180 or 270 finds no entry and leaves the matrix
                // unchanged.
                turn[rotation]?.forEachIndexed { i, s -> m[if (i < 2) i else i + 1] = s * 65536 }
                if (createdMs != null) {
                    // The old mvhd supplies the timescale, duration, rate, volume, matrix and next
                    // track id. Only its creation and modification times become createdMs.
                    val old = NodeBox.findFirst(mov, MovieHeaderBox::class.java, "mvhd")!!
                    mov.replaceBox(MovieHeaderBox.createMovieHeaderBox(old.timescale, old.duration, old.rate, old.volume,
                        createdMs, createdMs, old.matrix, old.nextTrackId))
                }
                if (iso6709 != null) mov.add(UdtaBox.createUdtaBox().apply {
                    // The `©xyz` atom: string length, language code, then the ISO 6709 text.
                    val text = iso6709.toByteArray(Charsets.US_ASCII)
                    val data = ByteBuffer.allocate(4 + text.size).putShort(text.size.toShort()).putShort(0x15c7).put(text)
                    // flip() rewinds the buffer so the leaf box holds exactly these 4 + text.size
                    // bytes.
                    add(Box.createLeafBox(Header.createHeader("\u00a9xyz", 0), data.flip()))
                })
            }
        })
    }
}
