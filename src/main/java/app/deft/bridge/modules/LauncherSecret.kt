package app.deft.bridge.modules

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.SecureRandom

/**
 * A per-installation secret: 32 random bytes, generated once and kept in
 * [EncryptedSharedPreferences], then cached in memory.
 */
internal object LauncherSecret {
    private const val PREFS = "launcher_secret"
    private const val KEY = "secret"
    private const val SIZE = 32

    @Volatile private var cached: ByteArray? = null
    private val lock = Any()

    /** Returns a copy, so callers may change it without touching [cached]. */
    fun get(context: Context): ByteArray {
        // Fast path without the lock. Callers get a copy, so they can never change the cached
        // bytes.
        cached?.let { return it.copyOf() }
        synchronized(lock) {
            // Check again under the lock, so two threads that both missed the fast path do not
            // each mint a different secret.
            cached?.let { return it.copyOf() }
            val prefs = prefs(context)
            val stored = prefs.getString(KEY, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            // A missing value or one that does not decode to exactly 32 bytes is replaced by a
            // fresh secret.
            val secret =
                if (stored != null && stored.size == SIZE) {
                    stored
                } else {
                    ByteArray(SIZE).also {
                        SecureRandom().nextBytes(it)
                        // .commit(), not .apply(): commit() blocks until the secret is written, so
                        // a later run cannot read null back and mint a different secret.
                        prefs
                            .edit()
                            .putString(
                                KEY,
                                Base64.encodeToString(it, Base64.NO_WRAP),
                            ).commit()
                    }
                }
            // Set only once the secret is settled. After that, every call takes the fast path.
            cached = secret
            return secret.copyOf()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            PREFS,
            MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
}
