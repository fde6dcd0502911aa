package app.deft.catalog

/**
 * Maps (a) native bridge method → runtime Capability and (b) native bridge event → the set of
 * Capabilities that allow receiving it.
 */
object BridgeCatalog {

    /**
     * Describes one capability as a plain value holder; the methods and events lists here are
     * separate from the static maps below, and nothing in this object checks that they agree.
     * confirmEach defaults to false when omitted.
     */
    data class CapInfo(
        val id: String,
        val kind: String,
        val risk: String,
        val methods: List<String>,
        val events: List<String>,
        val summary: String,
        val confirmEach: Boolean = false,
    )

    /**
     * Both fields have defaults, so an empty instance is valid; the default minWebView of 124
     * matches MIN_WEBVIEW_MAJOR.
     */
    data class CatalogFile(
        val minWebView: Int = 124,
        val capabilities: Map<String, CapInfo> = emptyMap(),
    )

    /**
     * Relative asset path for the JSON catalog; the lookups in this object never read it and rely
     * only on the in-code maps below.
     */
    const val ASSET_PATH = "agent/bridge-catalog.json"
    /**
     * Minimum WebView major version, as a compile-time constant with the same value as the
     * CatalogFile default.
     */
    const val MIN_WEBVIEW_MAJOR = 124

    // --- Static method → capability map ---

    private val methodToCap = buildMap<String, Capability> {
        // Local helper inside the buildMap builder that puts each method name with the given
        // capability. Because put replaces an existing key, a method named in two calls keeps only
        // the capability from the later call.
        fun M(cap: Capability, vararg methods: String) { methods.forEach { put(it, cap) } }

        // contacts
        M(Capability.CONTACTS_READ, "contacts.list", "contacts.search", "contacts.get")
        M(Capability.CONTACTS_WRITE, "contacts.create", "contacts.update", "contacts.delete")

        // messages
        M(Capability.SMS_READ, "sms.listThreads", "sms.listMessages")
        M(Capability.SMS_WRITE, "sms.markRead", "sms.delete")
        M(Capability.SMS_SEND, "sms.send", "sms.sendMms")

        // telephony
        M(Capability.CALLS_PLACE, "telephony.call", "telephony.listSims")
        // telephony.listSims is gated by CALLS_PLACE, not by a separate read capability.
        M(Capability.CALLS_BLOCK, "telephony.blockedList", "telephony.block", "telephony.unblock")
        M(Capability.USSD, "telephony.ussd")
        // CALLS_CONTROL gates these call-handling methods and also the telephony.incoming, state
        // and ended events in the event map.
        M(Capability.CALLS_CONTROL, "telephony.answer", "telephony.reject", "telephony.end", "telephony.hold", "telephony.dtmf")

        // calllog
        M(Capability.CALLLOG_READ, "telephony.listCalls")
        // Call-log reads and deletes use the telephony namespace but have their own capabilities,
        // separate from the call-placing and blocking ones.
        M(Capability.CALLLOG_WRITE, "telephony.deleteCall")

        // files
        M(Capability.FILES_PICK, "files.pickTree", "files.pickMedia")
        M(Capability.FILES_READ, "files.listVolumes", "files.listDir", "files.stat", "files.read")
        // Every mutating or outward file action, including share and openWith, needs FILES_WRITE.
        // A grant of FILES_READ alone covers only listing, stat and reading.
        M(Capability.FILES_WRITE, "files.write", "files.copy", "files.move", "files.rename", "files.delete", "files.share", "files.openWith", "files.saveAs")

        // calendar
        M(Capability.CALENDAR_READ, "calendar.listCalendars", "calendar.listEvents")
        M(Capability.CALENDAR_WRITE, "calendar.create", "calendar.update", "calendar.delete")

        // alarms
        M(Capability.ALARMS, "alarms.schedule", "alarms.cancel", "alarms.list")

        // notifications
        M(Capability.NOTIFICATIONS_POST, "notify.post", "notify.update", "notify.cancel", "notify.list", "notify.createChannel", "notify.deleteChannel", "notify.listChannels")

        // intents
        M(Capability.INTENTS_OPEN, "intents.open", "intents.share")
        M(Capability.INTENTS_START, "intents.start", "intents.startForResult")

        // display
        M(Capability.DISPLAY, "display.keepScreenOn", "display.setOrientation", "display.print", "display.secure", "display.hideOverlays")

        // torch
        M(Capability.TORCH, "torch.set", "torch.state")

        // pip
        M(Capability.PIP, "pip.enter", "pip.setAuto")

        // sensors
        M(Capability.SENSORS, "sensors.list", "sensors.subscribe", "sensors.unsubscribe", "sensors.stepsToday")

        // system
        M(Capability.SYSTEM_STATS, "system.stats")
        // Reads and changes of audio state share one capability, so granting it for getVolumes
        // also allows setVolume and route.
        M(Capability.AUDIO_CONTROL, "audio.getVolumes", "audio.setVolume", "audio.getRingerMode", "audio.setRingerMode", "audio.devices", "audio.route")
        M(Capability.DND, "dnd.state", "dnd.set", "dnd.requestAccess")

        // network
        M(Capability.NET_LOCAL, "net.discover", "net.discoverStop", "net.resolve", "net.tcpConnect", "net.tcpSend", "net.udpSend", "net.udpListen", "net.close")

        // wifi
        M(Capability.WIFI_SCAN, "wifi.scan", "wifi.info")
        // Wi-Fi is split so that scanning and info need WIFI_SCAN, while opening the panel or
        // suggesting networks needs WIFI_CONTROL.
        M(Capability.WIFI_CONTROL, "wifi.openPanel", "wifi.suggest")

        // apps
        M(Capability.APPS_LIST, "apps.list", "apps.icon")
        M(Capability.APPS_LAUNCH, "apps.launch")
        // usage.stats sits under the apps heading but is gated by USAGE_READ, not APPS_LIST.
        M(Capability.USAGE_READ, "usage.stats")

        // device
        M(Capability.DEVICE_ID, "device.id")

        // keystore
        M(Capability.KEYSTORE, "keystore.generate", "keystore.sign", "keystore.encrypt", "keystore.decrypt", "keystore.list", "keystore.delete")

        // media
        M(Capability.MEDIA_READ, "media.query", "media.thumbnail", "media.read")

        // speech
        M(Capability.TTS, "speech.speak", "speech.stop", "speech.voices")
        M(Capability.SPEECH_RECOGNIZE, "speech.recognize", "speech.cancel")

        // clipboard
        M(Capability.CLIPBOARD_READ, "clipboard.readText")

        // auth
        M(Capability.AUTH_SESSION, "auth.prepare", "auth.start")
        // The passkeys namespace maps to the WEBAUTHN capability; the method prefix and the
        // capability name differ.
        M(Capability.WEBAUTHN, "passkeys.status", "passkeys.create", "passkeys.get")

        // background
        M(Capability.BACKGROUND, "background.done")

        // foreground
        M(Capability.FOREGROUND, "fgs.start", "fgs.update", "fgs.stop")

        // media-session
        M(Capability.MEDIA_SESSION, "media.setMetadata", "media.setState", "media.setActions", "media.release")

        // push
        M(Capability.PUSH, "push.register", "push.unregister", "push.status")

        // location-background
        M(Capability.LOCATION_BACKGROUND, "location.watchBackground", "location.watchStop", "location.geofenceAdd", "location.geofenceRemove", "location.geofenceList")

        // accounts
        M(Capability.ACCOUNTS_OWN, "accounts.add", "accounts.list", "accounts.remove", "accounts.requestSync", "accounts.setPeriodicSync")
        // accounts.listAll has its own ACCOUNTS_READ capability, apart from accounts.list under
        // ACCOUNTS_OWN.
        M(Capability.ACCOUNTS_READ, "accounts.listAll")

        // notification-listener
        M(Capability.NOTIFICATIONS_LISTEN, "notifications.active", "notifications.dismiss", "notifications.reply", "notifications.open")

        // accessibility
        M(Capability.ACCESSIBILITY, "a11y.windowTree", "a11y.perform", "a11y.gesture", "a11y.global")

        // admin
        M(Capability.DEVICE_ADMIN, "admin.lockNow", "admin.status")

        // ime
        M(Capability.IME, "ime.commitText", "ime.deleteBefore", "ime.sendKey", "ime.setComposing", "ime.finishComposing", "ime.hide", "ime.switchKeyboard", "ime.setHeight")

        // screening
        M(Capability.CALLS_SCREEN, "calls.screenRespond")

        // clipboard-watch
        M(Capability.CLIPBOARD_WATCH, "clipboard.watchStart", "clipboard.watchStop")

        // tiles
        M(Capability.TILES, "tiles.request", "tiles.update", "tiles.release")

        // widgets
        M(Capability.WIDGETS, "widgets.update", "widgets.remove", "widgets.list")

        // share-in
        M(Capability.SHARE_RECEIVE, "intents.readShare")

        // nfc
        M(Capability.NFC_READ, "nfc.read", "nfc.scanStart", "nfc.scanStop")
        // NFC is spread over five capabilities. For example, capabilityFor("nfc.writeNdef")
        // returns NFC_WRITE, so a session holding only NFC_READ does not get it through this map.
        M(Capability.NFC_WRITE, "nfc.writeNdef", "nfc.makeReadOnly")
        M(Capability.NFC_TECH, "nfc.transceive")
        M(Capability.NFC_HCE, "nfc.hceRegister", "nfc.hceUnregister", "nfc.hceRespond")
        M(Capability.NFC_HCE_PAYMENT, "nfc.paymentRegister", "nfc.paymentUnregister", "nfc.paymentRespond")

        // usb
        M(Capability.USB, "usb.list", "usb.requestPermission", "usb.open", "usb.close", "usb.claimInterface", "usb.releaseInterface", "usb.controlTransfer", "usb.bulkTransfer", "usb.interruptTransfer")

        // bluetooth-spp
        M(Capability.BLUETOOTH_SERIAL, "bluetooth.sppConnect", "bluetooth.sppWrite", "bluetooth.sppClose", "bluetooth.sppStatus", "bluetooth.sppListen", "bluetooth.sppListenStop")

        // bluetooth-ble
        M(Capability.BLUETOOTH_BLE_PERIPHERAL, "bluetooth.bleAdvertiseStart", "bluetooth.bleAdvertiseStop",
          "bluetooth.bleServerAddService", "bluetooth.bleServerRemoveService", "bluetooth.bleServerClear",
          "bluetooth.bleServerNotify", "bluetooth.bleServerRespond")
        // The BLE central methods are collected in a list and put in a loop. Each put has the same
        // effect as an M call with BLUETOOTH_BLE_CENTRAL.
        val exclusivelyBle = listOf(
            "bluetooth.bleState", "bluetooth.bleEnable",
            "bluetooth.bleScanStart", "bluetooth.bleScanStop",
            "bluetooth.bleBonded", "bluetooth.bleCreateBond", "bluetooth.bleRemoveBond",
            "bluetooth.bleConnect", "bluetooth.bleDisconnect", "bluetooth.bleDiscover",
            "bluetooth.bleServices", "bluetooth.bleRead", "bluetooth.bleWrite",
            "bluetooth.bleReadDescriptor", "bluetooth.bleWriteDescriptor",
            "bluetooth.bleNotifyStart", "bluetooth.bleNotifyStop",
            "bluetooth.bleRequestMtu", "bluetooth.bleReadRssi",
            "bluetooth.bleConnectionPriority", "bluetooth.bleSetPhy", "bluetooth.bleRefreshCache",
            "bluetooth.bleReliableWriteBegin", "bluetooth.bleReliableWriteExecute", "bluetooth.bleReliableWriteAbort",
        )
        // Runs inside the builder, so these entries are in methodToCap before the map is frozen.
        exclusivelyBle.forEach { put(it, Capability.BLUETOOTH_BLE_CENTRAL) }
    }

    // --- Static event → capabilities map (an event may be allowed by several capabilities) ---

    private val eventToCaps: Map<String, Set<Capability>> = buildMap<String, MutableSet<Capability>> {
        // getOrPut creates an empty set the first time an event name is seen, then adds the
        // capability. A repeated pair collapses in the set, and an event named under several
        // capabilities gathers all of them. The map is exposed through a read-only Map of Set
        // type.
        fun E(cap: Capability, vararg events: String) { events.forEach { getOrPut(it) { mutableSetOf() } += cap } }

        E(Capability.CONTACTS_READ, "contacts.changed")
        E(Capability.SMS_READ, "sms.received", "sms.mmsReceived", "sms.composeRequested")
        E(Capability.CALLS_CONTROL, "telephony.incoming", "telephony.state", "telephony.ended")
        E(Capability.ALARMS, "alarms.fired")
        E(Capability.NOTIFICATIONS_POST, "notify.action")
        // intents.viewReceived is listed here and again under ROLE_BROWSER, so its set holds both
        // SHARE_RECEIVE and ROLE_BROWSER.
        E(Capability.SHARE_RECEIVE, "intents.shareReceived", "intents.viewReceived")
        E(Capability.NFC_READ, "nfc.tag")
        E(Capability.NFC_HCE, "nfc.hceCommand", "nfc.hceDeactivated")
        E(Capability.USB, "usb.disconnected")
        E(Capability.BLUETOOTH_SERIAL, "bluetooth.sppData", "bluetooth.sppConnection")
        E(Capability.BLUETOOTH_BLE_CENTRAL, "bluetooth.bleScanResult", "bluetooth.bleConnection",
          "bluetooth.bleCharacteristic", "bluetooth.bleMtu", "bluetooth.blePhy",
          "bluetooth.bleAdapter", "bluetooth.bleBond")
        E(Capability.BLUETOOTH_BLE_PERIPHERAL, "bluetooth.bleAdvertise", "bluetooth.bleServerConnection",
          "bluetooth.bleServerService", "bluetooth.bleServerReadRequest", "bluetooth.bleServerWriteRequest")
        E(Capability.NOTIFICATIONS_LISTEN, "notifications.posted", "notifications.removed")
        E(Capability.ACCESSIBILITY, "a11y.event")
        E(Capability.CLIPBOARD_WATCH, "clipboard.changed")
        E(Capability.LOCATION_BACKGROUND, "location.fix", "location.geofence")
        E(Capability.NFC_HCE_PAYMENT, "nfc.paymentCommand", "nfc.paymentDeactivated")
        // ROLE_BROWSER, ROLE_ASSISTANT and WALLPAPER appear only in this event map. methodsFor on
        // any of them returns an empty list, and none of them gates a method.
        E(Capability.ROLE_BROWSER, "intents.viewReceived")
        E(Capability.ROLE_ASSISTANT, "assist.invoked")
        E(Capability.WALLPAPER, "wallpaper.touch", "wallpaper.offsets")
        // IME gates both the ime.* methods and these lifecycle events.
        E(Capability.IME, "ime.start", "ime.finish")
        E(Capability.CALLS_SCREEN, "calls.screening")
        E(Capability.PIP, "pip.changed")
        E(Capability.SENSORS, "sensors.reading")
        E(Capability.TTS, "speech.done", "speech.error")
        E(Capability.SPEECH_RECOGNIZE, "speech.partial")
        E(Capability.TILES, "tile.clicked")
        E(Capability.NET_LOCAL, "net.found", "net.lost", "net.data", "net.closed")
        E(Capability.BACKGROUND, "background.trigger")
        E(Capability.FOREGROUND, "fgs.stopped")
        E(Capability.MEDIA_SESSION, "media.action")
        // The push events share the PUSH capability that also gates push.register, unregister and
        // status.
        E(Capability.PUSH, "push.message", "push.endpointChanged", "push.unregistered")
    }

    /** Events that do NOT require a runtime capability to receive.
     *  Unmapped events are denied by [eventAllowed]; events listed here are allowed without a capability check. */
    val UNGATED_EVENTS: Set<String> = emptySet()

    /** Map a bridge method to its runtime Capability (null = ungated/unknown). */
    fun capabilityFor(method: String): Capability? = methodToCap[method]

    /** Map a bridge event to the set of Capabilities required to receive it. */
    fun capabilitiesForEvent(event: String): Set<Capability> = eventToCaps[event] ?: emptySet()

    /** All events known to the catalog. */
    fun allEvents(): Set<String> = eventToCaps.keys

    /** Whether a given event is allowed given the session's grant set. Fail-closed: unmapped
     *  events are denied unless explicitly in UNGATED_EVENTS. */
    fun eventAllowed(event: String, allowed: Set<Capability>): Boolean {
        // UNGATED_EVENTS is checked first so that a listed event passes even when it also appears
        // in the event map. While the set is empty, this branch is never taken.
        if (UNGATED_EVENTS.contains(event)) return true
        // An unmapped event yields an empty set from capabilitiesForEvent.
        val required = capabilitiesForEvent(event)
        // Passing any one capability in the event's set is enough, because the check is OR, not
        // AND. For example, eventAllowed("intents.viewReceived", setOf(ROLE_BROWSER)) returns
        // true. An unmapped event has an empty set, and any on an empty set returns false, so that
        // event is denied.
        return required.any { it in allowed }
    }

    /** Methods for one capability, sorted. */
    fun methodsFor(cap: Capability): List<String> = methodToCap.filter { it.value == cap }.keys.sorted()

    /** Every method in the catalog. */
    fun allMethods(): Set<String> = methodToCap.keys
}
