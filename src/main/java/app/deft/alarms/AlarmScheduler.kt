package app.deft.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import app.deft.data.AlarmEntity
import app.deft.special.SpecialAccessFlow

import java.util.UUID

/**
 * Schedules one-shot alarms with [AlarmManager], exact where the app is allowed to.
 */
object AlarmScheduler {
    fun schedule(context: Context, alarm: AlarmEntity): Boolean {
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        val pending = pendingIntent(context, alarm.id, AlarmReceiver.intent(context, alarm.webAppId, alarm.id))
        val exact = canScheduleExact(am)
        if (exact) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAt, pending)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAt, pending)
        }
        // True only for an exact alarm. An inexact one may fire later than triggerAt.
        return exact
    }

    fun canScheduleExact(am: AlarmManager): Boolean {
        // Below API 31 exact alarms need no user grant.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.canScheduleExactAlarms() else true
    }

    /**
     * On API 31+, exact alarms need the user to grant "Alarms & reminders"
     * (SCHEDULE_EXACT_ALARM). Route them to grant it.
     */
    fun requestExactAlarmAccess(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        if (am.canScheduleExactAlarms()) return
        SpecialAccessFlow.start(
            context,
            SpecialAccessFlow.exactAlarmIntents(context)
        )
    }

    fun cancel(context: Context, alarmId: String) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // No extras are needed to cancel, because PendingIntent matching ignores extras. Only the
        // receiver component and the request code must match the scheduled one.
        val pending = pendingIntent(context, alarmId, Intent(context, AlarmReceiver::class.java))
        am.cancel(pending)
        pending.cancel()
    }

    /** Stable per-alarm request code derived from the alarm's UUID, or its hash if it isn't one. */
    fun requestCode(alarmId: String): Int =
        runCatching {
            // A non-UUID id throws here and falls back to hashCode. XOR folds the 128 bits to 64,
            // and toInt keeps the low 32.
            val uuid = UUID.fromString(alarmId)
            (uuid.mostSignificantBits xor uuid.leastSignificantBits).toInt()
        }.getOrDefault(alarmId.hashCode())

    /**
     * FLAG_UPDATE_CURRENT makes rescheduling the same id replace the extras of the existing
     * PendingIntent instead of creating a second one.
     */
    private fun pendingIntent(context: Context, alarmId: String, intent: Intent): PendingIntent {
        // IMMUTABLE by default.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCode(alarmId), intent, flags)
    }
}
