/*
 * Stand-in for the UnifiedPush Android connector library, 2.x API (org.unifiedpush.android:connector),
 * which the package registry here does not serve. Only the members Deft's push/ package calls.
 * It speaks the UnifiedPush Android broadcast protocol to a distributor app installed on the
 * device: REGISTER / UNREGISTER / MESSAGE_ACK to the distributor, NEW_ENDPOINT /
 * REGISTRATION_FAILED / UNREGISTERED / MESSAGE back to [MessagingReceiver]. A machine with no
 * distributor installed finds none, and registration does not start.
 */
package org.unifiedpush.android.connector

import android.content.Context
import android.content.Intent
import java.util.UUID

object UnifiedPush {
    internal const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    internal const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
    internal const val ACTION_MESSAGE_ACK = "org.unifiedpush.android.distributor.MESSAGE_ACK"
    internal const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
    internal const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
    internal const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
    internal const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
    internal const val EXTRA_TOKEN = "token"
    internal const val EXTRA_APPLICATION = "application"
    internal const val EXTRA_ENDPOINT = "endpoint"
    internal const val EXTRA_BYTES_MESSAGE = "bytesMessage"
    internal const val EXTRA_MESSAGE_ID = "id"

    private const val PREFS = "unifiedpush.connector"
    private const val KEY_DISTRIBUTOR = "distributor"
    private const val TOKEN_PREFIX = "token/"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Packages of the installed distributors: apps that receive the REGISTER broadcast. */
    fun getDistributors(context: Context): List<String> =
        context.packageManager.queryBroadcastReceivers(Intent(ACTION_REGISTER), 0)
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()

    /** The saved distributor, or null when none is saved or it is no longer installed. */
    fun getSavedDistributor(context: Context): String? =
        prefs(context).getString(KEY_DISTRIBUTOR, null)?.takeIf { it in getDistributors(context) }

    fun saveDistributor(context: Context, distributor: String) {
        prefs(context).edit().putString(KEY_DISTRIBUTOR, distributor).apply()
    }

    /** Asks the saved distributor for an endpoint for [instance]; the answer arrives at [MessagingReceiver]. */
    fun registerApp(context: Context, instance: String) {
        val distributor = getSavedDistributor(context) ?: return
        val token = tokenFor(context, instance) ?: UUID.randomUUID().toString().also {
            prefs(context).edit().putString(TOKEN_PREFIX + instance, it).apply()
        }
        context.sendBroadcast(
            Intent(ACTION_REGISTER).setPackage(distributor)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_APPLICATION, context.packageName),
        )
    }

    /** Tells the distributor [instance] wants no more messages and forgets its token. */
    fun unregisterApp(context: Context, instance: String) {
        val token = tokenFor(context, instance) ?: return
        prefs(context).edit().remove(TOKEN_PREFIX + instance).apply()
        val distributor = getSavedDistributor(context) ?: return
        context.sendBroadcast(Intent(ACTION_UNREGISTER).setPackage(distributor).putExtra(EXTRA_TOKEN, token))
    }

    internal fun tokenFor(context: Context, instance: String): String? =
        prefs(context).getString(TOKEN_PREFIX + instance, null)

    /** The instance a distributor's [token] belongs to, or null for a token this app never gave out. */
    internal fun instanceFor(context: Context, token: String): String? =
        prefs(context).all.entries.firstOrNull { it.key.startsWith(TOKEN_PREFIX) && it.value == token }
            ?.key?.removePrefix(TOKEN_PREFIX)

    internal fun forget(context: Context, instance: String) {
        prefs(context).edit().remove(TOKEN_PREFIX + instance).apply()
    }
}
