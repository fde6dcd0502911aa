/*
 * Turns JSON argument objects for the notify verbs into typed channel and post values, reporting
 * problems as Result failures that wrap an IllegalArgumentException with a readable message
 * instead of throwing. channel and post read fields through the private str, bool and int helpers,
 * check ids against the two regexes, then enforce counts, ranges and size caps and truncate text.
 * The remaining functions build "deft:"-prefixed channel ids, group keys and tags, and idFromTag
 * reverses tag. The object holds no state.
 */
package app.deft.bridge

import kotlin.Result
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure validation + id shaping for the notify verbs, uncoupled from
 * Android APIs.
 */
object NotifySpec {
    /**
     * The reply, when present, counts as one of these actions.
     */
    const val MAX_ACTIONS = 3
    const val MAX_CHANNELS = 10
    /**
     * Checked against the base64 text length in post, not against decoded bytes.
     */
    const val MAX_IMAGE_BYTES = 1_048_576

    /** Pattern for notification, action, reply and group ids. */
    val ID = Regex("^[A-Za-z0-9_.-]{1,64}$")
    /**
     * Narrower than ID: lowercase only and at most 32 chars. Post channels, including
     * DEFAULT_CHANNEL, must match it.
     */
    val CHANNEL_ID = Regex("^[a-z0-9_-]{1,32}$")

    /** The channel apps without explicit channels land in. */
    const val DEFAULT_CHANNEL = "default"

    /** Importance levels an app can assign a channel. */
    enum class Importance { MIN, LOW, DEFAULT, HIGH }

    data class Channel(val id: String, val name: String, val importance: Importance, val description: String?)
    data class Action(val id: String, val title: String, val open: Boolean)
    data class Reply(val actionId: String, val label: String, val title: String)
    data class Progress(val value: Int, val max: Int, val indeterminate: Boolean)
    data class Post(
        val id: String,
        val channel: String,
        val title: String,
        val body: String,
        val url: String?,
        val actions: List<Action>,
        val reply: Reply?,
        val progress: Progress?,
        val ongoing: Boolean,
        val silent: Boolean,
        val group: String?,
        val imageBase64: String?,
    )

    fun channel(args: JsonObject): Result<Channel> {
        val rawId = str(args, "id") ?: return fail("id required")
        if (!CHANNEL_ID.matches(rawId)) return fail("channel id must be 1-32 chars [a-z0-9_-]")
        /**
         * Emptiness is checked after trimming and before cutting to 40 chars, so a whitespace-only
         * name fails.
         */
        val name = str(args, "name")?.trim()?.takeIf { it.isNotEmpty() }?.take(40)
            ?: return fail("name required")
        /**
         * A missing importance means "default". Matching is case-sensitive, so "High" fails.
         */
        val importance = when (str(args, "importance") ?: "default") {
            "min" -> Importance.MIN
            "low" -> Importance.LOW
            "default" -> Importance.DEFAULT
            "high" -> Importance.HIGH
            else -> return fail("importance must be min, low, default or high")
        }
        /**
         * The description is only cut to 200 chars, not trimmed or required.
         */
        return Result.success(Channel(rawId, name, importance, str(args, "description")?.take(200)))
    }

    fun post(args: JsonObject, generatedId: () -> String): Result<Post> {
        val title = str(args, "title") ?: return fail("title required")
        val body = str(args, "body") ?: return fail("body required")

        // generatedId runs only when no id is given, and its result is validated like a caller's
        // id.
        val rawId = str(args, "id") ?: generatedId()
        if (!ID.matches(rawId)) return fail("id must be 1-64 chars [A-Za-z0-9_.-]")

        val channel = str(args, "channel") ?: DEFAULT_CHANNEL
        if (!CHANNEL_ID.matches(channel)) return fail("channel must be 1-32 chars [a-z0-9_-]")

        // A missing or non-array "actions" gives an empty list. Because map is inline, each return
        // fail inside the lambda exits post itself.
        val actions = (args["actions"] as? JsonArray).orEmpty().map { element ->
            val o = element as? JsonObject ?: return fail("each action must be {id, title}")
            val actionId = str(o, "id")
                ?.takeIf { ID.matches(it) } ?: return fail("action id must be 1-64 chars [A-Za-z0-9_.-]")
            val actionTitle = str(o, "title")?.takeIf { it.isNotBlank() }
                ?: return fail("action $actionId needs a title")
            // The title must be non-blank before it is cut to 40 chars. A missing "open" means
            // false.
            Action(actionId, actionTitle.take(40), bool(o, "open"))
        }
        val reply = (args["reply"] as? JsonObject)?.let { o ->
            val actionId = str(o, "actionId") ?: "reply"
            if (!ID.matches(actionId)) return fail("reply.actionId must be 1-64 chars [A-Za-z0-9_.-]")
            Reply(actionId, str(o, "label")?.take(60) ?: "Reply", str(o, "title")?.take(40) ?: "Reply")
        }
        // Three actions plus a reply gives 4 > 3 and fails. Two actions plus a reply passes.
        if (actions.size + (if (reply != null) 1 else 0) > MAX_ACTIONS) {
            return fail("at most $MAX_ACTIONS actions including reply")
        }
        // Duplicates shrink the set: ids a, a give set size 1 against list size 2.
        if (actions.map { it.id }.toSet().size != actions.size) return fail("action ids must be unique")
        if (reply != null && actions.any { it.id == reply.actionId }) {
            return fail("reply.actionId clashes with an action id")
        }

        val progress = (args["progress"] as? JsonObject)?.let { o ->
            val max = int(o, "max") ?: 100
            val value = int(o, "value") ?: 0
            // With no fields the result is value 0 of max 100. max 0 or value 101 with max 100
            // fails. Indeterminate progress must still pass this range check.
            if (max !in 1..1_000_000 || value !in 0..max) {
                return fail("progress needs 0 <= value <= max, max 1..1000000")
            }
            Progress(value, max, bool(o, "indeterminate"))
        }

        val group = str(args, "group")
        if (group != null && !ID.matches(group)) return fail("group must be 1-64 chars [A-Za-z0-9_.-]")

        // Base64 text is about 4/3 the size of the decoded bytes.
        val image = str(args, "image")
        // The limit is 1048576*4/3 + 4 = 1398101 + 4 = 1398105 chars. The text is not decoded
        // here.
        if (image != null && image.length > MAX_IMAGE_BYTES * 4 / 3 + 4) {
            return fail("image larger than $MAX_IMAGE_BYTES bytes")
        }

        // Title is cut to 200 chars and body to 4000. url is passed through unchecked.
        return Result.success(
            Post(
                id = rawId,
                channel = channel,
                title = title.take(200),
                body = body.take(4000),
                url = str(args, "url"),
                actions = actions,
                reply = reply,
                progress = progress,
                ongoing = bool(args, "ongoing"),
                silent = bool(args, "silent"),
                group = group,
                imageBase64 = image,
            ),
        )
    }

    /** "deft:<appId>:<channelId>". */
    fun androidChannelId(webAppId: String, channel: String): String =
        "deft:$webAppId:$channel"

    /** Notification group key for an app. */
    fun groupId(webAppId: String): String = "deft:$webAppId"

    /** Notification tag for a notification id. */
    fun tag(webAppId: String, id: String): String = "deft:$webAppId:$id"

    /** Recover the id from a notification tag, or null when the tag
     * isn't this app's. */
    fun idFromTag(webAppId: String, tag: String?): String? =
        tag?.takeIf { it.startsWith("deft:$webAppId:") }?.removePrefix("deft:$webAppId:")

    /**
     * Any primitive yields its content, so numbers and booleans become text. JsonNull, arrays and
     * objects yield null.
     */
    private fun str(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Only a JSON true or the string "true" gives true. Absent or anything else gives false.
     */
    private fun bool(obj: JsonObject, key: String): Boolean {
        val prim = obj[key] as? JsonPrimitive
        return prim?.booleanOrNull ?: (str(obj, key) == "true")
    }

    /**
     * Accepts a JSON number or a numeric string. A value like 1.5 yields null, so callers use
     * their defaults.
     */
    private fun int(obj: JsonObject, key: String): Int? {
        val prim = obj[key] as? JsonPrimitive ?: return null
        return prim.intOrNull ?: prim.contentOrNull?.toIntOrNull()
    }

    /**
     * Generic, so one helper serves every Result type returned above.
     */
    private fun <T> fail(message: String): Result<T> = Result.failure(IllegalArgumentException(message))
}
