/*
 * Defines the fixed set of capabilities, with each entry holding its string id, kind, default
 * grant and risk tier, plus optional per-use confirmation, an exclusive group and warning text.
 * All lookups go through the id string. fromId scans entries in declaration order,
 * parseManifestList turns a manifest id list into entries or fails on the first unknown one, and
 * migrateStoredId translates ids saved earlier, fanning old aggregates out into several entries
 * and dropping retired ones. The top-level helpers treat every GrantLevel except DENIED as
 * granted, count a row as a user denial only when its level text is "DENIED" and its flag is set,
 * and cut an id at its first dot.
 */
package app.deft.catalog

/**
 * The id is the only key the lookups match, so ids must stay unique; a renamed id is found again
 * only through a migrateStoredId branch for the old text. Every entry keeps defaultGrant at
 * WHILE_USING and available at true. exclusiveGroup stays null and warning stays an empty string
 * unless an entry sets them.
 */
enum class Capability(
    val id: String,
    val kind: CapabilityKind,
    val title: String,
    val description: String,
    val defaultGrant: GrantLevel,
    val risk: Risk,
    val confirmEach: Boolean = false,
    val exclusiveGroup: String? = null,
    val warning: String = "",
    // A grant for this capability keeps a notification up while it is active.
    val persistentWhileActive: Boolean = false,
    // Whether this capability's backend can work on this device.
    val available: Boolean = true,
) {
    /**
     * One of the STANDARD entries. migrateStoredId turns the old stored id "geolocation" into this
     * entry. Because the id has no dot, methodPrefix returns "location", the same prefix
     * LOCATION_BACKGROUND gives.
     */
    LOCATION(
        id = "location",
        kind = CapabilityKind.STANDARD,
        title = "Your location",
        description = "Browser geolocation API. The launcher intercepts the permission prompt.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * The old stored aggregate "media" fans out to this entry and MICROPHONE, in that order, and
     * not to MEDIA_READ.
     */
    CAMERA(
        id = "camera",
        kind = CapabilityKind.STANDARD,
        title = "Camera",
        description = "getUserMedia camera. The launcher intercepts the WebView permission prompt.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * methodPrefix on an id without a dot returns the whole id, so this entry gives "microphone".
     */
    MICROPHONE(
        id = "microphone",
        kind = CapabilityKind.STANDARD,
        title = "Microphone",
        description = "getUserMedia microphone. The launcher intercepts the WebView permission prompt.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * The stored aggregate "contacts" expands to this entry and CONTACTS_WRITE. Both give
     * methodPrefix "contacts", so the prefix alone cannot tell reading from writing.
     */
    CONTACTS_READ(
        id = "contacts.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read contacts",
        description = "List and search entries in your address book.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * Unlike the SMS and calls entries, this one sets no exclusiveGroup, so the field stays null.
     */
    CONTACTS_WRITE(
        id = "contacts.write",
        kind = CapabilityKind.BRIDGE,
        title = "Change contacts",
        description = "Create, update, or delete entries in your address book.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * This is the first of three entries sharing exclusiveGroup "sms". The stored aggregate "sms"
     * expands to exactly these three, so a migrated grant covers the whole group.
     */
    SMS_READ(
        id = "sms.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read SMS",
        description = "Read SMS threads and messages. Deft must be the default SMS app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "sms",
    ),
    /**
     * Same "sms" group as its neighbours, but without confirmEach, which among the three is set
     * only on SMS_SEND.
     */
    SMS_WRITE(
        id = "sms.write",
        kind = CapabilityKind.BRIDGE,
        title = "Change SMS",
        description = "Mark messages read or delete them.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "sms",
    ),
    /**
     * confirmEach is a Boolean on the entry, separate from GrantLevel.CONFIRM_EACH. Only this
     * entry, CALLS_PLACE and USSD set it, while their defaultGrant stays WHILE_USING.
     */
    SMS_SEND(
        id = "sms.send",
        kind = CapabilityKind.BRIDGE,
        title = "Send SMS",
        description =
            "Send SMS or MMS. Sends you tap for go straight out; any other send asks you first.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        confirmEach = true,
        exclusiveGroup = "sms",
    ),
    /**
     * Starts the "calls" exclusiveGroup: this entry, CALLS_CONTROL, CALLLOG_READ and
     * CALLLOG_WRITE. These are the same four entries that the stored id "telephony" expands to.
     */
    CALLS_PLACE(
        id = "calls.place",
        kind = CapabilityKind.BRIDGE,
        title = "Place calls",
        description = "Place a cellular call. Calls you tap for go straight out; any other call asks you first. Deft must be the default dialer.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        confirmEach = true,
        exclusiveGroup = "calls",
    ),
    /**
     * In the "calls" group but, unlike CALLS_PLACE, without confirmEach.
     */
    CALLS_CONTROL(
        id = "calls.control",
        kind = CapabilityKind.BRIDGE,
        title = "Control calls",
        description = "Answer, reject, hold, or send DTMF on an in-progress call.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "calls",
    ),
    /**
     * methodPrefix gives "calllog" while the group is "calls", so group names and id prefixes are
     * independent strings.
     */
    CALLLOG_READ(
        id = "calllog.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read call log",
        description = "Read a limited call history.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "calls",
    ),
    /**
     * Last of the four entries that migrateStoredId returns for "telephony".
     */
    CALLLOG_WRITE(
        id = "calllog.write",
        kind = CapabilityKind.BRIDGE,
        title = "Change call log",
        description = "Delete call-log entries.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "calls",
    ),
    /**
     * The stored aggregate "files" expands to this entry, FILES_READ and FILES_WRITE. Only this
     * one is MEDIUM; the other two are HIGH.
     */
    FILES_PICK(
        id = "files.pick",
        kind = CapabilityKind.BRIDGE,
        title = "Pick files and folders",
        description = "Open the system picker for a folder or media items.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * Shares methodPrefix "files" with FILES_PICK and FILES_WRITE.
     */
    FILES_READ(
        id = "files.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read files",
        description = "List and read files in folders you have allowed.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * None of the three files entries sets an exclusiveGroup.
     */
    FILES_WRITE(
        id = "files.write",
        kind = CapabilityKind.BRIDGE,
        title = "Write files",
        description = "Create, change, delete, or share files in folders you have allowed.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * The stored aggregate "calendar" expands to this entry and CALENDAR_WRITE, in that order.
     */
    CALENDAR_READ(
        id = "calendar.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read calendar",
        description = "List calendars and events.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    CALENDAR_WRITE(
        id = "calendar.write",
        kind = CapabilityKind.BRIDGE,
        title = "Change calendar",
        description = "Create, update, or delete events.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * "alarms" is both the current id and a stored id that migrateStoredId maps straight back to
     * this entry.
     */
    ALARMS(
        id = "alarms",
        kind = CapabilityKind.BRIDGE,
        title = "Schedule reminders",
        description = "Schedule launcher-owned reminders that fire when the WebView is closed.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * Two old stored ids, "notify" and "notifications", both migrate to this entry.
     * NOTIFICATIONS_LISTEN shares methodPrefix "notifications" but is reached only through its own
     * id.
     */
    NOTIFICATIONS_POST(
        id = "notifications.post",
        kind = CapabilityKind.BRIDGE,
        title = "Post notifications",
        description = "Post a notification that opens this app when tapped. Not Web Push.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * The stored aggregate "intents" expands to this entry and SHARE_RECEIVE. It does not include
     * INTENTS_START, even though INTENTS_START has the same methodPrefix "intents".
     */
    INTENTS_OPEN(
        id = "intents.open",
        kind = CapabilityKind.BRIDGE,
        title = "Open links",
        description = "Open http(s), mailto, geo, tel, and sms links via the system chooser.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * methodPrefix gives "share", not "intents", even though this entry is one target of the
     * stored "intents".
     */
    SHARE_RECEIVE(
        id = "share.receive",
        kind = CapabilityKind.BRIDGE,
        title = "Receive shares",
        description = "Receive Android shares into this app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * The stored aggregate "nfc" expands to this entry alone; migration adds none of the write,
     * tech or HCE entries.
     */
    NFC_READ(
        id = "nfc.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read NFC tags",
        description = "One-shot read of an NFC tag ID and optional NDEF text.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * methodPrefix gives "nfc", as it does for every NFC entry, including NFC_HCE_PAYMENT.
     */
    NFC_WRITE(
        id = "nfc.write",
        kind = CapabilityKind.BRIDGE,
        title = "Write NFC tags",
        description = "Write NDEF records to a tag you tap, and lock a tag read-only (always asks first).",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * HIGH risk, while NFC_READ and NFC_WRITE are MEDIUM.
     */
    NFC_TECH(
        id = "nfc.tech",
        kind = CapabilityKind.BRIDGE,
        title = "Talk to NFC cards",
        description = "Send raw commands to a tapped card (IsoDep, MIFARE, NfcA/B/F/V), e.g. transit or ID cards.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * Its exclusiveGroup "nfc.hce" is the same text as its id and differs from NFC_HCE_PAYMENT's
     * "hce-payment", so the two entries sit in separate groups.
     */
    NFC_HCE(
        id = "nfc.hce",
        kind = CapabilityKind.BRIDGE,
        title = "Act as an NFC card",
        description = "Answer NFC readers as a contactless card while the app is open. One app at a time.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        exclusiveGroup = "nfc.hce",
    ),
    /**
     * The stored id "usb" maps back to this entry.
     */
    USB(
        id = "usb",
        kind = CapabilityKind.BRIDGE,
        title = "USB host devices",
        description = "List attached USB devices and open one you choose.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * The stored aggregate "bluetooth" expands to this entry, BLUETOOTH_BLE_CENTRAL and
     * BLUETOOTH_BLE_PERIPHERAL, in that order.
     */
    BLUETOOTH_SERIAL(
        id = "bluetooth.serial",
        kind = CapabilityKind.BRIDGE,
        title = "Bluetooth Classic serial",
        description = "Connect over Bluetooth Classic SPP.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * methodPrefix cuts only at the first dot, so "bluetooth.ble.central" gives "bluetooth", the
     * same prefix as the other two Bluetooth entries.
     */
    BLUETOOTH_BLE_CENTRAL(
        id = "bluetooth.ble.central",
        kind = CapabilityKind.BRIDGE,
        title = "Bluetooth LE central",
        description = "Scan, connect, and talk to BLE peripherals. Scan results include nearby addresses.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    BLUETOOTH_BLE_PERIPHERAL(
        id = "bluetooth.ble.peripheral",
        kind = CapabilityKind.BRIDGE,
        title = "Bluetooth LE peripheral",
        description = "Advertise and run a GATT server. One app at a time for advertise/server/bonding.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    TILES(
        id = "tiles",
        kind = CapabilityKind.BRIDGE,
        title = "Quick Settings tile",
        description = "Offer a tile in Quick Settings; Android asks you before adding it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * methodPrefix gives "widgets", the same text that comes before the dot in the "widgets.list",
     * "widgets.update" and "widgets.remove" method names that WidgetsModule answers.
     */
    WIDGETS(
        id = "widgets",
        kind = CapabilityKind.BRIDGE,
        title = "Home widgets",
        description = "Show up to three small cards on your Home screen.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    TORCH(
        id = "torch",
        kind = CapabilityKind.BRIDGE,
        title = "Flashlight",
        description = "Turn the camera flashlight on and off while the app is open.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    PIP(
        id = "pip",
        kind = CapabilityKind.BRIDGE,
        title = "Picture-in-picture",
        description = "Keep showing the app in a small window when you leave it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    SENSORS(
        id = "sensors",
        kind = CapabilityKind.BRIDGE,
        title = "Motion and environment sensors",
        description =
            "Read step count, light, pressure, proximity, compass and humidity while the app is open.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    SYSTEM_STATS(
        id = "system.stats",
        kind = CapabilityKind.BRIDGE,
        title = "Device status",
        description = "Read memory, battery, temperature and storage figures of this phone.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * The enum name differs from the id. Only "speech.tts" resolves through fromId; "TTS" or "tts"
     * gives null.
     */
    TTS(
        id = "speech.tts",
        kind = CapabilityKind.BRIDGE,
        title = "Read text aloud",
        description = "Speak text with the phone's voice.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * Shares methodPrefix "speech" with TTS but carries a higher risk, MEDIUM against LOW.
     */
    SPEECH_RECOGNIZE(
        id = "speech.recognize",
        kind = CapabilityKind.BRIDGE,
        title = "Speech to text",
        description = "Turn what you say into text. Uses the microphone while listening.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    AUDIO_CONTROL(
        id = "audio.control",
        kind = CapabilityKind.BRIDGE,
        title = "Volume and audio output",
        description =
            "Read and change volumes, the ringer mode and whether sound plays on the speaker.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    KEYSTORE(
        id = "keystore",
        kind = CapabilityKind.BRIDGE,
        title = "Secure keys",
        description =
            "Create keys that never leave this phone, optionally locked by your fingerprint or face.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * methodPrefix "media" is the same text as the old stored id "media". migrateStoredId checks
     * its explicit branch first, so that stored id becomes CAMERA and MICROPHONE, never this
     * entry.
     */
    MEDIA_READ(
        id = "media.read",
        kind = CapabilityKind.BRIDGE,
        title = "Photos, videos and music",
        description = "See all photos, videos and audio files on this phone.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * Not part of the "intents" migration fan-out; this entry is reached only through its own id.
     */
    INTENTS_START(
        id = "intents.start",
        kind = CapabilityKind.BRIDGE,
        title = "Use other apps",
        description =
            "Ask another app to do something, like take a photo, pick a contact or add an event. You choose the app each time.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * STANDARD, unlike the BRIDGE entries around it.
     */
    PAYMENTS_REQUEST(
        id = "payments.request",
        kind = CapabilityKind.STANDARD,
        title = "Pay with installed apps",
        description = "Let the app ask an installed payment app on this phone to pay.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * methodPrefix gives "calls", as for CALLS_PLACE and CALLS_CONTROL, yet this entry has no
     * exclusiveGroup, so it is outside the "calls" group.
     */
    CALLS_BLOCK(
        id = "calls.block",
        kind = CapabilityKind.BRIDGE,
        title = "Blocked numbers",
        description = "See, block and unblock phone numbers. Deft must be the default phone app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * methodPrefix gives "telephony", the same text as the old stored id. Yet
     * migrateStoredId("telephony") returns the four calls entries, not this one. This is one of
     * the three confirmEach entries.
     */
    USSD(
        id = "telephony.ussd",
        kind = CapabilityKind.BRIDGE,
        title = "Carrier codes",
        description =
            "Send codes such as *100# to your mobile carrier and read the reply. Each code asks you first.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        confirmEach = true,
    ),
    /**
     * First SPECIAL entry. Every SPECIAL entry sets a warning and no other entry does, so a
     * non-empty warning and Risk.SPECIAL always go together. This one has no exclusiveGroup.
     */
    APPS_LIST(
        id = "apps.list",
        kind = CapabilityKind.BRIDGE,
        title = "See your installed apps",
        description = "See the list of apps installed on this phone.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        warning =
            "The list of your apps says a lot about you, such as your bank, health or dating apps. Only allow this for an app you trust.",
    ),
    /**
     * This entry is the only member of exclusiveGroup "usage".
     */
    USAGE_READ(
        id = "usage.read",
        kind = CapabilityKind.BRIDGE,
        title = "See how you use your phone",
        description = "See which apps you used, when, and for how long.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "usage",
        warning =
            "This shows when and how long you use each app, day by day. Only one app at a time can have this.",
    ),
    /**
     * One of three entries with persistentWhileActive, together with ACCESSIBILITY and
     * LOCATION_BACKGROUND. Its group "notif-listener" has no other member.
     */
    NOTIFICATIONS_LISTEN(
        id = "notifications.listen",
        kind = CapabilityKind.BRIDGE,
        title = "Read all your notifications",
        description = "Read, dismiss and reply to notifications from all your apps.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "notif-listener",
        warning =
            "This app will see every notification you get, including private messages and sign-in codes from your bank. Only one app at a time can have this, and you see a notification while it is in use.",
        persistentWhileActive = true,
    ),
    /**
     * Sets persistentWhileActive and the one-member group "a11y".
     */
    ACCESSIBILITY(
        id = "accessibility",
        kind = CapabilityKind.BRIDGE,
        title = "See and control your screen",
        description = "See what is on screen in any app, and tap, type and scroll for you.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "a11y",
        warning =
            "This is the strongest power on the phone. The app can read everything you see, including what you type, and act for you in any app. Only allow it for an app made to help you use the phone. Only one app at a time can have this, and you see a notification while it is on.",
        persistentWhileActive = true,
    ),
    /**
     * Shares methodPrefix "clipboard" with CLIPBOARD_READ, which is only MEDIUM and carries no
     * warning.
     */
    CLIPBOARD_WATCH(
        id = "clipboard.watch",
        kind = CapabilityKind.BRIDGE,
        title = "Watch what you copy",
        description = "See each new thing you copy while the app is open, without you pasting it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        warning =
            "Anything you copy while the app is open, such as passwords or codes, goes to this app at once.",
    ),
    /**
     * Shares methodPrefix "accounts" with ACCOUNTS_OWN, a MEDIUM entry without a warning.
     */
    ACCOUNTS_READ(
        id = "accounts.read",
        kind = CapabilityKind.BRIDGE,
        title = "See accounts on this phone",
        description = "See the accounts added on this phone, such as email addresses.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        warning =
            "This shows which accounts and email addresses are on this phone. That can be enough to know who you are.",
    ),
    /**
     * BRIDGE while LOCATION is STANDARD. It sets persistentWhileActive without any exclusiveGroup.
     */
    LOCATION_BACKGROUND(
        id = "location.background",
        kind = CapabilityKind.BRIDGE,
        title = "Your location all the time",
        description =
            "Get your location after you leave the app: follow a route while it keeps running, and know when you arrive at or leave places it marks.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        warning =
            "The app can follow where you go all day, not only while you look at it. You see a notification while it does this.",
        persistentWhileActive = true,
    ),
    /**
     * methodPrefix still gives "nfc", even though its group is unrelated to NFC_HCE's group.
     */
    NFC_HCE_PAYMENT(
        id = "nfc.hce.payment",
        kind = CapabilityKind.BRIDGE,
        title = "Tap to pay",
        description =
            "Act as a contactless payment card at card readers while the app is open and the phone is unlocked.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "hce-payment",
        warning =
            "The app can act as a contactless card at payment terminals, and tapping your phone may pay with it. Only one app at a time can have this. Android also asks you to make Deft your default payment app; to undo it, remove the permission here, or pick another app in Android Settings under Contactless payments.",
        available = true,
    ),
    DND(
        id = "dnd",
        kind = CapabilityKind.BRIDGE,
        title = "Do Not Disturb",
        description = "Turn Do Not Disturb on or off and read whether it is on.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * methodPrefix "network" is shared with NETWORK_USER, while NET_LOCAL and NET_SOCKETS give a
     * different prefix, "net".
     */
    NETWORK_OPEN(
        id = "network.open",
        kind = CapabilityKind.STANDARD,
        title = "Any website",
        description = "Connect to any website or server on the internet, and show pictures and videos from it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    NETWORK_USER(
        id = "network.user",
        kind = CapabilityKind.STANDARD,
        title = "Servers you add",
        description = "Connect to servers you add yourself in Settings, such as your own home server.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    WASM(
        id = "wasm",
        kind = CapabilityKind.STANDARD,
        title = "Run WebAssembly",
        description = "Run compiled code (WebAssembly) shipped inside the app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    WEB_EMBED(
        id = "web.embed",
        kind = CapabilityKind.STANDARD,
        title = "Code from other sites",
        description =
            "Load code and embedded pages from the sites listed below, such as a payment form. That code runs inside this app with all of its permissions.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * migrateStoredId drops the old stored id "storage" rather than mapping it here, even though
     * this entry's methodPrefix is "storage".
     */
    STORAGE_LARGE(
        id = "storage.large",
        kind = CapabilityKind.STANDARD,
        title = "More storage",
        description =
            "Let this app store more than the usual limit, up to the free space on the phone.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    /**
     * BRIDGE while NET_SOCKETS is STANDARD, though both give methodPrefix "net".
     */
    NET_LOCAL(
        id = "net.local",
        kind = CapabilityKind.BRIDGE,
        title = "Devices on your network",
        description =
            "Find devices and services on your Wi-Fi or home network, and talk to them over TCP or UDP.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    NET_SOCKETS(
        id = "net.sockets",
        kind = CapabilityKind.STANDARD,
        title = "Internet connections",
        description =
            "Open direct TCP or UDP connections to servers on the internet, not only web pages. Also needs Any website.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        available = true,
    ),
    /**
     * Shares methodPrefix "wifi" with WIFI_CONTROL; neither sets an exclusiveGroup.
     */
    WIFI_SCAN(
        id = "wifi.scan",
        kind = CapabilityKind.BRIDGE,
        title = "Nearby Wi-Fi networks",
        description =
            "List the Wi-Fi networks in range and the name and signal of the one this phone is using. Also needs Your location.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        available = true,
    ),
    WIFI_CONTROL(
        id = "wifi.control",
        kind = CapabilityKind.BRIDGE,
        title = "Wi-Fi networks to join",
        description =
            "Open the Wi-Fi settings and suggest Wi-Fi networks for this phone to join. You confirm each network first.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
        available = true,
    ),
    /**
     * methodPrefix "apps" is shared with APPS_LIST, which is SPECIAL while this one is MEDIUM.
     */
    APPS_LAUNCH(
        id = "apps.launch",
        kind = CapabilityKind.BRIDGE,
        title = "Open other apps",
        description = "Open an app installed on this phone from this app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * methodPrefix "device" is shared with DEVICE_ADMIN.
     */
    DEVICE_ID(
        id = "device.id",
        kind = CapabilityKind.BRIDGE,
        title = "A device id for this app",
        description =
            "A number that stays the same each time this app opens on this phone. Other apps cannot see it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    AUTH_SESSION(
        id = "auth.session",
        kind = CapabilityKind.BRIDGE,
        title = "Sign in with a website",
        description = "Open a sign-in page in your browser and bring the result back to this app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    WEBAUTHN(
        id = "webauthn",
        kind = CapabilityKind.BRIDGE,
        title = "Passkeys",
        description = "Create and use passkeys for this app's own website, after the website allows it.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
        available = true,
    ),
    /**
     * MEDIUM, while FOREGROUND below is HIGH.
     */
    BACKGROUND(
        id = "background",
        kind = CapabilityKind.BRIDGE,
        title = "Run in the background",
        description = "Run short tasks when something happens, even when the app is closed (up to 30 seconds each).",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    FOREGROUND(
        id = "foreground",
        kind = CapabilityKind.BRIDGE,
        title = "Keep running",
        description = "Keep running with a notification after you leave the app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.HIGH,
    ),
    /**
     * methodPrefix gives "media", as for MEDIA_READ and MEDIA_DRM.
     */
    MEDIA_SESSION(
        id = "media.session",
        kind = CapabilityKind.BRIDGE,
        title = "Media controls",
        description = "Show what is playing on the lock screen and react to headphone and Bluetooth buttons.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    PUSH(
        id = "push",
        kind = CapabilityKind.BRIDGE,
        title = "Push messages",
        description = "Get messages from the app's server through a push app such as ntfy, even when the app is closed.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
        available = true,
    ),
    ACCOUNTS_OWN(
        id = "accounts.own",
        kind = CapabilityKind.BRIDGE,
        title = "Its own accounts",
        description = "Add accounts for this app to the phone's account list, and sync them in the background now and then.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
        available = true,
    ),
    /**
     * methodPrefix "role" is shared only with ROLE_ASSISTANT. WALLPAPER, IME and CALLS_SCREEN also
     * use groups starting with "role-", but their ids have other prefixes.
     */
    ROLE_BROWSER(
        id = "role.browser",
        kind = CapabilityKind.BRIDGE,
        title = "Open web links",
        description =
            "Be the phone's browser: web links you tap in other apps go to this app, which gets the address.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "role-browser",
        warning =
            "Every web link you open from other apps, such as links in messages and email, goes to this app, so it sees those addresses. Only one app at a time can have this. Android also asks you to make Deft your browser; to undo that, choose another browser in Android Settings under Default apps.",
    ),
    /**
     * Its group "role-assistant" has no other member, as is true of each SPECIAL group from
     * ROLE_BROWSER onward.
     */
    ROLE_ASSISTANT(
        id = "role.assistant",
        kind = CapabilityKind.BRIDGE,
        title = "Be your assistant",
        description =
            "Open this app when you hold the Home button or use the assistant gesture.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "role-assistant",
        warning =
            "This app opens each time you call the assistant, instead of the phone's own assistant. It does not see your screen or hear you. Only one app at a time can have this. Android also asks you to make Deft your digital assistant; to undo that, choose another one in Android Settings under Default apps.",
    ),
    /**
     * The group "device-admin" uses a hyphen where the id "device.admin" uses a dot, so the two
     * strings never match each other.
     */
    DEVICE_ADMIN(
        id = "device.admin",
        kind = CapabilityKind.BRIDGE,
        title = "Lock your phone",
        description =
            "Lock the screen at once, also when the app is closed, through Deft's device admin. It cannot erase the phone or change your screen lock.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "device-admin",
        warning =
            "This app can lock your screen whenever it wants, at most every 30 seconds. Only one app at a time can have this. Android also asks you to activate Deft as a device admin app; while that is on, Android will not uninstall Deft. Removing this permission turns it off; you can also turn it off in Android Settings under Security, Device admin apps.",
    ),
    /**
     * The group "role-wallpaper" is not the id, which is plain "wallpaper".
     */
    WALLPAPER(
        id = "wallpaper",
        kind = CapabilityKind.BRIDGE,
        title = "Be your wallpaper",
        description =
            "Draw the phone's wallpaper with a page of this app, which also sees where you touch the home screen.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "role-wallpaper",
        warning =
            "This app runs whenever your home screen or lock screen is visible, also when the app is closed, and that uses battery. It sees where you touch the home screen, but not what other apps show. Only one app at a time can have this. Android also asks you to set Deft's live wallpaper. Removing this permission turns it off and Android shows its default wallpaper; to get your own picture back, choose it again in Android Settings under Wallpaper.",
    ),
    IME(
        id = "ime",
        kind = CapabilityKind.BRIDGE,
        title = "Be your keyboard",
        description =
            "Show this app's keyboard page as the phone's keyboard, which types into other apps.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "role-ime",
        warning =
            "This app sees everything you type with this keyboard in any app, such as messages, searches, addresses and card numbers, and it can type for you. Password fields are the exception: there Deft shows its own simple keyboard and the app sees nothing. It also learns which app you are typing in. Only one app at a time can have this. Android also asks you to turn on and choose Deft's keyboard. Removing this permission turns the keyboard off and Android goes back to another one; you can also switch keyboards in Android Settings under Keyboard.",
    ),
    /**
     * The group is "role-call-screening", not "calls", so this entry is separate from the four
     * telephony entries, even though methodPrefix gives "calls".
     */
    CALLS_SCREEN(
        id = "calls.screen",
        kind = CapabilityKind.BRIDGE,
        title = "Screen your calls",
        description =
            "Decide about each incoming call before your phone rings: let it ring, ring silently, or reject it. Also when the app is closed.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.SPECIAL,
        exclusiveGroup = "role-call-screening",
        warning =
            "This app sees who calls you and can silently reject calls, so you may never know someone called. If it also may read your contacts or call log, it sees the caller's number; otherwise it only learns that a call came. If it does not answer within 4 seconds, the call rings as usual. Emergency calls are never sent to it. Only one app at a time can have this. If Deft is not your phone app, Android also asks you to make it your caller ID and spam app; to undo that, choose another one in Android Settings under Default apps.",
    ),
    HAPTICS(
        // `navigator.vibrate` on the WebView.
        id = "haptics",
        kind = CapabilityKind.STANDARD,
        title = "Vibration",
        description = "navigator.vibrate. Short vibrations for feedback.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    DISPLAY(
        id = "display",
        kind = CapabilityKind.BRIDGE,
        title = "Screen control",
        description = "Keep the screen on, lock orientation, print this page, and hide the screen from screenshots and overlays while the app is open.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.LOW,
    ),
    CLIPBOARD_READ(
        id = "clipboard.read",
        kind = CapabilityKind.BRIDGE,
        title = "Read the clipboard",
        description = "Paste text from the clipboard, only right after you tap in the app.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * STANDARD, unlike MEDIA_READ and MEDIA_SESSION, which share its methodPrefix "media".
     */
    MEDIA_DRM(
        id = "media.drm",
        kind = CapabilityKind.STANDARD,
        title = "Protected video",
        description = "Play DRM-protected media (Widevine). The device identifies itself to the license server.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * Last entry, so it comes last in fromId's scan and last in the allowed list of
     * parseManifestList's error message.
     */
    MIDI(
        id = "midi",
        kind = CapabilityKind.STANDARD,
        title = "MIDI devices",
        description = "Web MIDI with system-exclusive messages, for instruments and controllers.",
        defaultGrant = GrantLevel.WHILE_USING,
        risk = Risk.MEDIUM,
    ),
    /**
     * This semicolon ends the entry list; Kotlin requires it before the companion object because
     * the enum has members after its entries.
     */
    ;

    /**
     * Every lookup here compares id strings, never enum names.
     */
    companion object {
        /**
         * Matches the id exactly and case-sensitively: fromId("speech.tts") gives TTS, while
         * fromId("TTS") and fromId("Camera") give null. It is a linear scan, so if two ids were
         * equal, the earlier entry would win.
         */
        fun fromId(id: String): Capability? = entries.firstOrNull { it.id == id }

        // Parse manifest capability ids. A failure carries the first unknown id
        // and the allowed ids.
        fun parseManifestList(ids: List<String>): Result<List<Capability>> {
            // Keeps the manifest order and any repeats, so ["camera", "camera"] yields [CAMERA,
            // CAMERA]; an empty list succeeds with an empty result.
            val out = ArrayList<Capability>()
            for (id in ids) {
                // The first id that fromId cannot resolve aborts the whole parse. For example,
                // ["camera", "cam"] fails naming "cam", and the already parsed CAMERA is not
                // returned. The message lists every entry id, joined with ", " in declaration
                // order.
                val cap =
                    fromId(id)
                        ?: return Result.failure(
                            IllegalArgumentException(
                                "Unknown capability '" +
                                    id +
                                    "'. Allowed: " +
                                    entries.joinToString { it.id },
                            ),
                        )
                out.add(cap)
            }
            // Reached only when every id resolved.
            return Result.success(out)
        }

        // Maps a stored id from older builds to current capabilities:
        // aggregates fan out into their parts, dropped ids map to nothing.
        fun migrateStoredId(id: String): List<Capability> =
            when (id) {
                // Dropped ids.
                "storage", "mail.wakeup", "mail" -> emptyList()
                // Renamed ids.
                "alarms" -> listOf(ALARMS)
                "notify" -> listOf(NOTIFICATIONS_POST)
                // Aggregates split into their parts.
                "contacts" -> listOf(CONTACTS_READ, CONTACTS_WRITE)
                "calendar" -> listOf(CALENDAR_READ, CALENDAR_WRITE)
                "nfc" -> listOf(NFC_READ)
                "sms" -> listOf(SMS_READ, SMS_WRITE, SMS_SEND)
                "usb" -> listOf(USB)
                "geolocation" -> listOf(LOCATION)
                "files" -> listOf(FILES_PICK, FILES_READ, FILES_WRITE)
                "media" -> listOf(CAMERA, MICROPHONE)
                "telephony" -> listOf(CALLS_PLACE, CALLS_CONTROL, CALLLOG_READ, CALLLOG_WRITE)
                "notifications" -> listOf(NOTIFICATIONS_POST)
                "intents" -> listOf(INTENTS_OPEN, SHARE_RECEIVE)
                "bluetooth" ->
                    listOf(
                        BLUETOOTH_SERIAL,
                        BLUETOOTH_BLE_CENTRAL,
                        BLUETOOTH_BLE_PERIPHERAL,
                    )
                // Current ids pass through; unknown ids map to nothing.
                else -> fromId(id)?.let { listOf(it) } ?: emptyList()
            }
    }
}

/** Denied → not granted; everything else (including confirm-each) → granted. */
fun GrantLevel.isGranted(): Boolean = this != GrantLevel.DENIED

/** [isGranted] in the property form. */
val GrantLevel.isGranted: Boolean
    /**
     * A getter for a property named isGranted compiles to a JVM method isGranted(GrantLevel), the
     * same signature as the extension function, so it needs its own JVM name. The call with
     * parentheses resolves to that function, so the property and the function return the same
     * value.
     */
    @JvmName("isGrantedLevel") get() = isGranted()

/** [isGranted] in the plain form. */
@JvmName("isGrantedOf")
fun isGranted(level: GrantLevel): Boolean = level.isGranted()

/** True only for a DENIED row that the user denied explicitly. No row → false. */
fun isUserDenial(rowLevel: String?, rowDeniedByUser: Boolean): Boolean =
    rowLevel == "DENIED" && rowDeniedByUser

/** The part of the capability id before the first '.'. */
fun Capability.methodPrefix(): String = id.substringBefore('.')
