/*
 * Stateless helpers that turn a file into a lowercase hex SHA-256 string and wrap signing outcomes
 * as one-line JSON with an ok flag. They also check signatures made under ALGORITHM.
 * DeclarationKey signs with the same constant, so its output can be passed straight to verify.
 */
package expo.modules.videocrypto

import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * SHA-256 a file, hex the digest, base64 + JSON-format an ES256 signature, and verify one.
 */
internal object DeclarationCrypto {
    /**
     * Signing and verifying must use this same name, or every check returns false.
     */
    const val ALGORITHM = "SHA256withECDSA"

    fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    private val HEX = "0123456789abcdef".toCharArray()

    fun hex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The mask keeps each index in 0..255; for example, byte -1 becomes 255 and is written
            // as "ff".
            val v = b.toInt() and 0xff
            out.append(HEX[v ushr 4])
            out.append(HEX[v and 0x0f])
        }
        return out.toString()
    }

    fun signedJson(
        signature: ByteArray,
        publicKeySpki: ByteArray,
        keyKind: String,
        userPresence: Boolean,
    ): String {
        val sig = Base64.getEncoder().encodeToString(signature)
        val pub = Base64.getEncoder().encodeToString(publicKeySpki)
        // Base64 output contains no quote or backslash, so sig and pub need no escaping, and
        // userPresence is emitted as a bare JSON boolean.
        return """{"ok":true,"signature":"$sig","publicKey":"$pub","keyKind":"$keyKind","userPresence":$userPresence}"""
    }

    fun errorJson(message: String): String {
        val escaped =
            buildString {
                for (c in message) {
                    when {
                        c == '"' -> append("\\\"")
                        c == '\\' -> append("\\\\")
                        // Control characters become spaces instead of JSON escapes; for example, a
                        // newline in the message comes out as a single space.
                        c.code < 0x20 -> append(' ')
                        else -> append(c)
                    }
                }
            }
        return """{"ok":false,"error":"$escaped"}"""
    }

    /** Verifies a SHA256withECDSA signature over the UTF-8 payload; false on any failure. */
    fun verify(
        payload: String,
        signatureB64: String,
        publicKeyB64: String,
    ): Boolean =
        try {
            val spki = Base64.getDecoder().decode(publicKeyB64.trim())
            val sig = Base64.getDecoder().decode(signatureB64.trim())
            val keyFactory = KeyFactory.getInstance("EC")
            // The key bytes must be an X.509 SubjectPublicKeyInfo; malformed Base64 or key bytes
            // throw here and end as false.
            val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(spki))
            // Reject any key whose curve field is not 256 bits.
            val fieldSize = (publicKey as? ECPublicKey)?.params?.curve?.field?.fieldSize
            // A key that is not EC leaves fieldSize null, so it is rejected here as well.
            if (fieldSize != 256) {
                false
            } else {
                val signature = Signature.getInstance(ALGORITHM)
                signature.initVerify(publicKey)
                signature.update(payload.toByteArray(Charsets.UTF_8))
                // The signature must be in the DER form that SHA256withECDSA produces; an encoding
                // that cannot be parsed throws and also yields false.
                signature.verify(sig)
            }
        } catch (_: Exception) {
            false
        }
}
