/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have. It is a JCA provider
 * named "AndroidKeyStore" offering the services EncryptedSharedPreferences and the keystore bridge
 * reach: a KeyStore kept in memory, an AES KeyGenerator and an EC (P-256) KeyPairGenerator that take
 * a KeyGenParameterSpec (alias, key size, user authentication and its validity) and store the new
 * key under that alias, and an AES SecretKeyFactory and EC KeyFactory that answer a stored key's
 * KeyInfo with the authentication its generation asked for. Keys are plain JDK keys used by the
 * JDK's own ciphers and signatures; nothing is hardware-backed and no authentication is enforced.
 * The Robolectric host code calls AndroidKeyStoreStandIn.install() before the app first reads or
 * writes its key.
 */
package app.deft.stubs.keystore

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, Key>()
    private val created = ConcurrentHashMap<String, Date>()
    private val chains = ConcurrentHashMap<String, Array<Certificate>>()
    /** Alias → (user authentication required, its validity in seconds), as generation asked. */
    private val auth = ConcurrentHashMap<String, Pair<Boolean, Int>>()

    /** Registers the provider, replacing one installed earlier (e.g. from another sandbox). */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
            })
            putService(object : Service(this, "KeyPairGenerator", "EC", EcGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = EcGenerator()
            })
            putService(object : Service(this, "SecretKeyFactory", "AES", SecretInfo::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = SecretInfo()
            })
            putService(object : Service(this, "KeyFactory", "EC", PairInfo::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = PairInfo()
            })
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = chains[alias]
        override fun engineGetCertificate(alias: String): Certificate? = chains[alias]?.first()
        override fun engineGetCreationDate(alias: String): Date? = created[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val key = keys[alias]) {
                null -> null
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, chains[alias])
                else -> KeyStore.SecretKeyEntry(key as SecretKey)
            }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
            created[alias] = Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not stored")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not stored")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            created.remove(alias)
            chains.remove(alias)
            auth.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** The alias, size and authentication of a KeyGenParameterSpec, read by name whatever class loader made it. */
    private class Spec(private val params: AlgorithmParameterSpec) {
        private fun get(name: String): Any? = params.javaClass.getMethod(name).invoke(params)
        val alias = get("getKeystoreAlias") as String
        val size = get("getKeySize") as Int
        val curve = get("getAlgorithmParameterSpec") as? ECGenParameterSpec
        val auth = (get("isUserAuthenticationRequired") as Boolean) to (get("getUserAuthenticationValidityDurationSeconds") as Int)
    }

    private fun store(spec: Spec?, key: Key, chain: Array<Certificate>? = null) {
        val alias = spec?.alias ?: return
        keys[alias] = key
        created[alias] = Date()
        chain?.let { chains[alias] = it }
        auth[alias] = spec.auth
    }

    /** A JDK service of [type] for [algorithm] from a provider other than this one. */
    private fun jdk(type: String, algorithm: String): Provider =
        Security.getProviders().first { it.name != NAME && it.getService(type, algorithm) != null }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: Spec? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = Spec(params).also { s -> s.size.takeIf { it > 0 }?.let { size = it } }
        }

        override fun engineGenerateKey(): SecretKey {
            val gen = KeyGenerator.getInstance("AES", jdk("KeyGenerator", "AES"))
            gen.init(size)
            return gen.generateKey().also { store(spec, it) }
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: Spec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = Spec(params) }

        override fun generateKeyPair(): KeyPair {
            val gen = KeyPairGenerator.getInstance("EC", jdk("KeyPairGenerator", "EC"))
            gen.initialize(spec?.curve ?: ECGenParameterSpec("secp256r1"))
            return gen.generateKeyPair().also { store(spec, it.private, arrayOf(PublicOnly(it.public))) }
        }
    }

    /** The one-entry chain a key pair is stored with: it carries the public key and nothing else. */
    private class PublicOnly(private val key: PublicKey) : Certificate("StandIn") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString(): String = "stand-in certificate"
        override fun getPublicKey(): PublicKey = key
    }

    /** The KeyInfo of a stored [key]: its alias and the authentication its generation asked for. */
    private fun <T : KeySpec> info(key: Key, keySpec: Class<T>): T {
        val alias = keys.entries.first { it.value == key }.key
        val (required, validity) = auth[alias] ?: (false to 0)
        val type = if (required) KeyProperties.AUTH_BIOMETRIC_STRONG else 0
        val info = KeyInfo(
            alias, false, KeyProperties.ORIGIN_GENERATED, 0, null, null, null, 0, emptyArray(), emptyArray(),
            emptyArray(), emptyArray(), required, validity, type, false, false, false, false, false, false,
            KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT,
        )
        return keySpec.cast(info)
    }

    private class SecretInfo : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec = info(key, keySpec.asSubclass(KeySpec::class.java))
        override fun engineGenerateSecret(keySpec: KeySpec): SecretKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey): SecretKey = key
    }

    private class PairInfo : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T = info(key, keySpec)
        override fun engineGeneratePublic(keySpec: KeySpec): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key): Key = key
    }
}
