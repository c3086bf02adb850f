package expo.modules.videocrypto

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Authenticated encryption of a whole file with the caller's hex AES key (16 or 32 bytes).
 *
 * The file is sealed as AES-GCM chunks of [CHUNK] plain bytes, so neither side ever holds more than
 * one chunk: each chunk is stored as its fresh random 12-byte IV followed by its ciphertext and
 * 16-byte tag. The chunk's index and a last-chunk flag are bound in as associated data, so chunks
 * cannot be reordered, dropped or cut off. The last chunk is always shorter than [CHUNK] (empty when
 * the length is a multiple of it).
 *
 * Output goes to a temporary file beside dst and replaces dst only once every chunk is written (on
 * decrypt: verified); on any failure the temporary file is deleted and the exception propagates.
 */
internal object FileCrypto {
    private const val CHUNK = 65536
    private const val IV_BYTES = 12
    private const val TAG_BYTES = 16
    private val random = SecureRandom()

    fun encrypt(
        src: File,
        dst: File,
        keyHex: String,
    ): String {
        val key = key(keyHex)
        var plainBytes = 0L
        writeReplacing(dst) { out ->
            src.inputStream().use { input ->
                val plain = ByteArray(CHUNK)
                var index = 0L
                while (true) {
                    // The buffer fills unless the file ends, so only the last chunk is short.
                    val read = fill(input, plain)
                    val last = read < CHUNK
                    val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
                    out.write(iv)
                    out.write(cipher(Cipher.ENCRYPT_MODE, key, iv, index++, last).doFinal(plain, 0, read))
                    plainBytes += read
                    if (last) break
                }
            }
        }
        return """{"ok":true,"algorithm":"AES-GCM","keyBits":${key.encoded.size * 8},"chunkBytes":$CHUNK,""" +
            """"plainBytes":$plainBytes,"encryptedBytes":${dst.length()}}"""
    }

    fun decrypt(
        src: File,
        dst: File,
        keyHex: String,
    ) {
        val key = key(keyHex)
        writeReplacing(dst) { out ->
            src.inputStream().use { input ->
                val record = ByteArray(IV_BYTES + CHUNK + TAG_BYTES)
                var index = 0L
                while (true) {
                    val read = fill(input, record)
                    val last = read < record.size
                    // Ending on a full chunk (or on nothing) means the last chunk is missing.
                    if (read < IV_BYTES + TAG_BYTES) throw AEADBadTagException("encrypted file is cut short")
                    val iv = record.copyOf(IV_BYTES)
                    out.write(cipher(Cipher.DECRYPT_MODE, key, iv, index++, last).doFinal(record, IV_BYTES, read - IV_BYTES))
                    if (last) break
                }
            }
        }
    }

    /** Reads until [buffer] is full or the stream ends; returns the count read. */
    private fun fill(
        input: InputStream,
        buffer: ByteArray,
    ): Int {
        var filled = 0
        while (filled < buffer.size) {
            val read = input.read(buffer, filled, buffer.size - filled)
            if (read < 0) break
            filled += read
        }
        return filled
    }

    /** Hex digits only, two per byte; the cipher refuses a key of a size it does not take. */
    private fun key(keyHex: String): SecretKeySpec {
        require(keyHex.length % 2 == 0 && keyHex.all { Character.digit(it, 16) >= 0 }) { "key is not hex" }
        return SecretKeySpec(ByteArray(keyHex.length / 2) { keyHex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }, "AES")
    }

    private fun cipher(
        mode: Int,
        key: SecretKeySpec,
        iv: ByteArray,
        index: Long,
        last: Boolean,
    ): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BYTES * 8, iv))
            updateAAD(ByteBuffer.allocate(9).putLong(index).put(if (last) 1 else 0).array())
        }

    private fun writeReplacing(
        dst: File,
        write: (OutputStream) -> Unit,
    ) {
        val tmp = File.createTempFile(".${dst.name}-", ".part", dst.absoluteFile.parentFile)
        try {
            tmp.outputStream().buffered().use(write)
            if (!tmp.renameTo(dst)) throw IOException("cannot move ${tmp.name} to $dst")
        } finally {
            tmp.delete()
        }
    }
}
