package app.deft.widgets

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Persisted cards, kept per miniapp, stored as JSON in [file].
 */
class WidgetStore(private val file: File) {
    /**
     * Stored entries with extra fields still load.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Everything needed to render a card. */
    @Serializable
    data class Card(
        val webAppId: String,
        val id: String,
        val appName: String,
        val title: String,
        val text: String = "",
        val value: String? = null,
        val url: String? = null,
        val updatedAt: Long = 0,
    )

    /** Updated whenever the card set changes. */
    private val _cards = MutableStateFlow(load())
    val cards: StateFlow<List<Card>> = _cards

    private fun load(): List<Card> = try {
        json.decodeFromString(ListSerializer(Card.serializer()), file.readText())
    } catch (e: Throwable) {
        // A missing file on first run or unreadable JSON starts the store empty.
        emptyList()
    }

    /** Newest first; written to a temp file, then renamed over the store. */
    @Synchronized
    private fun save(next: List<Card>) {
        val sorted = next.sortedByDescending { it.updatedAt }
        file.parentFile?.mkdirs()
        // The temp file sits beside the store, so the rename replaces the whole file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(ListSerializer(Card.serializer()), sorted))
        tmp.renameTo(file)
        // Observers see the new list only after it has been written.
        _cards.value = sorted
    }

    /** Store a card (same id = update). Returns whether the cap allowed it. */
    @Synchronized
    fun upsert(card: Card): Boolean {
        val current = _cards.value
        val others = current.filterNot { it.webAppId == card.webAppId && it.id == card.id }
        // The card being replaced is left out of the count, so updating an existing id still
        // succeeds at the cap. With 3 cards stored, re-upserting one counts 2 and is allowed,
        // while a new id counts 3 and is refused.
        if (others.count { it.webAppId == card.webAppId } >= MAX_PER_APP) return false
        save(others + card)
        return true
    }

    /** Remove one card (or all of an app's cards when [id] is null). */
    @Synchronized
    fun remove(webAppId: String, id: String? = null) {
        save(_cards.value.filterNot { it.webAppId == webAppId && (id == null || it.id == id) })
    }

    fun forApp(webAppId: String): List<Card> = _cards.value.filter { it.webAppId == webAppId }

    companion object {
        /** Only up to this many cards per miniapp. */
        const val MAX_PER_APP = 3

        /** Allowed id grammar. */
        val ID = Regex("^[a-z0-9_-]{1,32}$")

        @Volatile private var instance: WidgetStore? = null
        fun get(context: Context): WidgetStore = instance ?: synchronized(this) {
            // Holding the application context keeps the singleton from retaining an activity.
            instance ?: WidgetStore(File(context.applicationContext.filesDir, "deft/widgets.json"))
                .also { instance = it }
        }
    }
}
