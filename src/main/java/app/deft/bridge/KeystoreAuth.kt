package app.deft.bridge

import androidx.biometric.BiometricPrompt
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * The auth gate for `capabilities.control.keystore`: pending authorization requests,
 * each resolved by the user's answer on this device.
 */
object KeystoreAuth {

    /**
     * Registers a pending request; the returned deferred resolves with true only if the
     * user approved.
     */
    fun register(id: String, crypto: BiometricPrompt.CryptoObject?): CompletableDeferred<Boolean> =
        CompletableDeferred<Boolean>().also { pending[id] = Pending(crypto, it) }

    /** The operation registered for [id], if any. */
    fun cryptoFor(id: String): BiometricPrompt.CryptoObject? = pending[id]?.crypto

    /**
     * Removing before completing resolves each request at most once. A repeated or unknown id does
     * nothing, and cryptoFor returns null afterward.
     */
    fun complete(id: String, allowed: Boolean) {
        pending.remove(id)?.result?.complete(allowed)
    }

    /**
     * Keeps the operation and its answer under one id, so both leave the map together.
     */
    private class Pending(
        val crypto: BiometricPrompt.CryptoObject?,
        val result: CompletableDeferred<Boolean>
    )

    /** Held in a registry, not on an activity instance, so a resolution survives the prompt's UI. */
    private val pending = ConcurrentHashMap<String, Pending>()

}
