package app.deft.bridge

import android.content.Intent
import android.provider.AlarmClock
import android.provider.MediaStore

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Validates the webapp's description of an intent: an allow-listed action, a MIME type,
 * a data URI in an allowed scheme, and plain-string extras.
 *
 * Failures throw [IllegalArgumentException].
 */
object IntentSpec {
    data class Spec(
        val androidAction: String,
        val shortAction: String,
        val type: String?,
        val data: String?,
        val extras: Map<String, String>,
    )

    /**
     * The actions a webapp may start, keyed by the short name it writes.
     */
    val ACTIONS: Map<String, String> =
        mapOf(
            "SEND" to Intent.ACTION_SEND,
            "SEND_MULTIPLE" to Intent.ACTION_SEND_MULTIPLE,
            "VIEW" to Intent.ACTION_VIEW,
            "EDIT" to Intent.ACTION_EDIT,
            "INSERT" to Intent.ACTION_INSERT,
            "PICK" to Intent.ACTION_PICK,
            "GET_CONTENT" to Intent.ACTION_GET_CONTENT,
            "IMAGE_CAPTURE" to MediaStore.ACTION_IMAGE_CAPTURE,
            "VIDEO_CAPTURE" to MediaStore.ACTION_VIDEO_CAPTURE,
            "SET_ALARM" to AlarmClock.ACTION_SET_ALARM,
            "SET_TIMER" to AlarmClock.ACTION_SET_TIMER,
            "SHOW_ALARMS" to AlarmClock.ACTION_SHOW_ALARMS,
            "DIAL" to Intent.ACTION_DIAL,
            "SENDTO" to Intent.ACTION_SENDTO,
            "WEB_SEARCH" to Intent.ACTION_WEB_SEARCH,
            "INSERT_OR_EDIT" to Intent.ACTION_INSERT_OR_EDIT,
        )

    // Longest accepted extra value.
    internal const val MAX_EXTRA_VALUE = 4096

    // Most extras accepted in one intent.
    internal const val MAX_EXTRAS = 16

    // Attachments are never passed on.
    @Suppress("KotlinConstantConditions")
    private const val STREAM = Intent.EXTRA_STREAM
    private val TEXT_EXTRAS = setOf(Intent.EXTRA_TEXT, Intent.EXTRA_SUBJECT)

    // Schemes allowed for the intent's data URI.
    val DATA_SCHEMES = setOf("http", "https", "mailto", "tel", "sms", "geo")

    // `android.intent.extra.*` and `android.provider.*` keys.
    private val EXTRA_KEY = Regex("""^android\.(intent\.extra|provider)\.[A-Za-z0-9_.]{1,100}$""")
    private val MIME = Regex("""^[a-z0-9.+-]+/[a-z0-9.+*-]+$""")

    // A scheme: one letter and then `[A-Za-z0-9+.-]` before the `:`.
    private val SCHEME = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")

    // A value that starts with a `content:` or `file:` URI.
    private val LAUNCHER_URI = Regex("""^\s*(content|file):""", RegexOption.IGNORE_CASE)

    /** Parses [args] into a [Spec], or fails. */
    fun parse(args: JsonObject): Result<Spec> = runCatching { read(args) }

    private fun read(args: JsonObject): Spec {
        // Checks run in order and the first failure ends the parse, so an unknown action is
        // reported before any bad type, data or extras.
        val short = string(args, "action") ?: refuse("action required")
        val action = ACTIONS[short] ?: refuse("action not allowed")

        val type =
            string(args, "type")?.also {
                // The length cap is checked before the regex runs.
                if (it.length > 255 || !MIME.matches(it)) refuse("type is not a MIME type")
            }

        val data = string(args, "data")?.also { checkData(it) }

        // SEND_MULTIPLE carries text extras only.
        if (short == "SEND_MULTIPLE" && data != null) refuse("SEND_MULTIPLE takes text only")

        // LinkedHashMap keeps the extras in the JSON object's order.
        val extras = LinkedHashMap<String, String>()
        val raw = args["extras"]
        if (raw != null) {
            if (raw !is JsonObject) refuse("extras must be an object")
            // Counted before any key is read, so an oversized object is refused as a whole.
            if (raw.size > MAX_EXTRAS) refuse("too many extras")
            for ((key, value) in raw) {
                // Intent.EXTRA_STREAM matches EXTRA_KEY, so it has to be excluded by name.
                if (!EXTRA_KEY.matches(key) || key == STREAM) refuse("extra $key is not allowed")
                // SEND_MULTIPLE accepts only EXTRA_TEXT and EXTRA_SUBJECT.
                if (short == "SEND_MULTIPLE" && key !in TEXT_EXTRAS) refuse("SEND_MULTIPLE takes text only")
                val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: refuse("extra $key must be a string")
                if (text.length > MAX_EXTRA_VALUE) refuse("extra $key is too long")
                // Files may not be passed through extras.
                if (LAUNCHER_URI.containsMatchIn(text)) refuse("extra $key names a file, which cannot be sent")
                extras[key] = text
            }
        }

        return Spec(action, short, type, data, extras)
    }

    private fun checkData(data: String) {
        // Lowercased, so "Tel:123" is checked as "tel".
        val scheme =
            SCHEME.find(data)?.groupValues?.get(1)?.lowercase()
                ?: refuse("data must be a URI with a scheme")
        // These would also fail the allow-list below. Checking them first gives the clearer
        // message.
        if (scheme == "content" || scheme == "file") refuse("files cannot be sent to other apps")
        if (scheme !in DATA_SCHEMES) refuse("data scheme $scheme is not allowed")
    }

    private fun string(
        args: JsonObject,
        key: String,
    ): String? {
        val value = args[key] ?: return null
        // A present key must hold a string. Numbers, booleans and JSON null are refused rather
        // than read as absent.
        return (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: refuse("$key must be a string")
    }

    /**
     * Typed Nothing so it can end an elvis chain or a condition.
     */
    private fun refuse(message: String): Nothing = throw IllegalArgumentException(message)
}
