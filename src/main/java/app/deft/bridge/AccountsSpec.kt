package app.deft.bridge

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlin.math.floor

/**
 * Pure spec for Accounts: the web app gives an account a short handle, and Android keeps its own
 * unique name for the account the host made. This file carries everything that needs no Android.
 */
object AccountsSpec {

    /** Accounts one web app may keep. */
    const val MAX_PER_APP = 8

    /** Longest name a web app may give an account. */
    const val NAME_MAX = 64

    /** Longest app name shown in [displayName]; a longer one is cut and ends in an ellipsis. */
    const val APP_NAME_MAX = 40

    /** Shortest periodic-sync interval, in seconds, a web app may ask for (15 minutes). */
    const val MIN_PERIODIC_SECONDS = 15L * 60

    /** Longest periodic-sync interval, in seconds, that is accepted (30 days). */
    const val MAX_PERIODIC_SECONDS = 30L * 86400

    /** A parse result: the value, or a plain reason it was refused. */
    sealed class Parsed<out T> {
        data class Ok<T>(val value: T) : Parsed<T>()
        data class Bad(val message: String) : Parsed<Nothing>()
    }

    const val KEY_NAME = "name"

    const val KEY_ORIGIN = "origin"

    /**
     * The account [name] the web app asked for: a string with a non-empty trimmed form of at most
     * [NAME_MAX] characters that holds no line break, tab, or other control code.
     */
    fun parseName(args: JsonObject): Parsed<String> {
        val primitive = args[KEY_NAME] as? JsonPrimitive
        if (primitive == null || !primitive.isString) return Parsed.Bad("name must be a string")
        // Trimming comes before the check, so NAME_MAX and the empty test apply to the trimmed
        // name, and that trimmed form is what gets stored.
        val name = (primitive.contentOrNull ?: "").trim()
        val bad = checkName(name)
        return if (bad != null) Parsed.Bad(bad) else Parsed.Ok(name)
    }

    /** A plain reason this name cannot be an account's, or null when it can. */
    fun checkName(name: String): String? = when {
        name.isEmpty() -> "name must not be empty"
        name.length > NAME_MAX -> "name must be at most $NAME_MAX characters"
        // isISOControl covers only C0 and C1 codes, so the Unicode line and paragraph separators
        // are refused separately.
        name.any { it.isISOControl() || it == '\u2028' || it == '\u2029' } -> "name must not contain control characters"
        else -> null
    }

    /**
     * The name an account is shown by: the web app's [name], then the app's name.
     *
     * [appName] is trimmed and cleaned of control characters; a blank one shows as "Web app".
     */
    fun displayName(name: String, appName: String): String {
        // Only the app's name is cut; the account's own name is always shown whole.
        val app = appName.trim().replace(Regex("\\p{Cntrl}"), " ").ifEmpty { "Web app" }
        // A 45-character app name keeps its first 39 characters, drops trailing spaces, and gains
        // the ellipsis, so the shown form is at most 40.
        val appShown = if (app.length > APP_NAME_MAX) app.take(APP_NAME_MAX - 1).trimEnd() + "…" else app
        return name + SEPARATOR + appShown
    }

    const val SEPARATOR = " · "

    // ---- ownership over stored rows ----

    /**
     * One account as it is read back from AccountManager: its Android [androidName], and the [origin]
     * and [name] the web app gave it, either of which may be missing.
     */
    data class Stored(val androidName: String, val origin: String?, val name: String?)

    /** The accounts [origin] owns: rows with both an origin and a name, whose origin is [origin]. */
    fun ownedBy(all: List<Stored>, origin: String): List<Stored> =
        all.filter { it.origin != null && it.name != null && it.origin == origin }

    /** One of [origin]'s accounts called [name], or null when it has none: the match is exact. */
    fun find(all: List<Stored>, origin: String, name: String): Stored? =
        ownedBy(all, origin).firstOrNull { it.name == name }

    /** Why an add goes no further, or [AddCheck.Ok] to let it through. */
    sealed class AddCheck {
        data object Ok : AddCheck()
        data object Taken : AddCheck()
        data object Exists : AddCheck()
        data object TooMany : AddCheck()
    }

    /**
     * What may stop [androidName] from being added for [origin] as [name]. [all] is every stored
     * account, so an [androidName] already used by any of them is [AddCheck.Taken].
     */
    fun checkAdd(all: List<Stored>, origin: String, name: String, androidName: String): AddCheck {
        val own = ownedBy(all, origin)
        return when {
            // The order matters: a repeated name reports Exists even when the app is full, and
            // Taken looks across every origin, not just this one.
            own.any { it.name == name } -> AddCheck.Exists
            all.any { it.androidName == androidName } -> AddCheck.Taken
            // At MAX_PER_APP (8) owned accounts, a ninth is refused.
            own.size >= MAX_PER_APP -> AddCheck.TooMany
            else -> AddCheck.Ok
        }
    }

    // ---- periodic sync ----

    /**
     * The interval a `periodicSync` contract sets: whole seconds from 15 minutes to 30 days, or 0 to
     * switch the periodic sync off.
     *
     * A value outside the bounds is refused rather than clamped.
     */
    fun parsePeriodicSeconds(args: JsonObject): Parsed<Long> {
        // Only a JSON number with a finite, whole value is accepted; a string never is.
        val seconds = (args["seconds"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.doubleOrNull
            ?.takeIf { !it.isInfinite() && !it.isNaN() && it == floor(it) }
            ?.toLong()
        // A huge double such as 1e30 saturates to Long.MAX_VALUE in toLong and is then refused by
        // the upper bound, not wrapped.
        return when {
            seconds == null  -> Parsed.Bad("seconds must be a whole number")
            // Zero is matched before the range test because it lies below the minimum yet means
            // off. For example, 900 passes, 899 is refused, and 900.0 is accepted as whole.
            seconds == 0L    -> Parsed.Ok(0L)
            seconds < MIN_PERIODIC_SECONDS || seconds > MAX_PERIODIC_SECONDS ->
                                    Parsed.Bad("seconds must be 0 (off) or from $MIN_PERIODIC_SECONDS to $MAX_PERIODIC_SECONDS")
            else             -> Parsed.Ok(seconds)
        }
    }

    /** The JSON payload naming the account a sync is for. */
    fun syncPayload(name: String): String = buildJsonObject { put("account", name) }.toString()
}
