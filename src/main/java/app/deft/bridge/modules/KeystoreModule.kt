/*
 * Exposes the keystore.* bridge calls, which generate, use, list and delete Android Keystore keys
 * for one installed app. invoke requires the app to be on screen and installed, then runs dispatch
 * on Dispatchers.IO and turns Keystore exceptions into errors. Each entry name comes from
 * KeystoreAliases.keystoreAlias(owner, alias), where owner is the app's originId if it has one and
 * its id otherwise, so copies that share an origin share keys. Sign, encrypt and decrypt read the
 * key's lock from its KeyInfo and go through useKey, which may open KeystoreAuthActivity and wait
 * on a KeystoreAuth registration for the answer. forgetOwner removes all entries of one owner.
 */
package app.deft.bridge.modules

import android.content.Context
import android.content.Intent
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt.CryptoObject

import app.deft.DeftApp
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.KeystoreAliases
import app.deft.bridge.KeystoreAuth
import app.deft.bridge.jsonArg
import app.deft.data.InstalledWebApp
import app.deft.ui.keystore.KeystoreAuthActivity

import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

private const val AES_GCM = "AES/GCM/NoPadding"
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
/**
 * Two minutes: the longest askBiometric waits for an answer before counting it as a refusal.
 */
private const val AUTH_TIMEOUT_MS = 120_000L
/**
 * Tag length given to GCMParameterSpec when decrypting; encryption uses the cipher as it was
 * initialised.
 */
private const val GCM_TAG_BITS = 128
private const val SIGN_ALGORITHM = "SHA256withECDSA"

/**
 * `keystore.*`: keys in the Android Keystore for one app.
 *
 * Keys are scoped to the app that asked for them; a session copy of an app
 * uses the keys of the origin it came from (its originId).
 *
 * A key can require a fingerprint or face before every use, or once for a
 * number of seconds, or nothing extra. Deleting a key never asks.
 */
class KeystoreModule(
    private val context: Context,
) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err("unsupported", "The app is not on screen (open it, or show it in the agent's Preview)")
        }

        val app = DeftApp.instance.repository.getApp(request.webAppId)
            ?: return BridgeOutcome.Err("unsupported", "The app is not installed")

        // The catch order matters. KeyPermanentlyInvalidatedException and AEADBadTagException are
        // both GeneralSecurityException subclasses, so they must come first to get their own
        // messages. ProviderException is unchecked and needs its own catch.
        return try {
            withContext(Dispatchers.IO) { dispatch(request, app) }
        } catch (_: KeyPermanentlyInvalidatedException) {
            BridgeOutcome.Err(
                "unsupported",
                "This key was removed when your fingerprints or face changed. Delete it and make a new one.",
            )
        } catch (_: AEADBadTagException) {
            BridgeOutcome.Err("invalid_args", "The data does not match this key")
        } catch (_: GeneralSecurityException) {
            BridgeOutcome.Err("unsupported", "The key could not be used on this phone")
        } catch (_: ProviderException) {
            BridgeOutcome.Err("unsupported", "The key could not be used on this phone")
        }
    }

    private suspend fun dispatch(request: BridgeRequest, app: InstalledWebApp): BridgeOutcome {
        // The owner is the origin for session copies and the app itself otherwise; it prefixes
        // every entry name this app can reach.
        val owner = app.originId ?: app.id
        val args = request.args
        return when (request.method) {
            "keystore.generate" -> generate(args, owner, app)
            "keystore.sign" -> sign(args, owner, app)
            "keystore.encrypt" -> encrypt(args, owner, app)
            "keystore.decrypt" -> decrypt(args, owner, app)
            "keystore.list" -> list(owner)
            "keystore.delete" -> delete(args, owner)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * Make a new key; for EC_P256 the public key is returned.
     */
    private fun generate(args: JsonObject, owner: String, app: InstalledWebApp): BridgeOutcome {
        val alias = KeystoreAliases.localAlias(jsonArg(args, "alias"))
            ?: return badAlias()

        val alg = jsonArg(args, "alg")
        if (alg !in KeystoreAliases.ALGORITHMS) {
            return invalid("alg must be EC_P256 or AES_256")
        }

        // requireBiometric is on only when jsonArg gives exactly the string true; any other value
        // leaves the key unlocked.
        val biometric = jsonArg(args, "requireBiometric") == "true"
        val validity = KeystoreAliases.validity(jsonArg(args, "validitySeconds"))
            ?: return invalid("validitySeconds must be 0 to 3600")
        // A validity period needs biometric. For example, validitySeconds 30 without
        // requireBiometric is rejected, while 0 without it makes a key with no extra lock.
        if (validity > 0 && !biometric) {
            return invalid("validitySeconds needs requireBiometric")
        }

        val name = KeystoreAliases.keystoreAlias(owner, alias)
        // An existing entry is never overwritten; a second generate with the same alias fails with
        // in_use.
        if (keyStore().containsAlias(name)) {
            return BridgeOutcome.Err("in_use", "A key named $alias already exists")
        }

        // Ask before making rather than making one we could never authorise.
        if (biometric &&
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            != BiometricManager.BIOMETRIC_SUCCESS
        ) {
            return BridgeOutcome.Err("unsupported", "Add a fingerprint or face to this phone first")
        }

        // EC_P256 yields a signing pair whose public half is returned; AES_256 yields a secret key
        // and no public value.
        val publicKey = if (alg == "EC_P256") {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
            generator.initialize(spec.lockable(biometric, validity).build())
            // The encoded public key, which for EC is the X.509 SubjectPublicKeyInfo form, is
            // returned as Base64 without line breaks.
            Base64.encodeToString(generator.generateKeyPair().public.encoded, Base64.NO_WRAP)
        } else {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
            generator.init(spec.lockable(biometric, validity).build())
            generator.generateKey()
            // A secret key has no public half, so only the alias goes back.
            null
        }

        return BridgeOutcome.Ok(
            buildJsonObject {
                put("alias", JsonPrimitive(alias))
                if (publicKey != null) put("publicKeySpki", JsonPrimitive(publicKey))
            },
        )
    }

    private suspend fun sign(args: JsonObject, owner: String, app: InstalledWebApp): BridgeOutcome {
        val alias = KeystoreAliases.localAlias(jsonArg(args, "alias")) ?: return badAlias()
        val name = KeystoreAliases.keystoreAlias(owner, alias)
        val data = bytesArg(args, "base64") ?: return invalid("base64 is not valid")

        // The entry is read with no protection parameter; anything that is not a private-key
        // entry, such as an AES key under this alias, counts as no key.
        val entry = keyStore().getEntry(name, null) as? KeyStore.PrivateKeyEntry
            ?: return noKey(alias)
        val key = entry.privateKey ?: return noKey(alias)

        val keyLock = keyLock(key)
        // make builds a Signature already initialised with the key, and run feeds it the data and
        // signs. A null result from useKey means the check was not passed.
        val signature = useKey(app, keyLock, {
            CryptoObject(Signature.getInstance(SIGN_ALGORITHM).also { it.initSign(key) })
        }) { crypto ->
            checkNotNull(crypto.signature).apply { update(data) }.sign()
        } ?: return notPassed()

        return BridgeOutcome.Ok(buildJsonObject { put("signature", JsonPrimitive(encode(signature))) })
    }

    private suspend fun encrypt(args: JsonObject, owner: String, app: InstalledWebApp): BridgeOutcome {
        val alias = KeystoreAliases.localAlias(jsonArg(args, "alias")) ?: return badAlias()
        val name = KeystoreAliases.keystoreAlias(owner, alias)
        val plaintext = bytesArg(args, "base64") ?: return invalid("base64 is not valid")

        // A key under this alias that is not a SecretKey, such as an EC key, fails the cast and is
        // reported as missing.
        val key = keyStore().getKey(name, null) as? SecretKey ?: return noKey(alias)
        val keyLock = keyLock(key)

        val sealed = useKey(app, keyLock, {
            // No IV is supplied, so the cipher makes one during init; it is read back and returned
            // next to the ciphertext, and decrypt needs both.
            CryptoObject(Cipher.getInstance(AES_GCM).also { it.init(Cipher.ENCRYPT_MODE, key) })
        }) { crypto ->
            val cipher = checkNotNull(crypto.cipher)
            cipher.iv to cipher.doFinal(plaintext)
        } ?: return notPassed()

        return BridgeOutcome.Ok(
            buildJsonObject {
                put("iv", JsonPrimitive(encode(sealed.first)))
                put("ciphertext", JsonPrimitive(encode(sealed.second)))
            },
        )
    }

    private suspend fun decrypt(args: JsonObject, owner: String, app: InstalledWebApp): BridgeOutcome {
        val alias = KeystoreAliases.localAlias(jsonArg(args, "alias")) ?: return badAlias()
        val name = KeystoreAliases.keystoreAlias(owner, alias)
        val iv = bytesArg(args, "iv") ?: return invalid("iv is not valid")
        val ciphertext = bytesArg(args, "ciphertext") ?: return invalid("ciphertext is not valid")

        val key = keyStore().getKey(name, null) as? SecretKey ?: return noKey(alias)
        val keyLock = keyLock(key)

        val plaintext = useKey(app, keyLock, {
            // A wrong iv, ciphertext or key fails the GCM tag check with AEADBadTagException,
            // which invoke maps to invalid_args.
            CryptoObject(
                Cipher.getInstance(AES_GCM)
                    .also { it.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv)) },
            )
        }) { crypto -> checkNotNull(crypto.cipher).doFinal(ciphertext) } ?: return notPassed()

        return BridgeOutcome.Ok(buildJsonObject { put("base64", JsonPrimitive(encode(plaintext))) })
    }

    /** An app can see which keys it has, never the keys of another app; the
     *  alias it chose is what it is shown. */
    private fun list(owner: String): BridgeOutcome {
        // localName returns null for entries that do not belong to owner, so those are dropped,
        // and the remaining aliases are sorted.
        val aliases = keyStore().aliases().toList()
            .mapNotNull { KeystoreAliases.localName(owner, it) }
            .sorted()
        return BridgeOutcome.Ok(buildJsonArray { aliases.forEach { add(JsonPrimitive(it)) } })
    }

    private fun delete(args: JsonObject, owner: String): BridgeOutcome {
        val alias = KeystoreAliases.localAlias(jsonArg(args, "alias")) ?: return badAlias()
        val name = KeystoreAliases.keystoreAlias(owner, alias)
        val keystore = keyStore()
        if (!keystore.containsAlias(name)) return noKey(alias)
        // Deleting runs no biometric prompt, even for a locked key.
        keystore.deleteEntry(name)
        return BridgeOutcome.Ok()
    }

    // ---- user-presence ----------------------------------------------------

    /**
     * Run [run] against a cipher or signature the key has authorised, asking
     * the person on the phone first if the key requires it. A timed key is
     * tried first and the prompt is shown only if the Keystore refuses, so a
     * validity period still open costs no question at all.
     */
    private suspend fun <T> useKey(
        app: InstalledWebApp,
        keyLock: KeystoreAliases.Lock,
        make: () -> CryptoObject,
        run: (CryptoObject) -> T,
    ): T? {
        // An unlocked key is built and used straight away.
        if (keyLock == KeystoreAliases.Lock.NONE) return run(make())

        // A per-use key needs a prompt bound to this exact CryptoObject, so the same object that
        // was shown to the prompt is the one run.
        if (keyLock == KeystoreAliases.Lock.PER_USE) {
            val crypto = make()
            return if (askBiometric(app, crypto)) run(crypto) else null
        }

        // A timed key is used directly first; only UserNotAuthenticatedException leads to a
        // prompt.
        return try {
            run(make())
        } catch (_: UserNotAuthenticatedException) {
            // If init itself is refused, the prompt is shown with a null CryptoObject and a fresh
            // object is made after approval; otherwise the object made here is run.
            val crypto = try {
                make()
            } catch (_: UserNotAuthenticatedException) {
                null
            }
            return if (askBiometric(app, crypto)) run(crypto ?: make()) else null
        }
    }

    /**
     * Show the fingerprint or face prompt for [crypto] and wait up to two
     * minutes for the answer; no answer counts as a refusal.
     */
    private suspend fun askBiometric(app: InstalledWebApp, crypto: CryptoObject?): Boolean {
        // The random id pairs the activity's answer with this wait, so several prompts do not get
        // mixed up.
        val requestId = UUID.randomUUID().toString()
        // The request is registered before the activity starts, and approved is awaited below.
        val approved = KeystoreAuth.register(requestId, crypto)

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
        context.startActivity(
            Intent(context, KeystoreAuthActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("requestId", requestId)
                .putExtra("appName", app.name),
        )

        // The wait is AUTH_TIMEOUT_MS, two minutes. On timeout the request is completed as refused
        // before returning false.
        return withTimeoutOrNull(AUTH_TIMEOUT_MS) { approved.await() }
            ?: run {
                KeystoreAuth.complete(requestId, false)
                false
            }
    }

    // ---- the Keystore -----------------------------------------------------

    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * How a key is locked, read from the key itself, since the Keystore is
     * what enforces it.
     */
    private fun keyLock(key: Key): KeystoreAliases.Lock {
        // A SecretKey's KeyInfo is read through SecretKeyFactory, and a private key's through
        // KeyFactory, both from the Keystore provider.
        val info = if (key is SecretKey) {
            SecretKeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        } else {
            KeyFactory.getInstance(key.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(key, KeyInfo::class.java) as KeyInfo
        }
        // Only whether user authentication is required and how many seconds it lasts decide the
        // lock.
        return KeystoreAliases.lock(info.isUserAuthenticationRequired, info.userAuthenticationValidityDurationSeconds)
    }

    private fun KeyGenParameterSpec.Builder.lockable(
        biometric: Boolean,
        validity: Int,
    ): KeyGenParameterSpec.Builder {
        // Without biometric the builder is left unchanged, so the key needs no user
        // authentication.
        if (biometric) {
            setUserAuthenticationRequired(true)
            // Strong biometrics only; a timeout of 0 asks for every use.
            setUserAuthenticationParameters(validity, KeyProperties.AUTH_BIOMETRIC_STRONG)
        }
        return this
    }

    // ---- small things -----------------------------------------------------

    private fun bytesArg(args: JsonObject, key: String): ByteArray? =
        jsonArg(args, key)?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }

    /**
     * NO_WRAP keeps each value on one line with no newlines.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun badAlias() = invalid("alias must be 1 to 64 letters, digits, _ or -")
    private fun invalid(message: String) = BridgeOutcome.Err("invalid_args", message)
    private fun noKey(alias: String) = BridgeOutcome.Err("invalid_args", "No key named $alias")
    private fun notPassed() =
        BridgeOutcome.Err("cancelled", "The fingerprint or face check was not passed")

    companion object {
        /**
         * Deletes every Keystore key made for [owner].
         */
        fun forgetOwner(owner: String) {
            // Each delete is wrapped in runCatching, so one entry that fails to delete does not
            // stop the rest.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            KeystoreAliases.ownedBy(owner, keyStore.aliases().toList())
                .forEach { runCatching { keyStore.deleteEntry(it) } }
        }
    }
}
