/*
 * Turns a broadcast carrying a web app id and an alarm id into a call to BridgeService.alarmFired.
 * The companion builds the matching Intent with the same extra keys, so the sender and the
 * receiver agree on them.
 */
package app.deft.alarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.deft.bridge.BridgeService

/**
 * Receives a scheduled alarm and reports it to the app through [BridgeService].
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A broadcast missing either extra is dropped without any report.
        val appId = intent?.getStringExtra(EXTRA_WEB_APP_ID) ?: return
        val alarmId = intent.getStringExtra(EXTRA_ALARM_ID) ?: return
        BridgeService.alarmFired(context, appId, alarmId)
    }

    companion object {
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_ALARM_ID = "alarmId"

        fun intent(context: Context, webAppId: String, alarmId: String): Intent =
            Intent(context, AlarmReceiver::class.java).apply {
                putExtra(EXTRA_WEB_APP_ID, webAppId)
                putExtra(EXTRA_ALARM_ID, alarmId)
            }
    }
}
