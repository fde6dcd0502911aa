/*
 * Turns step counter sensor readings into a per-day ledger through StepLedger and persists it as
 * JSON in shared preferences. Each reading is dated by when it was counted, applied under one
 * lock, and saved when the day changes, the counter drops or a minute has passed since the last
 * save. Counting runs only while the wanted flag is set and activity recognition is granted. Each
 * start re-arms a one-shot alarm whose receiver restarts counting and flushes batched events after
 * midnight. Home visibility switches delivery between immediate and ten-minute batches by
 * re-registering the listener.
 */
package app.deft.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener2
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.deft.catalog.Capability
import app.deft.data.AppRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Keeps a daily step ledger fed by the step counter sensor, stored in shared preferences, with an
 * alarm shortly after local midnight that restarts counting for the new day.
 */
class StepStore private constructor(context: Context) {

    /**
     * The application context is kept because the single shared instance outlives any caller's
     * context.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Guards state, registered, flushWaiter, homeVisible and savedAt across sensor callbacks, the
     * receiver and callers.
     */
    private val lock = Any()

    /**
     * Initialised after prefs because load reads it during construction.
     */
    private var state: StepLedger.State = load()
    private var registered: SensorEventListener2? = null
    /**
     * Set by flush and completed by onFlushCompleted when the sensor has delivered its batch.
     */
    private var flushWaiter: CompletableDeferred<Unit>? = null

    // The listener arms at zero latency while home is visible and batches for ten minutes
    // otherwise.
    private var homeVisible = false

    private fun manager(): SensorManager? = app.getSystemService(SensorManager::class.java)

    private fun permitted(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED

    /** Records that counting is wanted and starts it. */
    fun markWanted() {
        // The preference is written only when the flag is not already set.
        if (!prefs.getBoolean(WANTED, false)) prefs.edit { putBoolean(WANTED, true) }
        start()
    }

    fun start() {
        synchronized(lock) {
            if (!prefs.getBoolean(WANTED, false)) return
            if (!permitted()) return
            // Runs before the registration check, so every start re-arms the one-shot alarm even
            // while already counting.
            scheduleMidnight()
            if (registered != null) return
            val manager = manager() ?: return
            val sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
            // Report steps at once while home is visible and batch them otherwise.
            val latency = if (homeVisible) 0 else HIDDEN_LATENCY_US
            // A failed registration leaves registered null, so a later start tries again.
            if (manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, latency)) {
                registered = listener
            }
        }
    }

    /**
     * Stops counting and cancels the midnight alarm once no installed app holds the sensors
     * capability. The stored count is kept.
     */
    suspend fun stopIfUnheld(repository: AppRepository) {
        // Queried outside the lock because this suspends; any app still granted SENSORS keeps
        // counting on.
        val needed = repository.allApps().any { app ->
            repository.grantedCapabilities(app.id).contains(Capability.SENSORS)
        }
        if (needed) return
        synchronized(lock) {
            prefs.edit { putBoolean(WANTED, false) }
            registered?.let { manager()?.unregisterListener(it) }
            registered = null
            save()
            val alarms = app.getSystemService(AlarmManager::class.java) ?: return
            // FLAG_NO_CREATE yields null when no matching alarm intent exists, so cancel runs only
            // for one created by scheduleMidnight with the same request code and action.
            PendingIntent.getBroadcast(
                app, 0,
                Intent(app, MidnightReceiver::class.java).setAction(ACTION_MIDNIGHT),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.let { runCatching { alarms.cancel(it) } }
        }
    }

    /** Whether the home screen is visible; re-registers the listener with the matching latency. */
    fun setHomeVisible(visible: Boolean) {
        synchronized(lock) {
            if (homeVisible == visible) return
            homeVisible = visible
            // Persists before the listener switches to batching, when readings arrive only up to
            // ten minutes apart.
            if (!visible) save()
            val manager = manager() ?: return
            registered?.let {
                manager.unregisterListener(it)
                registered = null
            }
        }
        // Called outside the synchronized block; start re-registers with the latency matching the
        // new visibility, or stays off if counting is not wanted.
        start()
    }

    private val listener = object : SensorEventListener2 {
        override fun onSensorChanged(event: SensorEvent) {
            val counted = event.values.firstOrNull()?.toLong() ?: return
            // Events come time-stamped against the boot clock, so subtracting their age from
            // wall-clock now places each one on the day it was counted, even when batched
            // events are handed over in a burst.
            val ageMs = ((SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000L).coerceAtLeast(0)
            onCounter(counted, today(System.currentTimeMillis() - ageMs))
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

        override fun onFlushCompleted(sensor: Sensor) {
            flushWaiter?.complete(Unit)
        }
    }

    /** Fires shortly after local midnight; restarts counting and flushes batched sensor events. */
    class MidnightReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // goAsync keeps the broadcast alive until finish runs after the coroutine.
            val pending = goAsync()
            val store = get(context)
            // Registers the listener first, because flush returns at once when nothing is
            // registered.
            store.start()
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    store.flush()
                } finally {
                    // Runs even if flush throws, so counting and the next alarm are restored
                    // before the broadcast ends.
                    store.start()
                    pending.finish()
                }
            }
        }
    }

    internal fun onCounter(counter: Long, date: String) = synchronized(lock) {
        val before = state
        state = StepLedger.onReading(before, counter, date)
        val now = SystemClock.elapsedRealtime()
        // For example, with the last save at elapsed 100000 ms, a same-day reading at 150000 ms is
        // not saved, while a lower counter is saved at once.
        if (state.date != before.date || counter < before.lastCounter || now - savedAt >= SAVE_GAP_MS) {
            save(now)
        }
    }

    private var savedAt = 0L

    private fun save(now: Long = SystemClock.elapsedRealtime()) {
        savedAt = now
        prefs.edit { putString(STATE, encode(state)) }
    }

    /** Asks the sensor to deliver batched events and waits briefly for them. */
    suspend fun flush() {
        // When the sensor reports that the flush request failed, there is nothing to wait for;
        // otherwise the wait ends after 500 ms, leaving any late events to arrive normally.
        val manager = manager() ?: return
        val waiter = CompletableDeferred<Unit>()
        synchronized(lock) {
            if (registered == null) return
            flushWaiter = waiter
        }
        if (!manager.flush(listener)) return
        withTimeoutOrNull(FLUSH_WAIT_MS) { waiter.await() }
    }

    /**
     * Dated with the current local day, so a day without readings is still reported against today.
     */
    fun snapshot(): StepLedger.Snapshot = synchronized(lock) {
        StepLedger.snapshot(state, today(System.currentTimeMillis()))
    }

    /**
     * Produces today's count and a days array of date and steps objects.
     */
    fun snapshotJson(): JsonObject {
        val snap = snapshot()
        return buildJsonObject {
            put("today", JsonPrimitive(snap.today))
            put("days", JsonArray(snap.days.map {
                buildJsonObject { put("date", JsonPrimitive(it.date)); put("steps", JsonPrimitive(it.steps)) }
            }))
        }
    }

    private fun scheduleMidnight() {
        val alarms = app.getSystemService(AlarmManager::class.java) ?: return
        val zone = ZoneId.systemDefault()
        // Start of tomorrow in the device zone; the alarm uses RTC, so it does not wake the device
        // and fires once the device is next awake.
        val dawn = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val pending = PendingIntent.getBroadcast(
            app, 0,
            Intent(app, MidnightReceiver::class.java).setAction(ACTION_MIDNIGHT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A few seconds past the next local midnight.
        runCatching { alarms.set(AlarmManager.RTC, dawn + 5_000, pending) }
    }

    /**
     * Gives an ISO date such as 2000-01-31, the key format used for days.
     */
    private fun today(millis: Long): String =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    private fun load(): StepLedger.State {
        val raw = prefs.getString(STATE, null) ?: return StepLedger.State()
        // Unreadable or malformed JSON falls back to an empty state instead of failing
        // construction.
        return runCatching { decode(raw) }.getOrDefault(StepLedger.State())
    }

    companion object {
        private const val PREFS = "step_store"
        private const val STATE = "state"
        private const val WANTED = "wanted"
        const val ACTION_MIDNIGHT = "app.deft.STEPS_MIDNIGHT"
        private const val SAVE_GAP_MS = 60_000L
        private const val FLUSH_WAIT_MS = 500L

        /** Ten minutes of batching while home is not visible. */
        private const val HIDDEN_LATENCY_US = 600_000_000

        @Volatile private var instance: StepStore? = null

        /**
         * Double-checked locking on the volatile field, so concurrent callers share one instance.
         */
        fun get(context: Context): StepStore =
            instance ?: synchronized(this) { instance ?: StepStore(context).also { instance = it } }

        /**
         * The date key is left out when the ledger has no current day yet.
         */
        internal fun encode(state: StepLedger.State): String = buildJsonObject {
            state.date?.let { put("date", JsonPrimitive(it)) }
            put("base", JsonPrimitive(state.dayBase))
            put("last", JsonPrimitive(state.lastCounter))
            put("days", buildJsonObject { for ((day, steps) in state.days) put(day, JsonPrimitive(steps)) })
        }.toString()

        /**
         * Missing counters decode as zero and non-integer step values as zero; a non-object root
         * throws, which load catches.
         */
        internal fun decode(raw: String): StepLedger.State {
            val value = Json.parseToJsonElement(raw).jsonObject
            return StepLedger.State(
                date = value["date"]?.jsonPrimitive?.content,
                dayBase = value["base"]?.jsonPrimitive?.longOrNull ?: 0L,
                lastCounter = value["last"]?.jsonPrimitive?.longOrNull ?: 0L,
                days = value["days"]?.jsonObject?.mapValues { it.value.jsonPrimitive.intOrNull ?: 0 }
                    ?: emptyMap(),
            )
        }
    }
}
