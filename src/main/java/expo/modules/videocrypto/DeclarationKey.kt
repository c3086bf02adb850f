package expo.modules.videocrypto

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Wrapper over Android Keystore: owns one EC secp256r1 keypair and exposes only sign, which
 * returns the signature together with the public key. The private key stays in the Keystore.
 *
 * The key is generated lazily on first sign, backed by StrongBox when the device has it.
 */
internal object DeclarationKey {
    private const val PROVIDER = "AndroidKeyStore"
    private const val ALIAS = "in.voldebug.naap.declaration-key"
    /**
     * Serialises sign, so no two threads in this process interleave load, delete and regenerate on
     * the alias.
     */
    private val lock = Any()

    /** [keyKind]: "android_keystore" (secure hardware) or "keychain_software". */
    class Signed(
        val signature: ByteArray,
        val publicKeySpki: ByteArray,
        val keyKind: String,
    )

    private class Handle(
        val privateKey: PrivateKey,
        val publicKeySpki: ByteArray,
        val keyKind: String,
    )

    fun sign(
        context: Context,
        payload: ByteArray,
    ): Signed =
        synchronized(lock) {
            val first = loadOrCreate(context)
            // The rebuild retries once; a second InvalidKeyException propagates to the caller.
            try {
                signWith(first.privateKey, payload).let { Signed(it, first.publicKeySpki, first.keyKind) }
            } catch (e: InvalidKeyException) {
                // Only an invalid key triggers a rebuild; any other keystore failure propagates.
                deleteKey()
                val fresh = loadOrCreate(context)
                signWith(fresh.privateKey, payload).let { Signed(it, fresh.publicKeySpki, fresh.keyKind) }
            }
        }

    private fun deleteKey() {
        try {
            val ks = keyStore()
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
        } catch (_: Exception) {
            // Best effort.
        }
    }

    private fun loadOrCreate(context: Context): Handle {
        // A key that cannot be loaded counts as no usable key: delete it and generate a new one.
        val existing =
            try {
                // Any exception here, including loadExisting's IllegalStateExceptions, is caught
                // and leads to delete and regenerate.
                loadExisting()
            } catch (_: Exception) {
                deleteKey()
                null
            }
        if (existing != null) {
            return existing
        }
        generate(context)
        // Null here means the alias is still absent after generation; fail rather than loop.
        return loadExisting() ?: throw IllegalStateException("declaration key was generated but cannot be loaded")
    }

    private fun loadExisting(): Handle? {
        val ks = keyStore()
        if (!ks.containsAlias(ALIAS)) {
            return null
        }
        // A typed non-private entry is a hard error (loud failure).
        val entry = ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry ?: throw IllegalStateException("declaration key entry is not a private key")
        val pub = entry.certificate.publicKey
        // Case-sensitive compare: only the exact name "EC" passes.
        if (!pub.algorithm.equals("EC")) {
            throw IllegalStateException("declaration key is ${pub.algorithm}, not EC")
        }
        // pub.encoded is the X.509 SubjectPublicKeyInfo form that DeclarationCrypto.verify decodes
        // with X509EncodedKeySpec.
        return Handle(entry.privateKey, pub.encoded, kindOf(entry.privateKey))
    }

    private fun kindOf(key: PrivateKey): String {
        // KeyInfo is available only through a KeyFactory from the AndroidKeyStore provider.
        val info = KeyFactory.getInstance(key.algorithm, PROVIDER).getKeySpec(key, KeyInfo::class.java)
        val insideSecureHardware =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ use securityLevel: StrongBox, TEE and unknown-secure levels count
                // as secure hardware; anything else does not.
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> true
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> true
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> true
                    else -> false
                }
            } else {
                // securityLevel exists only from API 31, so older devices use this flag.
                info.isInsideSecureHardware
            }
        return if (insideSecureHardware) "android_keystore" else "keychain_software"
    }

    private fun generate(context: Context) {
        // Without the feature flag, StrongBox is never attempted.
        val hasStrongBox = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        if (hasStrongBox) {
            try {
                generate(strongBox = true)
                return
            } catch (e: ProviderException) {
                // StrongBox hardware failure: fall back to a TEE-backed key. Any non-provider
                // error (security, runtime) propagates so it surfaces loudly.
            }
        }
        // Reached when there is no StrongBox or after a StrongBox ProviderException.
        generate(strongBox = false)
    }

    private fun generate(strongBox: Boolean) {
        val builder =
            KeyGenParameterSpec
                .Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
        if (strongBox) {
            // Missing StrongBox raises StrongBoxUnavailableException, a ProviderException, which
            // the caller's fallback catches.
            builder.setIsStrongBoxBacked(true)
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        generator.initialize(builder.build())
        // The pair is stored in the Keystore under ALIAS; the returned object is not needed.
        generator.generateKeyPair()
    }

    /**
     * An AndroidKeyStore instance must be loaded with null before any alias can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun signWith(
        key: PrivateKey,
        payload: ByteArray,
    ): ByteArray {
        // DeclarationCrypto's algorithm, so these signatures pass its verify.
        val sig = Signature.getInstance(DeclarationCrypto.ALGORITHM)
        sig.initSign(key)
        sig.update(payload)
        return sig.sign()
    }
}
