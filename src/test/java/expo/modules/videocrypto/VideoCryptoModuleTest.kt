/*
 * Exercises VideoCryptoModule under Robolectric: file encryption and decryption with a
 * 64-hex-digit key, SHA-256 of a file, and signing and verifying a nonce with a key from
 * AndroidKeyStoreProvider. call() turns each promise into a Result, so tests can assert failures
 * without catching exceptions. encrypted() builds the sealed file that the file tests start from.
 */
package expo.modules.videocrypto

import expo.modules.interfaces.permissions.HostPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.util.Base64
import kotlin.random.Random
import naap.host.keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoCryptoModuleTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit creates a new test instance, and so a new module, for each test.
   */
  private val module = VideoCryptoModule().apply { appContext = AppContext(app, HostPermissions(app)) }
  private val key = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"

  /** The promise's value, or the rejection's cause as Result.failure. */
  private fun call(name: String, vararg args: Any): Result<Any?> {
    // The promise must settle before the function call returns, or out!! throws. A rejection with
    // no cause also throws, at cause!!.
    var out: Result<Any?>? = null
    module.definition().functions[name]!!.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { out = Result.success(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { out = Result.failure(cause!!) }
    })
    return out!!
  }

  /** A plain file of several chunks and a part chunk, and its encryption under [key]. */
  private fun encrypted(): Triple<File, File, JSONObject> {
    // Seed 7 makes the same 3 × 65536 + 1234 bytes on every run.
    val plain = tmp.newFile("take.mp4").apply { writeBytes(Random(7).nextBytes(3 * 65536 + 1234)) }
    val sealed = File(tmp.root, "take.mp4.enc")
    return Triple(plain, sealed, JSONObject(call("encryptFile", plain.path, "file://${sealed.path}", key).getOrThrow() as String))
  }

  @Test
  fun encryptFileSealsTheFile() {
    val (plain, sealed, info) = encrypted()
    assertEquals(true, info.getBoolean("ok"))
    // The reported encryptedBytes must match the size of the file actually written.
    assertEquals(sealed.length(), info.getLong("encryptedBytes"))
    // The sealed file's first plain.length bytes must differ from the plain bytes.
    assertFalse(plain.readBytes().contentEquals(sealed.readBytes().copyOf(plain.length().toInt())))
  }

  @Test
  fun decryptFileRestoresTheBytesOnlyWithTheRightKey() {
    val (plain, sealed, _) = encrypted()
    val back = File(tmp.root, "back.mp4")
    call("decryptFile", sealed.path, back.path, key).getOrThrow()
    assertArrayEquals(plain.readBytes(), back.readBytes())

    val wrong = File(tmp.root, "wrong.mp4")
    // Turning every '0' digit into '1' gives a different key of the same length.
    assertTrue(call("decryptFile", sealed.path, wrong.path, key.replace('0', '1')).isFailure)
    assertTrue(call("decryptFile", sealed.path, wrong.path, "not hex").isFailure)
    // Changes one byte 100 bytes before the end of the sealed file. Decryption with the right key
    // must then fail.
    sealed.writeBytes(sealed.readBytes().also { it[it.size - 100] = (it[it.size - 100] + 1).toByte() })
    assertTrue(call("decryptFile", sealed.path, wrong.path, key).isFailure)
    // No failed decryption may leave wrong.mp4 behind, so only these three files remain.
    assertEquals(setOf("take.mp4", "take.mp4.enc", "back.mp4"), tmp.root.list()!!.toSet())
  }

  @Test
  fun sha256FileHashesTheBytes() {
    val file = tmp.newFile("abc").apply { writeText("abc") }
    // The expected value is the SHA-256 digest of the three bytes "abc", in lowercase hex.
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", file.path).getOrThrow())
  }

  @Test
  fun signDeclarationSignsWithTheKeystoreKey() {
    // The keystore provider is installed before the module signs.
    AndroidKeyStoreProvider.install()
    val signed = JSONObject(call("signDeclaration", "nonce-1").getOrThrow() as String)
    // Both fields are checked in one string, so a failure shows ok and keyKind together.
    assertEquals("true keychain_software", "${signed.getBoolean("ok")} ${signed.getString("keyKind")}")
    assertTrue(DeclarationCrypto.verify("nonce-1", signed.getString("signature"), signed.getString("publicKey")))
  }

  @Test
  fun verifyDeclarationAcceptsOnlyTheSignedNonceAndKey() {
    AndroidKeyStoreProvider.install()
    val signed = JSONObject(call("signDeclaration", "nonce-2").getOrThrow() as String)
    val sig = signed.getString("signature")
    val pub = signed.getString("publicKey")
    // The public key is Base64-decoded, its last byte changed, and the result re-encoded.
    val broken = Base64.getEncoder().encodeToString(Base64.getDecoder().decode(pub).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
    assertEquals(true, call("verifyDeclaration", "nonce-2", sig, pub).getOrThrow())
    assertEquals(false, call("verifyDeclaration", "nonce-3", sig, pub).getOrThrow())
    // A wrong nonce or an altered key must resolve with false rather than reject.
    assertEquals(false, call("verifyDeclaration", "nonce-2", sig, broken).getOrThrow())
  }
}
