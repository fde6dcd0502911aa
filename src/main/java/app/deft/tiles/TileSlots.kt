/*
 * Keeps, in one private SharedPreferences file, which web app owns each numbered tile slot plus
 * that slot's label, subtitle, active flag and open-app flag, under keys prefixed "s<slot>.". A
 * web app claims a slot, changes its display fields with update, and gives it up with release. The
 * tile services read a slot back through state. A slot counts as free exactly when its ".app" key
 * is absent.
 */
package app.deft.tiles

import android.content.Context
import android.content.SharedPreferences

/**
 * Slot registry. The number of slots, and so of tiles web apps can hold at
 * once, is [COUNT]; each slot maps to one tile service class.
 */
object TileSlots {
    /**
     * Slots run from 1 to COUNT; serviceClass gives only 1 and 2 their own classes.
     */
    const val COUNT = 3
    private const val PREFS = "fl_tiles"

    data class State(
        val webAppId: String,
        val label: String,
        val subtitle: String?,
        val active: Boolean,
        val opensApp: Boolean,
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun owner(context: Context, slot: Int): String? =
        prefs(context).getString("s$slot.app", null)

    /**
     * Scans in ascending order, so if two slots name the same app the lower one is returned.
     */
    fun slotOf(context: Context, webAppId: String): Int? =
        (1..COUNT).firstOrNull { owner(context, it) == webAppId }

    /**
     * Returns the slot [webAppId] already holds, or claims a free one;
     * returns null when all are taken.
     */
    fun claim(context: Context, webAppId: String, label: String): Int? {
        // Claiming again returns the held slot without resetting its fields.
        slotOf(context, webAppId)?.let { return it }
        // Takes the lowest free slot: with slot 1 held and 2 free, returns 2.
        val free = (1..COUNT).firstOrNull { owner(context, it) == null } ?: return null
        // A new holder starts inactive, with no subtitle and a click that does not open the app.
        prefs(context).edit()
            .putString("s$free.app", webAppId)
            .putString("s$free.label", label)
            .remove("s$free.subtitle")
            .putBoolean("s$free.active", false)
            .putBoolean("s$free.open", false)
            .apply()
        return free
    }

    fun state(context: Context, slot: Int): State? {
        val p = prefs(context)
        val app = p.getString("s$slot.app", null) ?: return null
        return State(
            webAppId = app,
            label = p.getString("s$slot.label", "") ?: "",
            subtitle = p.getString("s$slot.subtitle", null),
            active = p.getBoolean("s$slot.active", false),
            opensApp = p.getBoolean("s$slot.open", false),
        )
    }

    /**
     * A null argument leaves that field unchanged; a 35-character label keeps its first 30
     * characters.
     */
    fun update(
        context: Context,
        slot: Int,
        label: String?,
        subtitle: String?,
        active: Boolean?,
        opensApp: Boolean?,
    ) {
        prefs(context).edit().apply {
            label?.let { putString("s$slot.label", it.take(30)) }
            subtitle?.let { putString("s$slot.subtitle", it.take(40)) }
            active?.let { putBoolean("s$slot.active", it) }
            opensApp?.let { putBoolean("s$slot.open", it) }
        }.apply()
    }

    fun release(context: Context, webAppId: String) {
        val slot = slotOf(context, webAppId) ?: return
        prefs(context).edit().apply {
            // Removing the app key is what frees the slot for a later claim.
            listOf("app", "label", "subtitle", "active", "open").forEach { remove("s$slot.$it") }
        }.apply()
    }

    /**
     * Every slot other than 1 or 2, including out-of-range numbers, maps to DeftTile3.
     */
    fun serviceClass(slot: Int): Class<out DeftTileService> = when (slot) {
        1 -> DeftTile1::class.java
        2 -> DeftTile2::class.java
        else -> DeftTile3::class.java
    }
}
