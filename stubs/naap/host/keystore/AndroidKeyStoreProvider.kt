/*
 * Stand-in for the device keystore: a JCA provider named `AndroidKeyStore`, which Robolectric does
 * not have. Only what DeclarationKey calls: private-key entries by alias, EC P-256 key pairs made
 * from a KeyGenParameterSpec, and KeyInfo through a KeyFactory. Keys are ordinary software EC keys
 * kept in this process's memory and reported as such (SECURITY_LEVEL_SOFTWARE, not inside secure
 * hardware); StrongBox is refused as on a device without it. Hosts and tests call [install] once.
 */
package naap.host.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateEncodingException
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * The provider routes keystore, EC key-pair generator and EC key-factory lookups to the nested
 * Store, Generator and Factory, which all share one alias map; unlike the device keystore, whose
 * keys outlast the app process, that map starts empty in each process.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "stand-in device keystore: software keys in memory") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val P256 = setOf("secp256r1", "prime256v1", "p-256")

        /** The device's keys by alias, shared by every KeyStore instance. */
        private val entries: MutableMap<String, Entry> = ConcurrentHashMap()

        /** Makes `AndroidKeyStore` available to JCA lookups, replacing any earlier install. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    private class Entry(val pair: KeyPair, val spec: KeyGenParameterSpec) {
        val certificate = KeyCertificate(pair.public)
        val created = Date()
    }

    /** Carries the entry's public key, the part of a chain DeclarationKey reads; nothing signs it. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key

        /**
         * The device keystore gives each entry a self-signed X.509 certificate that encodes
         * normally, but this certificate has no encoding and fails every verify call.
         */
        override fun getEncoded(): ByteArray = throw CertificateEncodingException("stand-in keystore certificates have no encoding")

        override fun verify(key: PublicKey) = throw SignatureException("stand-in keystore certificates are unsigned")

        override fun verify(key: PublicKey, sigProvider: String?) = verify(key)

        override fun toString() = "stand-in keystore certificate for $key"
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineContainsAlias(alias: String) = alias in entries

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.pair.private, arrayOf<Certificate>(it.certificate)) }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private

        override fun engineGetCertificateChain(alias: String) = entries[alias]?.let { arrayOf<Certificate>(it.certificate) }

        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)

        override fun engineSize() = entries.size

        override fun engineIsKeyEntry(alias: String) = alias in entries

        override fun engineIsCertificateEntry(alias: String) = false

        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.certificate == cert }?.key

        /**
         * The device keystore accepts imported keys through setKeyEntry and setEntry, but here any
         * key or certificate that Generator did not make is refused.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("the stand-in keystore only holds keys it generated")

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("the stand-in keystore only holds keys it generated")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("the stand-in keystore only holds keys it generated")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the stand-in keystore lives in memory")
    }

    /** EC P-256 only, from a KeyGenParameterSpec; the pair is stored under the spec's alias. */
    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name
            // Only the P-256 curve passes; the device keystore also generates RSA keys and other
            // EC curves such as P-384 and P-521.
            if (curve?.lowercase() !in P256) throw InvalidAlgorithmParameterException("only EC P-256, not $curve")
            spec = s
        }

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("this device has no StrongBox")
            // This provider is added last, so the platform's software EC generator answers here.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            entries[s.keystoreAlias] = Entry(pair, s)
            return pair
        }
    }

    /** KeyInfo of a stored private key, as its spec asked for it, held in software. */
    class Factory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            if (keySpec != KeyInfo::class.java) throw InvalidKeySpecException("only KeyInfo, not ${keySpec.name}")
            val (alias, entry) = entries.entries.firstOrNull { it.value.pair.private == key }
                ?: throw InvalidKeySpecException("key is not in the keystore")
            val s = entry.spec
            return keySpec.cast(
                KeyInfo(
                    alias, false, KeyProperties.ORIGIN_GENERATED, 256,
                    s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
                    s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else emptyArray(), s.blockModes,
                    s.isUserAuthenticationRequired, s.userAuthenticationValidityDurationSeconds, s.userAuthenticationType, false,
                    s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
                    s.isInvalidatedByBiometricEnrollment, s.isUserConfirmationRequired,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, s.maxUsageCount,
                ),
            )
        }

        override fun engineGeneratePublic(keySpec: KeySpec) = throw InvalidKeySpecException("keys are only generated here")

        override fun engineGeneratePrivate(keySpec: KeySpec) = throw InvalidKeySpecException("keys are only generated here")

        override fun engineTranslateKey(key: Key) = throw UnsupportedOperationException("keys are only generated here")
    }
}
