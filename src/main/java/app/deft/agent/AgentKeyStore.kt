package app.deft.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.deft.BuildConfig
import java.io.File

/**
 * Holds the OpenRouter key, encrypted at rest with the Android Keystore. In **debug** builds a
 * key can be provisioned through the [IMPORT_FILE] in the app's files directory; it is imported
 * by [importProvisioned] and then removed.
 */
object AgentKeyStore {
  private const val PREFS = "agent_secrets"
  private const val KEY = "openrouter_api_key"

  /** Debug-only sideload file; the importer deletes it after use. */
  const val IMPORT_FILE = "agent-key.import"

  @Volatile private var cached: SharedPreferences? = null
  private val lock = Any()

  /** Returns the stored key, or null if none is set. */
  fun get(context: Context): String? = prefs(context).getString(KEY, null)?.ifBlank { null }

  /** True when a key is stored. */
  fun hasKey(context: Context): Boolean = get(context) != null

  /** What [set] did with a key. */
  sealed interface SetOutcome {
    data object Stored : SetOutcome
    data object FailedToPersist : SetOutcome
    data object InvalidKey : SetOutcome
  }

  /**
   * Saves [key] (trimmed). A key must be non-empty, at most 512 characters and contain no
   * whitespace; otherwise nothing is stored.
   */
  fun set(context: Context, key: String): SetOutcome {
    val trimmed = key.trim()
    if (trimmed.isEmpty() || trimmed.length > 512 || trimmed.any(Char::isWhitespace)) return SetOutcome.InvalidKey
    val saved = runCatching { prefs(context).edit().putString(KEY, trimmed).commit() }.getOrDefault(false)
    return if (saved) SetOutcome.Stored else SetOutcome.FailedToPersist
  }

  /** Clears the stored key. */
  fun clear(context: Context) {
    prefs(context).edit().remove(KEY).apply()
  }

  /**
   * Imports a sideloaded key (debug builds only). Reads `<files>/agent-key.import`, stores its
   * trimmed contents as the OpenRouter key, and deletes the file. A no-op in release builds and
   * when the file is absent. The key must be non-empty, at most 512 characters and contain no
   * whitespace — if it isn't, the file is deleted and nothing is stored.
   */
  fun importProvisioned(context: Context) {
    // Checked first so release builds never read or delete the file.
    if (!BuildConfig.DEBUG) return
    val file = File(context.filesDir, IMPORT_FILE)
    if (!file.isFile) return
    try {
      val key = file.readText().trim()
      if (key.isNotEmpty() && key.length <= 512 && key.none(Char::isWhitespace)) set(context, key)
    } finally {
      file.delete()
    }
  }

  private fun prefs(context: Context): SharedPreferences {
    // Lock-free fast path; @Volatile makes the published instance visible to other threads.
    cached?.let { return it }
    synchronized(lock) {
      // Checked again under the lock so concurrent first calls create only one instance.
      cached?.let { return it }
      // The application context keeps the cached instance from holding an Activity.
      val created =
        EncryptedSharedPreferences.create(
          PREFS,
          MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
          context.applicationContext,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
      cached = created
      return created
    }
  }
}
