package app.deft.agent

import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.deft.R
import app.deft.ui.home.HomeActivity
import java.util.concurrent.atomic.AtomicInteger

/** The agent's notifications: a finished or waiting tab, and the `notify.post` tool. */
object AgentNotify {
    private const val CHANNEL = "agent"
    /** The id of a tab's "done" notification; the tab id is its tag. */
    private const val DONE_ID = 1
    private val ids = AtomicInteger(DONE_ID)

    /**
     * Posts a notification that opens the home screen; with [routeTab] it also opens the agent
     * panel on [targetTabId].
     */
    fun post(context: Context, title: String, body: String, routeTab: Boolean, targetTabId: String?) =
        show(context, targetTabId, ids.incrementAndGet(), title, body, routeTab)

    /** The "tab finished" notification, replaced on each turn and cleared by [cancelTab]. */
    fun postDone(context: Context, title: String, body: String, tabId: String) =
        show(context, tabId, DONE_ID, title, body, true)

    fun cancelTab(context: Context, tabId: String) {
        NotificationManagerCompat.from(context).cancel(tabId, DONE_ID)
    }

    fun screenLocked(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

    private fun show(context: Context, tag: String?, id: Int, title: String, body: String, routeTab: Boolean) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.agent_notify_title)).build(),
        )
        val open = Intent(context, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (routeTab && tag != null) {
            open.putExtra(HomeActivity.EXTRA_OPEN_AGENT, true).putExtra(HomeActivity.EXTRA_AGENT_TAB, tag)
        }
        val pending = PendingIntent.getActivity(
            context, "$tag/$id".hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(body)
            .setContentIntent(pending).setAutoCancel(true).build()
        // Without the notification permission nothing is shown; the turn goes on.
        runCatching { nm.notify(tag, id, n) }
    }
}
