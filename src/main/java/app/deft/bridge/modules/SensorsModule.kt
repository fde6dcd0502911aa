/*
 * Exposes device sensors to web apps through bridge requests. invoke routes each request by method
 * name, and blocks the live-sensor methods unless the app is on screen, while the step total is
 * served either way. Live subscriptions are Subscription listeners kept in one process-wide map
 * that every module instance shares, keyed by a random id. subscribe counts the caller's entries
 * and inserts under the map's lock, while unsubscribe and stopFor remove entries, mark them
 * stopped and unregister them. Each listener passes readings through a Throttle and emits them as
 * "sensors.reading" events to its owning web app via BridgeService.
 */
package app.deft.bridge.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.HostSurfaces
import app.deft.bridge.OsPermissions
import app.deft.bridge.SensorSpec
import app.deft.bridge.SensorSpec.Throttle
import app.deft.bridge.StepStore
import app.deft.bridge.jsonArg
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * sensors.* — lists the device's sensors, runs throttled live
 * subscriptions (at most 4 per web app) and reports today's steps.
 */
class SensorsModule(private val context: Context) : BridgeModule {

    companion object {
        /**
         * Lives in the companion so stopFor, which has no instance, sees every live subscription.
         * It is synchronized on itself wherever a count-then-insert or filter-then-remove must
         * happen as one step.
         */
        private val subscriptions = ConcurrentHashMap<String, Subscription>()
        /**
         * The SupervisorJob keeps one failed emit or deferred flush from cancelling the other
         * coroutines in this scope.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /** Stops every subscription that belongs to the given web app. */
        fun stopFor(webAppId: String) {
            synchronized(subscriptions) {
                // Filtered into a separate list first, so entries are removed from the map only
                // after iterating its values view has finished.
                val doomed = subscriptions.values.filter { it.webAppId == webAppId }
                for (subscription in doomed) {
                    subscriptions.remove(subscription.id)
                    // Set before unregistering, so a deferred flush already waiting in the scope
                    // sees it and returns without sending.
                    subscription.stopped = true
                    subscription.manager.unregisterListener(subscription)
                }
            }
        }
    }

    /** A live sensor listener for one web app, throttled to its requested rate. */
    private class Subscription(
        val id: String,
        val webAppId: String,
        val typeName: String,
        val manager: SensorManager,
        val intervalNs: Long,
    ) : SensorEventListener {
        /**
         * The throttle is only touched inside synchronized(this), together with latestValues and
         * latestTimestamp, so a deferred flush always reads a matching values and timestamp pair.
         */
        private val throttle = Throttle(intervalNs)
        private var latestValues = FloatArray(0)
        private var latestTimestamp = 0L
        @Volatile
        var stopped = false

        override fun onSensorChanged(event: SensorEvent) {
            // Copied because the platform may reuse a SensorEvent and its values array after this
            // callback returns.
            val values = event.values.copyOf()
            val decision: Throttle.Decision
            // Keep the newest sample; the throttle decides whether to
            // emit it now, send it after a delay, or hold it.
            synchronized(this) {
                latestValues = values
                latestTimestamp = event.timestamp
                decision = throttle.offer(event.timestamp)
            }
            when (decision) {
                is Throttle.Decision.Emit -> send(values, event.timestamp)
                is Throttle.Decision.Defer -> scope.launch {
                    // Converts the nanosecond delay to milliseconds, rounding up: 1 ns becomes 1
                    // ms and 2_500_000 ns becomes 3 ms, so the wake-up never comes before the
                    // throttle's deadline.
                    delay((decision.delayNs + 999_999) / 1_000_000)
                    if (stopped) return@launch
                    val pending = synchronized(this@Subscription) {
                        // Sends whatever sample is newest when the delay ends, not the one that
                        // caused the Defer. It sends only if flush returns true; otherwise pending
                        // is null and nothing is sent.
                        if (throttle.flush()) latestValues to latestTimestamp else null
                    }
                    if (pending != null) send(pending.first, pending.second)
                }

                Throttle.Decision.Hold -> Unit
            }
        }

        private fun send(values: FloatArray, timestamp: Long) {
            val event = buildJsonObject {
                put("id", JsonPrimitive(id))
                put("type", JsonPrimitive(typeName))
                put("values", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
                put("timestamp", JsonPrimitive(timestamp))
            }.toString()
            // Emission runs on the scope, off the sensor callback thread. When BridgeService has
            // no instance, the reading is dropped.
            scope.launch {
                BridgeService.instanceOrNull()?.emit(webAppId, "sensors.reading", event)
            }
        }

        /**
         * Accuracy changes are ignored and never reported to the web app.
         */
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * sensors.stepsToday is matched before the on-screen test, so it also works while the app is
     * in the background. The other methods fail with "unsupported" when HostSurfaces finds no
     * surface for the request.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // The step total does not need the app on screen.
        if (request.method == "sensors.stepsToday") return stepsToday(request)
        // Live sensor access requires the app to be on screen.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err("unsupported", "The app is not on screen (open it, or show it in the agent's Preview)")
        }
        return when (request.method) {
            "sensors.list" -> list()
            "sensors.subscribe" -> subscribe(request)
            "sensors.unsubscribe" -> unsubscribe(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    /**
     * Returns null when the system service is unavailable, and each caller turns that into an
     * "unsupported" error.
     */
    private fun manager(): SensorManager? =
        context.getSystemService(SensorManager::class.java)

    private fun list(): BridgeOutcome {
        val manager = manager() ?: return BridgeOutcome.Err("unsupported", "Sensors are not available")
        val sensors = buildJsonArray {
            // Lists only the SensorSpec types that have a default sensor on this device; the rest
            // are skipped.
            for ((name, type) in SensorSpec.types) {
                val sensor = manager.getDefaultSensor(type) ?: continue
                add(
                    buildJsonObject {
                        put("type", JsonPrimitive(name))
                        put("name", JsonPrimitive(sensor.name))
                        put("vendor", JsonPrimitive(sensor.vendor))
                        put(
                            "maxRate",
                            if (sensor.minDelay > 0) JsonPrimitive(1_000_000.0 / sensor.minDelay) else JsonNull,
                        )
                        put("maxRange", JsonPrimitive(sensor.maximumRange))
                        put("resolution", JsonPrimitive(sensor.resolution))
                    },
                )
            }
        }
        return BridgeOutcome.Ok(sensors)
    }

    private suspend fun subscribe(request: BridgeRequest): BridgeOutcome {
        val spec = SensorSpec.parse(request.args.jsonArg("type"), request.args.jsonArg("rateHz"))
            ?: return BridgeOutcome.Err("invalid_args", "type must be a sensor from sensors.list; rateHz a number")
        // Asks for activity recognition only for the types SensorSpec flags. Any non-null outcome
        // from OsPermissions.ensure is returned as is and ends the subscribe.
        if (SensorSpec.needsActivityRecognition(spec.type)) {
            if (!activityRecognitionGranted()) {
                OsPermissions.ensure(
                    context, request.webAppId, request.background,
                    listOf(Manifest.permission.ACTIVITY_RECOGNITION),
                    "Allow physical activity",
                )?.let { return it }
            }
        }
        val manager = manager() ?: return BridgeOutcome.Err("unsupported", "Sensors are not available")
        val sensor = manager.getDefaultSensor(spec.type)
            ?: return BridgeOutcome.Err("unsupported", "This device has no ${spec.name} sensor")

        // Counting and inserting share one lock, so two concurrent subscribes from one web app
        // that already holds 3 subscriptions cannot both pass the check and reach 5.
        return synchronized(subscriptions) {
            if (subscriptions.values.count { it.webAppId == request.webAppId } >= 4) {
                return@synchronized BridgeOutcome.Err("in_use", "At most 4 sensors at a time")
            }
            val subscription = Subscription(UUID.randomUUID().toString(), request.webAppId, spec.name, manager, SensorSpec.intervalNs(spec.rateHz))
            // The third argument is the sampling period in microseconds; rateHz 50 gives 20_000.
            // Readings still pass through the Throttle built from SensorSpec.intervalNs.
            if (!manager.registerListener(subscription, sensor, 1_000_000 / spec.rateHz)) {
                // A failed registration leaves nothing in the map, so it does not count toward the
                // limit of 4.
                return@synchronized BridgeOutcome.Err("unsupported", "The ${spec.name} sensor is not available right now")
            }
            subscriptions[subscription.id] = subscription
            BridgeOutcome.Ok(buildJsonObject { put("id", JsonPrimitive(subscription.id)) })
        }
    }

    /** Today's step count from [StepStore]; asks for activity
     *  recognition first if it has not been granted. */
    private suspend fun stepsToday(request: BridgeRequest): BridgeOutcome {
        if (!activityRecognitionGranted()) {
            OsPermissions.ensure(
                context, request.webAppId, request.background,
                listOf(Manifest.permission.ACTIVITY_RECOGNITION),
                "Allow physical activity",
            )?.let { return it }
        }
        val manager = manager() ?: return BridgeOutcome.Err("unsupported", "Sensors are not available")
        // The returned sensor is only checked for null, which confirms a step counter exists
        // before StepStore is used.
        manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            ?: return BridgeOutcome.Err("unsupported", "This device has no step counter")
        val accumulator = StepStore.get(context)
        // markWanted and flush run in this order before snapshotJson, so the snapshot is taken
        // only after the flush.
        accumulator.markWanted()
        accumulator.flush()
        return BridgeOutcome.Ok(accumulator.snapshotJson())
    }

    private fun unsubscribe(request: BridgeRequest): BridgeOutcome {
        val id = request.args.jsonArg("id")
            ?: return BridgeOutcome.Err("invalid_args", "id from sensors.subscribe required")
        // Looks up the id without taking the map's lock. An id owned by another web app is handled
        // exactly like an unknown id, so neither can stop the subscription and both return Ok.
        val subscription = subscriptions[id]?.takeIf { it.webAppId == request.webAppId }
            // Unknown or not the caller's = no-op.
            ?: return BridgeOutcome.Ok()
        // Follows the same teardown order as stopFor: remove from the map, mark stopped, then
        // unregister.
        subscriptions.remove(id)
        subscription.stopped = true
        subscription.manager.unregisterListener(subscription)
        return BridgeOutcome.Ok()
    }

    /**
     * Checked before every OsPermissions.ensure call, so the ensure step is skipped entirely when
     * the permission is already granted.
     */
    private fun activityRecognitionGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
}
