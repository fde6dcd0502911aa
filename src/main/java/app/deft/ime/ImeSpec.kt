package app.deft.ime

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlin.math.floor

/**
 * Pure, platform-free helpers for the IME-as-keyboard page: input-type
 * classification, the `ime.start` payload, JS-arg validation, height clamping,
 * and the keymap. Kept free of `android.*` and Compose.
 *
 * Int constants are hardcoded (not referenced off
 * `android.text.InputType` / `EditorInfo`).
 *
 * Invariants this encodes:
 *  - [ImeSpec.textArg] bounds the only text an IME command may carry;
 *    everything else is a bounded primitive.
 *  - `ime.*` methods are honored only when the keyboard page originated them.
 *  - [ImeSpec.shouldLogTyping] is coarse: it rate-limits, never looks at content.
 */
object ImeSpec {
    // ─── bounds ────────────────────────────────────────────────────────────
    const val DELETE_MAX = 1000
    const val TEXT_MAX = 1000
    const val DEFAULT_HEIGHT_DP = 260
    const val HEIGHT_MIN_DP = 100
    const val HEIGHT_MAX_DP = 600
    const val HEIGHT_MAX_SCREEN_SHARE = 0.70
    const val START_EVENT = "ime.start"
    const val FINISH_EVENT = "ime.finish"
    const val FINISH_PAYLOAD = "{}" // no secrets carried on finish

    // ─── input-type classification (same constants EditorInfo carries) ─────
    private const val TYPE_MASK_CLASS = 0x0000000f
    private const val TYPE_MASK_VARIATION = 0x00000ff0

    private const val TYPE_CLASS_TEXT = 0x00000001
    private const val TYPE_CLASS_NUMBER = 0x00000002
    private const val TYPE_CLASS_PHONE = 0x00000003
    private const val TYPE_CLASS_DATETIME = 0x00000004

    private const val TYPE_TEXT_VARIATION_URI = 0x00000010
    private const val TYPE_TEXT_VARIATION_PASSWORD = 0x00000080
    private const val TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x00000090
    private const val TYPE_TEXT_VARIATION_WEB_PASSWORD = 0x000000e0
    private const val TYPE_TEXT_FLAG_MULTI_LINE = 0x00020000
    private const val TYPE_NUMBER_VARIATION_PASSWORD = 0x00000010
    private const val TYPE_TEXT_VARIATION_EMAIL_ADDRESS = 0x00000020
    private const val TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS = 0x000000d0

    /** True for any variation the OS treats as secret entry. */
    fun isPassword(inputType: Int): Boolean = when (inputType and TYPE_MASK_CLASS) {
        TYPE_CLASS_TEXT -> when (inputType and TYPE_MASK_VARIATION) {
            TYPE_TEXT_VARIATION_PASSWORD,
            TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            TYPE_TEXT_VARIATION_WEB_PASSWORD,
            -> true
            else -> false
        }
        // The number-password variation shares 0x10 with the text URI variation, so it is only
        // read under the number class.
        TYPE_CLASS_NUMBER ->
            (inputType and TYPE_MASK_VARIATION) == TYPE_NUMBER_VARIATION_PASSWORD
        else -> false
    }

    /** Numeric secrets (pin). */
    fun isNumberPassword(inputType: Int): Boolean =
        (inputType and TYPE_MASK_CLASS) == TYPE_CLASS_NUMBER &&
            (inputType and TYPE_MASK_VARIATION) == TYPE_NUMBER_VARIATION_PASSWORD

    /** Coarse, log-safe input-type name. Never the actual content. */
    fun inputTypeName(inputType: Int): String = when {
        // Checked before the class so a numeric PIN reports "password", not "number".
        isPassword(inputType) -> "password"
        else -> when (inputType and TYPE_MASK_CLASS) {
            TYPE_CLASS_NUMBER, TYPE_CLASS_DATETIME -> "number"
            TYPE_CLASS_PHONE -> "phone"
            // The multi-line flag sits outside the variation mask, so it is tested on the full
            // inputType.
            TYPE_CLASS_TEXT -> when (inputType and TYPE_MASK_VARIATION) {
                TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                -> "email"
                TYPE_TEXT_VARIATION_URI -> "url"
                else ->
                    if ((inputType and TYPE_TEXT_FLAG_MULTI_LINE) != 0) "multiline" else "text"
            }
            else -> "text"
        }
    }

    // ─── imeOptions action classification ──────────────────────────────────
    private const val IME_MASK_ACTION = 0x000000ff
    private const val IME_FLAG_NO_ENTER_ACTION = 0x40000000

    // Key codes valid for `ime.sendKey` (Android KeyEvent key codes).
    val KEYS = mapOf(
        "enter" to 66,
        "backspace" to 67,
        "tab" to 61,
        "left" to 21,
        "right" to 22,
        "up" to 19,
        "down" to 20,
    )

    // Methods that edit the input buffer.
    val TYPING_METHODS = setOf(
        "ime.commitText", "ime.deleteBefore", "ime.sendKey",
        "ime.setComposing", "ime.finishComposing",
    )

    // EditorInfo.IME_ACTION_* codes, mapped to wire names.
    const val IME_ACTION_GO = 2
    const val IME_ACTION_SEARCH = 3
    const val IME_ACTION_SEND = 4
    const val IME_ACTION_NEXT = 5
    const val IME_ACTION_DONE = 6

    /** Coarse action name for the toolbar ("send"/"search"/…/"none"). Never content. */
    fun actionName(imeOptions: Int): String {
        // With the no-enter-action flag set, the enter key carries no action.
        if ((imeOptions and IME_FLAG_NO_ENTER_ACTION) != 0) return "none"
        // Only the low byte holds the action, and the higher bits are flags.
        return when (imeOptions and IME_MASK_ACTION) {
            IME_ACTION_GO -> "go"
            IME_ACTION_SEARCH -> "search"
            IME_ACTION_SEND -> "send"
            IME_ACTION_NEXT -> "next"
            IME_ACTION_DONE -> "done"
            else -> "none"
        }
    }

    /** EditorInfo.IME_ACTION_* id for a wire action name; null for "none"/unknown. */
    fun actionId(name: String): Int? = when (name) {
        "go" -> IME_ACTION_GO
        "search" -> IME_ACTION_SEARCH
        "send" -> IME_ACTION_SEND
        "next" -> IME_ACTION_NEXT
        "done" -> IME_ACTION_DONE
        else -> null
    }

    /** `ime.start` payload: coarse, bounded, metadata only — NO text, NO device id. */
    fun startPayload(inputType: Int, imeOptions: Int, packageName: String?): String =
        buildJsonObject {
            put("inputType", JsonPrimitive(inputTypeName(inputType)))
            put("action", JsonPrimitive(actionName(imeOptions)))
            // A null package becomes an empty string, and the name is capped at 256 characters.
            put("package", JsonPrimitive((packageName ?: "").take(256)))
        }.toString()

    // ─── JS-arg validation ─────────────────────────────────────────────────
    fun keyCode(name: String): Int? = KEYS[name]

    /** Bounded integer arg: an integral primitive value in `[min, max]`, else null. */
    fun intArg(args: JsonObject, key: String, min: Int, max: Int): Int? {
        val prim = args[key] as? JsonPrimitive ?: return null
        // A quoted string such as "5" is accepted like the number 5, and a JSON null gives null.
        val num = prim.contentOrNull?.toDoubleOrNull() ?: return null
        // Fractions such as 2.5 and NaN are rejected, while exponent forms like "1e2" parse to
        // 100.0 and pass. Infinity equals its own floor, so only the range check stops it.
        if (num.isNaN() || num != floor(num)) return null
        // Bounds are inclusive, so for deleteCount both 1 and 1000 pass.
        if (num < min || num > max) return null
        return num.toInt()
    }
    /**
     * n must be at least 1, so a zero delete is refused.
     */
    fun deleteCount(args: JsonObject): Int? = intArg(args, "n", 1, DELETE_MAX)
    fun heightDp(args: JsonObject): Int? = intArg(args, "dp", HEIGHT_MIN_DP, HEIGHT_MAX_DP)

    /** dp → px, clamped to a share of the screen height. */
    fun heightPx(dp: Int, density: Float, screenPx: Int): Int {
        val px = (dp * density).toInt()
        val cap = (screenPx * HEIGHT_MAX_SCREEN_SHARE).toInt()
        // Example: 260dp at density 2.75 is 715px, and on a 1000px screen the cap is 700, so 700
        // is returned. When the cap truncates to 0 or below, the uncapped px is used.
        return if (cap > 0) minOf(px, cap) else px
    }

    /** Bounded committed text: a JSON string ≤ [TEXT_MAX], else null. */
    fun textArg(args: JsonObject): String? {
        val prim = args["text"] as? JsonPrimitive ?: return null
        if (!prim.isString) return null
        // The limit counts UTF-16 chars, so a surrogate-pair emoji uses two. A bare number is
        // refused, unlike in intArg.
        return prim.content.takeIf { it.length <= TEXT_MAX }
    }

    /** Should [method] be honored given its originating page? Page-private gate. */
    fun methodAllowed(method: String, fromKeyboardPage: Boolean): Boolean =
        if (method.startsWith("ime.")) fromKeyboardPage else true

    /**
     * Coarse typing-activity log rate limit: allow a log line if it has been
     * ≥ [TYPING_LOG_GAP_MS] since [lastMs]. Counts events, never their content.
     */
    fun shouldLogTyping(lastMs: Long?, nowMs: Long): Boolean =
        lastMs == null || nowMs < lastMs || nowMs - lastMs >= TYPING_LOG_GAP_MS
    /**
     * Logging also resumes when nowMs is before lastMs, so a clock set backwards cannot mute it
     * for a full gap.
     */
    const val TYPING_LOG_GAP_MS = 60_000L

    // ─── IME identity ──────────────────────────────────────────────────────
    /**
     * Is [defaultSetting] (`Settings.Secure.DEFAULT_INPUT_METHOD`, such as
     * `pkg/.Svc` or `pkg/pkg.Svc`) our exact component? Both the relative
     * (`pkg/.Svc`) and fully-qualified forms are accepted and resolved to the
     * fully-qualified class, while any other package/service must not match.
     */
    fun isImeId(defaultSetting: String?, packageName: String, className: String): Boolean {
        if (defaultSetting.isNullOrEmpty()) return false
        // With no slash both halves are empty, so the next check returns false.
        val pkg = defaultSetting.substringBefore('/', "")
        val cls = defaultSetting.substringAfter('/', "")
        if (pkg != packageName || cls.isEmpty()) return false
        // Example: "app.x/.Svc" resolves to "app.x.Svc". A form without the leading dot must
        // already be fully qualified.
        val full = if (cls.startsWith(".")) packageName + cls else cls
        return full == className
    }
}
