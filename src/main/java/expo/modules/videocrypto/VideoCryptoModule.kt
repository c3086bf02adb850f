/*
 * Bridges JS calls to native file encryption and decryption, plus declaration hashing, signing and
 * verification. Each async function turns JS path strings into Files through resolvePath, then
 * hands them to FileCrypto or DeclarationCrypto. Signing also needs the Android context and a key
 * from DeclarationKey, and its failures come back as error JSON instead of thrown exceptions.
 */
package expo.modules.videocrypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.URI

/**
 * Expo Module exposing native capabilities to JS.
 *
 *  - encryptFile(srcPath, dstPath, keyHex): encrypt a file with a
 *    caller-supplied key (hex).
 *  - decryptFile(srcPath, dstPath, keyHex): decrypt a file with the same key.
 *  - sha256File / signDeclaration / verifyDeclaration: declaration hashing,
 *    signing and verification.
 */
class VideoCryptoModule : Module() {
  /** Resolve a JS-side path ("file://..." or bare) to a java File. */
  private fun resolvePath(path: String): File {
    val cleaned = if (path.startsWith("file://")) {
      runCatching { URI(path).path }.getOrNull() ?: path.removePrefix("file://")
    } else {
      path
    }
    return File(cleaned)
  }

  override fun definition() = ModuleDefinition {
    Name("VideoCryptoModule")

    // encryptFile(srcPath, dstPath, keyHex): String
    AsyncFunction("encryptFile") { srcPath: String, dstPath: String, keyHex: String ->
      val src = resolvePath(srcPath)
      val dst = resolvePath(dstPath)
      // Whatever FileCrypto.encrypt returns is passed straight back to JS.
      FileCrypto.encrypt(src, dst, keyHex)
    }

    // decryptFile(srcPath, dstPath, keyHex): void
    AsyncFunction("decryptFile") { srcPath: String, dstPath: String, keyHex: String ->
      val src = resolvePath(srcPath)
      val dst = resolvePath(dstPath)
      FileCrypto.decrypt(src, dst, keyHex)
    }

    // Declaration-binding primitives.

    AsyncFunction("sha256File") { path: String ->
      DeclarationCrypto.sha256File(resolvePath(path))
    }

    AsyncFunction("signDeclaration") { nonce: String ->
      try {
        // Without a context, error JSON is returned early and no signing is tried.
        val ctx = appContext.androidContext ?: return@AsyncFunction DeclarationCrypto.errorJson("no Android context")
        // Kotlin's toByteArray encodes the nonce as UTF-8.
        val signed = DeclarationKey.sign(ctx, nonce.toByteArray())
        DeclarationCrypto.signedJson(signed.signature, signed.publicKeySpki, signed.keyKind, userPresence = false)
      } catch (t: Throwable) {
        // Any Throwable is reported as its simple class name and message, with "signing failed"
        // when the message is null.
        DeclarationCrypto.errorJson("${t::class.java.simpleName}: ${t.message ?: "signing failed"}")
      }
    }

    // Unlike signing, errors from verify are not caught here.
    AsyncFunction("verifyDeclaration") { nonce: String, signatureB64: String, publicKeySpkiB64: String ->
      DeclarationCrypto.verify(nonce, signatureB64, publicKeySpkiB64)
    }
  }
}
