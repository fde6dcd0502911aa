/*
 * Stand-in for the UnifiedPush connector 2.x MessagingReceiver (see UnifiedPush.kt): receives the
 * distributor's broadcasts, maps the token back to the registered instance and calls the matching
 * callback; messages are acknowledged to the distributor.
 */
package org.unifiedpush.android.connector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class MessagingReceiver : BroadcastReceiver() {
    open fun onNewEndpoint(context: Context, endpoint: String, instance: String) {}
    open fun onRegistrationFailed(context: Context, instance: String) {}
    open fun onUnregistered(context: Context, instance: String) {}
    open fun onMessage(context: Context, message: ByteArray, instance: String) {}

    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra(UnifiedPush.EXTRA_TOKEN) ?: return
        val instance = UnifiedPush.instanceFor(context, token) ?: return
        when (intent.action) {
            UnifiedPush.ACTION_NEW_ENDPOINT ->
                intent.getStringExtra(UnifiedPush.EXTRA_ENDPOINT)?.let { onNewEndpoint(context, it, instance) }
            UnifiedPush.ACTION_REGISTRATION_FAILED -> {
                UnifiedPush.forget(context, instance)
                onRegistrationFailed(context, instance)
            }
            UnifiedPush.ACTION_UNREGISTERED -> {
                UnifiedPush.forget(context, instance)
                onUnregistered(context, instance)
            }
            UnifiedPush.ACTION_MESSAGE -> {
                val message = intent.getByteArrayExtra(UnifiedPush.EXTRA_BYTES_MESSAGE) ?: return
                onMessage(context, message, instance)
                intent.getStringExtra(UnifiedPush.EXTRA_MESSAGE_ID)?.let { id ->
                    UnifiedPush.getSavedDistributor(context)?.let { distributor ->
                        context.sendBroadcast(
                            Intent(UnifiedPush.ACTION_MESSAGE_ACK).setPackage(distributor)
                                .putExtra(UnifiedPush.EXTRA_TOKEN, token)
                                .putExtra(UnifiedPush.EXTRA_MESSAGE_ID, id),
                        )
                    }
                }
            }
        }
    }
}
