package app.deft.ui.handlers

import android.content.Context
import android.content.SharedPreferences

/** The user's chosen default web app per handler alias, stored by alias key. */
class HandlerDefaults(context: Context) {
    private val prefs =
        context.applicationContext.getSharedPreferences("fl_handler_defaults", Context.MODE_PRIVATE)

    fun get(alias: HandlerAlias): String? = prefs.getString(alias.key, null)

    fun set(alias: HandlerAlias, webAppId: String) {
        // apply() writes asynchronously, and the latest value for a key wins.
        prefs.edit().putString(alias.key, webAppId).apply()
    }

    fun clear(alias: HandlerAlias) {
        prefs.edit().remove(alias.key).apply()
    }

    /** The aliases whose stored default is this app. */
    fun forApp(webAppId: String): List<HandlerAlias> = HandlerAlias.entries.filter { get(it) == webAppId }

    /** Drop every stored default that points at this app. */
    fun removeApp(webAppId: String) {
        // One editor, so all matching defaults are removed in a single apply; nothing is written
        // if none match.
        val edit = prefs.edit()
        forApp(webAppId).forEach { edit.remove(it.key) }
        edit.apply()
    }
}
