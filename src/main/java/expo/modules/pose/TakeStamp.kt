package expo.modules.pose

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * The app nonce a take carries: a top-level MP4 `uuid` box with the app's own extended type,
 * appended after the finished file's boxes. Players skip boxes they do not know.
 */
object TakeStamp {

    /** The box's extended type (16 bytes) that marks it as this app's stamp. */
    private val MARKER = ByteBuffer.allocate(16)
        .putLong(0xdbae2bc8371e41f2uL.toLong())
        .putLong(0xa75e2131a5d98f50uL.toLong())
        .array()

    /** Appends the stamp box holding [nonce] (UTF-8) to the end of [file]. */
    fun write(file: File, nonce: String) {
        val body = nonce.toByteArray(Charsets.UTF_8)
        val box = ByteBuffer.allocate(24 + body.size)
            .putInt(24 + body.size)
            .put("uuid".toByteArray(Charsets.US_ASCII))
            .put(MARKER)
            .put(body)
        FileOutputStream(file, true).use { it.write(box.array()) }
    }

    /**
     * Walks the top-level boxes of [path] and returns the nonce of the first stamp box, or null
     * when the file holds none.
     */
    fun read(path: String): String? {
        RandomAccessFile(path, "r").use { f ->
            val length = f.length()
            val header = ByteArray(32)
            var pos = 0L
            while (pos + 8 <= length) {
                f.seek(pos)
                val n = f.read(header, 0, minOf(32L, length - pos).toInt())
                val h = ByteBuffer.wrap(header, 0, n)
                var size = h.int.toLong() and 0xffffffffL
                val type = String(header, 4, 4, Charsets.US_ASCII)
                var headerSize = 8
                // Size 1: a 64-bit size follows the type; size 0: the box runs to the end of the file.
                if (size == 1L && n >= 16) {
                    size = h.getLong(8)
                    headerSize = 16
                } else if (size == 0L) {
                    size = length - pos
                }
                if (size < headerSize) return null
                if (type == "uuid" && size >= headerSize + 16 && n >= headerSize + 16 &&
                    header.copyOfRange(headerSize, headerSize + 16).contentEquals(MARKER)
                ) {
                    val body = ByteArray((size - headerSize - 16).toInt())
                    f.seek(pos + headerSize + 16)
                    f.readFully(body)
                    return String(body, Charsets.UTF_8)
                }
                pos += size
            }
        }
        return null
    }
}
