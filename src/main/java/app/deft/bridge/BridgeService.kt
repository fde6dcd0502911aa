package app.deft.bridge

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import app.deft.DeftApp
import app.deft.R
import app.deft.background.BackgroundPolicy
import app.deft.background.BackgroundRunner
import app.deft.background.BackgroundSession
import app.deft.background.BackgroundTrigger
import app.deft.background.BackgroundTriggers
import app.deft.background.BackgroundWake
import app.deft.bridge.modules.A11yModule
import app.deft.bridge.modules.AccountsModule
import app.deft.bridge.modules.AdminModule
import app.deft.bridge.modules.AlarmsModule
import app.deft.bridge.modules.AppsModule
import app.deft.bridge.modules.AudioModule
import app.deft.bridge.modules.AuthModule
import app.deft.bridge.modules.BackgroundModule
import app.deft.bridge.modules.BluetoothModule
import app.deft.bridge.modules.CalendarModule
import app.deft.bridge.modules.CallsModule
import app.deft.bridge.modules.ClipboardModule
import app.deft.bridge.modules.ContactsModule
import app.deft.bridge.modules.DeviceModule
import app.deft.bridge.modules.DisplayModule
import app.deft.bridge.modules.DndModule
import app.deft.bridge.modules.FilesModule
import app.deft.bridge.modules.ForegroundModule
import app.deft.bridge.modules.ImeModule
import app.deft.bridge.modules.IntentsModule
import app.deft.bridge.modules.KeystoreModule
import app.deft.bridge.modules.LocationModule
import app.deft.bridge.modules.MediaModule
import app.deft.bridge.modules.NetFetchModule
import app.deft.bridge.modules.NetModule
import app.deft.bridge.modules.NfcModule
import app.deft.bridge.modules.NotificationsModule
import app.deft.bridge.modules.NotifyModule
import app.deft.bridge.modules.PasskeysModule
import app.deft.bridge.modules.PipModule
import app.deft.bridge.modules.PushModule
import app.deft.bridge.modules.SensorsModule
import app.deft.bridge.modules.SmsModule
import app.deft.bridge.modules.SpeechModule
import app.deft.bridge.modules.SystemStatsModule
import app.deft.bridge.modules.TelephonyModule
import app.deft.bridge.modules.TilesModule
import app.deft.bridge.modules.TorchModule
import app.deft.bridge.modules.UsageModule
import app.deft.bridge.modules.UsbModule
import app.deft.bridge.modules.WidgetsModule
import app.deft.bridge.modules.WifiModule
import app.deft.bridge.modules.dispatchEvent
import app.deft.catalog.BridgeCatalog
import app.deft.catalog.Capability
import app.deft.catalog.GrantLevel
import app.deft.data.AppRepository
import app.deft.data.InstalledWebApp
import app.deft.data.originMatches
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The capability service behind every [DeftJsBridge]: one instance of each bridge module, routed
 * by method prefix, behind the checks every call passes (origin, arguments, background policy,
 * grant, confirmation). It also delivers events to the registered sinks, queueing them in the
 * repository for apps that have none, and runs the background triggers.
 */
class BridgeService : Service() {

    inner class LocalBinder : Binder() {
        fun service(): BridgeService = this@BridgeService
    }

    private val binder = LocalBinder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sinks = CopyOnWriteArraySet<BridgeEventSink>()

    val repository: AppRepository get() = DeftApp.instance.repository

    lateinit var background: BackgroundRunner
        private set

    private lateinit var net: NetModule
    private lateinit var netFetch: NetFetchModule
    private lateinit var bluetooth: BluetoothModule
    private lateinit var nfc: NfcModule
    private lateinit var usb: UsbModule

    /** Method prefix (the part before the first '.') to the module serving it. */
    private val routes = HashMap<String, BridgeModule>()

    private val usbDetached = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                ?.let { usb.onDetached(it.deviceName) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        net = NetModule(this)
        netFetch = NetFetchModule(this)
        bluetooth = BluetoothModule(this)
        nfc = NfcModule(this)
        usb = UsbModule(this)
        background = BackgroundRunner(this)
        routes += mapOf(
            "a11y" to A11yModule(),
            "accounts" to AccountsModule(this), "admin" to AdminModule(this),
            "alarms" to AlarmsModule(this), "apps" to AppsModule(this), "audio" to AudioModule(this),
            "auth" to AuthModule(this), "background" to BackgroundModule(this), "bluetooth" to bluetooth,
            "calendar" to CalendarModule(this), "calls" to CallsModule(), "clipboard" to ClipboardModule(this),
            "contacts" to ContactsModule(this),
            "device" to DeviceModule(this), "display" to DisplayModule(), "dnd" to DndModule(this),
            "files" to FilesModule(this), "fgs" to ForegroundModule(this), "ime" to ImeModule(),
            "intents" to IntentsModule(this), "keystore" to KeystoreModule(this),
            "location" to LocationModule(this), "media" to MediaModule(this), "net" to net, "nfc" to nfc,
            "notifications" to NotificationsModule(this), "notify" to NotifyModule(this),
            "passkeys" to PasskeysModule(this), "pip" to PipModule(), "push" to PushModule(this),
            "sensors" to SensorsModule(this), "sms" to SmsModule(this), "speech" to SpeechModule(this),
            "system" to SystemStatsModule(this), "telephony" to TelephonyModule(this),
            "tiles" to TilesModule(this), "torch" to TorchModule(this), "usage" to UsageModule(this),
            "usb" to usb, "widgets" to WidgetsModule(this), "wifi" to WifiModule(this),
        )
        ContextCompat.registerReceiver(
            this, usbDetached, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService requires startForeground soon after; a refusal leaves the
        // service running as a plain started service.
        runCatching {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        instance = null
        runCatching { unregisterReceiver(usbDetached) }
        background.shutdown()
        net.shutdown()
        bluetooth.shutdown()
        nfc.closeAll()
        usb.closeAll()
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): android.app.Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_MIN)
                .setName(getString(R.string.bridge_channel)).build(),
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.bridge_channel))
            .setOngoing(true)
            .build()
    }

    /** The module serving [method]: net.fetch has its own, the rest go by prefix. */
    private fun moduleFor(method: String): BridgeModule? =
        if (method == "net.fetch") netFetch else routes[method.substringBefore('.')]

    /** One call from [app]'s page, checked, routed to its module, and logged. */
    suspend fun invoke(
        app: InstalledWebApp,
        method: String,
        args: JsonObject,
        origin: String,
        background: Boolean,
        runCapability: Capability,
        context: RunContext,
    ): BridgeOutcome {
        val cap = BridgeCatalog.capabilityFor(method)
        val outcome = check(app, method, args, origin, background, runCapability, context, cap)
            ?: moduleFor(method)?.invoke(BridgeRequest(app.id, origin, method, args, background, runCapability, context))
            ?: BridgeOutcome.Err(BridgeErrors.UNSUPPORTED, "Unknown method $method")
        val (result, metadata) = when (outcome) {
            is BridgeOutcome.Ok -> "ok" to outcome.metadata
            is BridgeOutcome.Err -> outcome.code to null
        }
        runCatching { repository.log(app.id, "bridge", cap?.id ?: method, method, result, metadata) }
        return outcome
    }

    /** The refusal for this call, or null when it may reach its module. */
    private suspend fun check(
        app: InstalledWebApp,
        method: String,
        args: JsonObject,
        origin: String,
        background: Boolean,
        runCapability: Capability,
        context: RunContext,
        cap: Capability?,
    ): BridgeOutcome.Err? {
        if (!originMatches(origin, app.origin)) {
            return BridgeOutcome.Err(BridgeErrors.ORIGIN_MISMATCH, "Calls are taken only from the app's own origin")
        }
        // Only net.fetch runs without a capability of its own.
        if (cap == null && method != "net.fetch") return BridgeOutcome.Err(BridgeErrors.UNSUPPORTED, "Unknown method $method")
        BridgeArgs.validate(method, args)?.let { return BridgeOutcome.Err(BridgeErrors.INVALID_ARGS, it) }
        cap ?: return null
        val needsForeground = if (context == RunContext.TOOL) {
            BackgroundPolicy.needsForegroundForTool(method, args)
        } else {
            background && BackgroundPolicy.needsForeground(method, args, cap)
        }
        if (needsForeground) return BridgeOutcome.Err(BridgeErrors.NEEDS_FOREGROUND, "Open the app to use $method")
        val granted = GrantedPrefixes.forApp(repository, app)
        // A background run also stops once the grant it runs under is gone.
        if (background && runCapability.id !in granted) {
            logGrantRefusal(app.id, runCapability.id, BridgeErrors.NOT_GRANTED)
            return BridgeOutcome.Err(BridgeErrors.NOT_GRANTED, "Not granted")
        }
        if (cap.id !in granted) {
            val ask = SpecialAsk.ensure(this, repository, app.id, cap, background, false, BridgeErrors.NOT_GRANTED, "Not granted")
            if (ask is SpecialAsk.Outcome.Refused) {
                logGrantRefusal(app.id, cap.id, ask.err.code)
                return ask.err
            }
        }
        // Confirm-each capabilities go straight out after a tap; everything else that needs
        // confirming asks every time.
        val confirm = method in BridgeArgs.ALWAYS_CONFIRM ||
            repository.grantLevel(app.id, cap) == GrantLevel.CONFIRM_EACH ||
            (cap.confirmEach && !UserGesture.consume(app.id))
        if (confirm) {
            if (background) return BridgeOutcome.Err(BridgeErrors.NEEDS_FOREGROUND, "Open the app to use $method")
            val choice = GrantPrompt.ask(this, app, cap.title, BridgeArgs.confirmSummary(method, args), app.confirmBiometric)
            if (choice != ConfirmChoice.ALLOW) return BridgeOutcome.Err(BridgeErrors.CANCELLED, "User denied this action")
        }
        return null
    }

    // ── Events ──────────────────────────────────────────────────────────────────────────────

    /** The capabilities [webAppId] holds, for the event filter. */
    private suspend fun grantedCaps(webAppId: String): Set<Capability> {
        val app = repository.getApp(webAppId) ?: return emptySet()
        return GrantedPrefixes.forApp(repository, app).mapNotNull { Capability.fromId(it) }.toSet()
    }

    /** Takes events for [sink]'s app from now on; a page sink also gets what was queued. */
    internal fun registerSink(sink: BridgeEventSink) {
        sinks += sink
        if (sink.isWidget) return
        scope.launch {
            val queued = repository.drainEvents(sink.webAppId)
            if (queued.isEmpty()) return@launch
            val caps = grantedCaps(sink.webAppId)
            for (row in queued) {
                if (BridgeCatalog.eventAllowed(row.event, caps)) sink.dispatchEvent(row.event, row.payloadJson)
            }
        }
    }

    /** Stops delivering to [sink]; an app left without sinks gives up its sockets and radios. */
    internal fun unregisterSink(sink: BridgeEventSink) {
        sinks -= sink
        if (!hasSink(sink.webAppId)) {
            releaseNetwork(sink.webAppId)
            releaseBluetooth(sink.webAppId)
        }
    }

    fun hasSink(webAppId: String): Boolean = sinks.any { it.webAppId == webAppId }

    /** True while one of the app's pages (not only a widget) is connected. */
    fun isLive(webAppId: String): Boolean = sinks.any { it.webAppId == webAppId && !it.isWidget }

    /**
     * Delivers [event] to [webAppId]'s sinks when its grants allow it; with no sink to take it,
     * the event waits in the repository until a page registers.
     */
    suspend fun emit(webAppId: String, event: String, payloadJson: String) {
        if (!BridgeCatalog.eventAllowed(event, grantedCaps(webAppId))) return
        val targets = sinks.filter { it.webAppId == webAppId && (!it.isWidget || it.listensFor(event)) }
        if (targets.isEmpty()) {
            repository.enqueueEvent(webAppId, event, payloadJson)
            return
        }
        targets.forEach { it.dispatchEvent(event, payloadJson) }
    }

    /** Delivers [event] only to sinks listening for it now; false when none took it. */
    suspend fun emitLive(webAppId: String, event: String, payloadJson: String): Boolean {
        if (!BridgeCatalog.eventAllowed(event, grantedCaps(webAppId))) return false
        val targets = sinks.filter { it.webAppId == webAppId && it.listensFor(event) }
        targets.forEach { it.dispatchEvent(event, payloadJson) }
        return targets.isNotEmpty()
    }

    /** Emits to every app in [targets]. */
    suspend fun dispatchToApps(targets: Set<String>, event: String, payload: String) = dispatchEvent(targets, event, payload)

    /** Hands an urgent trigger to a page of the app that is open and listening; false when none. */
    fun deliverBackgroundTrigger(webAppId: String, trigger: BackgroundTrigger): Boolean {
        val targets = sinks.filter {
            it.webAppId == webAppId && !it.isWidget && it.listensFor(BackgroundSession.TRIGGER_EVENT)
        }
        targets.forEach { it.dispatchEvent(BackgroundSession.TRIGGER_EVENT, BackgroundSession.triggerPayload(trigger)) }
        return targets.isNotEmpty()
    }

    fun releaseNetwork(webAppId: String) = net.releaseApp(webAppId)

    fun releaseBluetooth(webAppId: String) = bluetooth.releaseApp(webAppId)

    companion object {
        private const val CHANNEL = "deft_bridge"
        private const val NOTIFICATION_ID = 0x0b1d

        @Volatile
        private var instance: BridgeService? = null

        /** Work started by receivers, which outlives their onReceive. */
        private val events = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        fun instanceOrNull(): BridgeService? = instance

        fun start(context: Context) {
            // Starting a foreground service from the background can be refused; callers poll
            // instanceOrNull instead of failing.
            runCatching { ContextCompatStart(context) }
        }

        /** The running service, starting it and waiting up to about two seconds. */
        private suspend fun await(context: Context): BridgeService? {
            instance?.let { return it }
            start(context)
            repeat(40) {
                instance?.let { return it }
                delay(50)
            }
            return instance
        }

        /** Emits through the running service, or queues the event when there is none. */
        private suspend fun emitOrQueue(webAppId: String, event: String, payloadJson: String) {
            val svc = instance
            if (svc != null) svc.emit(webAppId, event, payloadJson)
            else DeftApp.instance.repository.enqueueEvent(webAppId, event, payloadJson)
        }

        /** Offers trigger [name] to [webAppId]'s background runner; false when it can't be reached. */
        suspend fun backgroundTrigger(context: Context, webAppId: String, name: String, payloadJson: String): Boolean {
            val svc = await(context) ?: return false
            svc.background.trigger(webAppId, name, payloadJson)
            return true
        }

        /** A scheduled alarm fired: it is shown, reported as `alarms.fired`, and wakes the app. */
        fun alarmFired(context: Context, webAppId: String, alarmId: String) {
            val appContext = context.applicationContext
            events.launch {
                val repo = DeftApp.instance.repository
                // A cancelled alarm has no row left and is dropped; a fired one is one-shot.
                val alarm = repo.getAlarm(alarmId) ?: return@launch
                repo.deleteAlarm(alarmId)
                OriginNotifications.post(appContext, webAppId, alarm.title, alarm.body, alarm.url)
                val payload = buildJsonObject {
                    put("id", alarm.id)
                    put("title", alarm.title)
                    put("body", alarm.body)
                    alarm.url?.let { put("url", it) }
                }.toString()
                emitOrQueue(webAppId, "alarms.fired", payload)
                runCatching { BackgroundWake.wake(appContext, BackgroundTriggers.ALARMS, payload, webAppId) }
            }
        }

        /** A call event for the app holding the calls role. */
        fun telephonyEvent(context: Context, event: String, payloadJson: String) {
            val appContext = context.applicationContext
            events.launch {
                val holder = DeftApp.instance.repository.specialHolder(Capability.CALLS_CONTROL.exclusiveGroup!!)
                    ?: return@launch
                emitOrQueue(holder, event, payloadJson)
                if (event == "telephony.incoming") {
                    runCatching { BackgroundWake.wake(appContext, BackgroundTriggers.CALLS, payloadJson, holder) }
                }
            }
        }

        fun incomingSms(context: Context, from: String, body: String) =
            incoming(context, "sms.received", buildJsonObject { put("from", from); put("body", body) }.toString(), from, mms = false)

        fun incomingMms(context: Context, from: String?, subject: String?) =
            incoming(context, "sms.mmsReceived", buildJsonObject { put("from", from); put("subject", subject) }.toString(), from.orEmpty(), mms = true)

        /** A message for the app holding the SMS role; a notice names the sender when no page is open. */
        private fun incoming(context: Context, event: String, payload: String, from: String, mms: Boolean) {
            val appContext = context.applicationContext
            events.launch {
                val holder = DeftApp.instance.repository.specialHolder(Capability.SMS_READ.exclusiveGroup!!)
                    ?: return@launch
                emitOrQueue(holder, event, payload)
                if (instance?.isLive(holder) != true) {
                    if (mms) SmsNotifications.notifyMms(appContext, holder, from) else SmsNotifications.notify(appContext, holder, from)
                }
                runCatching { BackgroundWake.wake(appContext, BackgroundTriggers.SMS, payload, holder) }
            }
        }
    }
}
