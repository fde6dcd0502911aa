/*
 * Holds a fixed table of argument rules for each bridge method name, checks incoming JSON argument
 * objects against it, and builds short prompt text for a few sensitive calls. validate looks up
 * the method's schema and falls back to an empty one when the method is not listed. It first
 * confirms that each required key is present. It then walks every argument: primitive values are
 * read as text and length-capped, and keys with an array cap must hold an array of bounded size.
 * It returns the first problem as a message, or null when all checks pass. confirmSummary does not
 * call validate; it reads the same argument object to fill a per-method sentence, and falls back
 * to the method name. All state is read-only and built once when the object initialises.
 */
package app.deft.bridge

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Per-method argument schemas: required keys, per-field string-length caps and array caps, plus the confirmation summaries for sensitive calls. */
object BridgeArgs {

  /**
   * Cap shared by identifier-like and name fields across the table. Several id fields use narrower
   * literals such as 64, 32 or 20 instead, so changing this value does not affect those fields.
   */
  private const val SHORT = 256        // ids, names, aliases
  /**
   * Serves two roles. It is an explicit cap for paths, URLs and intent data, and in validate it is
   * also the fallback cap for any primitive argument whose key has no stringMax entry. That
   * fallback covers every argument of a method missing from the table, so raising this value
   * loosens all of those at once.
   */
  private const val DEFAULT_STRING = 8192
  /**
   * Shared by the SMS/MMS bodies, the alarm body and the notification post/update bodies. Calendar
   * descriptions use a separate literal 4096 and will not follow changes here.
   */
  private const val BODY = 4096        // SMS body, notification text

  /**
   * Keyed by the exact method string passed to validate. A method not listed here is checked
   * against an empty ArgSchema(), so only the default primitive cap applies to it. A stringMax
   * entry limits the textual content of a primitive, so numbers and booleans are capped too:
   * "limit" to 8 accepts 12345678 but rejects 123456789, and "on" to 8 fits both true and false.
   * Required keys with no stringMax entry, such as usb.claimInterface's "interface", still get
   * DEFAULT_STRING when primitive. arrayMax bounds only the item count; item contents are never
   * inspected.
   */
  private val schemas: Map<String, ArgSchema> = mapOf(
      // Core
      "background.done" to ArgSchema(),
      // Contacts
      "contacts.list" to ArgSchema(stringMax = mapOf("query" to SHORT)),
      "contacts.search" to ArgSchema(required = setOf("query"), stringMax = mapOf("query" to SHORT)),
      "contacts.get" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      "contacts.create" to
          ArgSchema(
              required = setOf("name"),
              stringMax = mapOf("name" to SHORT, "phone" to 32, "email" to SHORT, "org" to SHORT),
          ),
      "contacts.update" to
          ArgSchema(
              required = setOf("id"),
              stringMax =
                  mapOf(
                      "id" to SHORT,
                      "name" to SHORT,
                      "phone" to 32,
                      "email" to SHORT,
                      "org" to SHORT,
                  ),
          ),
      "contacts.delete" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      // SMS / MMS
      "sms.listThreads" to ArgSchema(stringMax = mapOf("limit" to 8, "offset" to 12)),
      "sms.listMessages" to
          ArgSchema(
              stringMax = mapOf("threadId" to SHORT, "limit" to 8, "offset" to 12),
          ),
      "sms.send" to
          ArgSchema(
              required = setOf("to", "body"),
              stringMax = mapOf("to" to 32, "body" to BODY, "subscriptionId" to 12),
          ),
      "sms.sendMms" to
          ArgSchema(
              required = setOf("to"),
              stringMax = mapOf("to" to 32, "body" to BODY, "base64" to 400_000, "mime" to 80),
          ),
      "sms.markRead" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      "sms.delete" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      // Phone
      "telephony.call" to
          ArgSchema(
              required = setOf("e164"),
              stringMax = mapOf("e164" to 32, "subscriptionId" to 12),
          ),
      "telephony.listSims" to ArgSchema(),
      "telephony.blockedList" to ArgSchema(),
      "telephony.block" to ArgSchema(required = setOf("e164"), stringMax = mapOf("e164" to 32)),
      "telephony.unblock" to ArgSchema(required = setOf("e164"), stringMax = mapOf("e164" to 32)),
      "telephony.ussd" to
          ArgSchema(
              required = setOf("code"),
              stringMax = mapOf("code" to 32, "subscriptionId" to 12),
          ),
      "telephony.answer" to ArgSchema(),
      "telephony.reject" to ArgSchema(),
      "telephony.end" to ArgSchema(),
      "telephony.hold" to ArgSchema(),
      "telephony.dtmf" to
          ArgSchema(
              required = setOf("digit"),
              stringMax = mapOf("digit" to 1),
          ),
      "telephony.listCalls" to ArgSchema(stringMax = mapOf("limit" to 8, "offset" to 12)),
      "telephony.deleteCall" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      // Files
      "files.pickTree" to ArgSchema(),
      "files.pickMedia" to ArgSchema(stringMax = mapOf("mime" to SHORT)),
      "files.listVolumes" to ArgSchema(),
      "net.fetch" to ArgSchema(required = setOf("url"), stringMax = mapOf("url" to 2048)),
      "files.listDir" to ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      "files.stat" to ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      "files.read" to ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      "files.write" to
          ArgSchema(
              required = setOf("path"),
              stringMax =
                  mapOf(
                      "path" to DEFAULT_STRING,
                      "content" to 524_288,
                      "base64" to 400_000,
                  ),
          ),
      "files.copy" to
          ArgSchema(
              required = setOf("from", "to"),
              stringMax = mapOf("from" to DEFAULT_STRING, "to" to DEFAULT_STRING),
          ),
      "files.move" to
          ArgSchema(
              required = setOf("from", "to"),
              stringMax = mapOf("from" to DEFAULT_STRING, "to" to DEFAULT_STRING),
          ),
      "files.rename" to
          ArgSchema(
              required = setOf("path", "name"),
              stringMax = mapOf("path" to DEFAULT_STRING, "name" to SHORT),
          ),
      "files.delete" to ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      "files.share" to ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      "files.openWith" to
          ArgSchema(required = setOf("path"), stringMax = mapOf("path" to DEFAULT_STRING)),
      // Calendar
      "calendar.listCalendars" to ArgSchema(),
      "calendar.listEvents" to ArgSchema(stringMax = mapOf("calendarId" to SHORT)),
      "calendar.create" to
          ArgSchema(
              required = setOf("calendarId", "title", "dtStart", "dtEnd"),
              stringMax =
                  mapOf("calendarId" to SHORT, "title" to SHORT, "description" to 4096),
          ),
      "calendar.update" to
          ArgSchema(
              required = setOf("eventId"),
              stringMax =
                  mapOf("eventId" to SHORT, "title" to SHORT, "description" to 4096),
          ),
      "calendar.delete" to ArgSchema(required = setOf("eventId"), stringMax = mapOf("eventId" to SHORT)),
      // Alarms / notifications
      "alarms.schedule" to
          ArgSchema(
              required = setOf("triggerAt", "title", "body"),
              stringMax = mapOf("title" to SHORT, "body" to BODY, "url" to DEFAULT_STRING),
          ),
      "alarms.cancel" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      "alarms.list" to ArgSchema(),
      "notify.post" to
          ArgSchema(
              required = setOf("title", "body"),
              stringMax =
                  mapOf(
                      "title" to SHORT,
                      "body" to BODY,
                      "url" to DEFAULT_STRING,
                      "id" to 64,
                      "channel" to 32,
                      "group" to 64,
                      "image" to 1_400_000,
                  ),
              arrayMax = mapOf("actions" to 3),
          ),
      "notify.update" to
          ArgSchema(
              required = setOf("id", "title", "body"),
              stringMax =
                  mapOf(
                      "title" to SHORT,
                      "body" to BODY,
                      "url" to DEFAULT_STRING,
                      "id" to 64,
                      "channel" to 32,
                      "group" to 64,
                      "image" to 1_400_000,
                  ),
              arrayMax = mapOf("actions" to 3),
          ),
      "notify.cancel" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to 64)),
      "notify.list" to ArgSchema(),
      "notify.createChannel" to ArgSchema(
          required = setOf("id", "name"),
          stringMax = mapOf("id" to 32, "name" to 40, "importance" to 16, "description" to 200),
      ),
      "notify.deleteChannel" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to 32)),
      "notify.listChannels" to ArgSchema(),

      // Intents + share
      "intents.open" to ArgSchema(required = setOf("url"), stringMax = mapOf("url" to DEFAULT_STRING)),
      "intents.start" to ArgSchema(
          required = setOf("action"),
          stringMax = mapOf("action" to SHORT, "type" to SHORT, "data" to DEFAULT_STRING),
      ),
      "intents.startForResult" to ArgSchema(
          required = setOf("action"),
          stringMax = mapOf("action" to SHORT, "type" to SHORT, "data" to DEFAULT_STRING),
      ),
      "intents.readShare" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),
      "intents.share" to
          ArgSchema(
              stringMax = mapOf("title" to SHORT, "text" to 65_536, "url" to DEFAULT_STRING),
              arrayMax = mapOf("files" to 10),
          ),
      "files.saveAs" to
          ArgSchema(
              required = setOf("name", "base64"),
              stringMax = mapOf("name" to SHORT, "mime" to SHORT, "base64" to 7_000_000),
          ),
      // Clipboard
      "clipboard.readText" to ArgSchema(),
      "clipboard.watchStart" to ArgSchema(),
      "clipboard.watchStop" to ArgSchema(),
      // Quick Settings tiles
      "tiles.request" to ArgSchema(required = setOf("label"), stringMax = mapOf("label" to 30)),
      "tiles.update" to
          ArgSchema(stringMax = mapOf("label" to 30, "subtitle" to 40, "active" to 8, "open" to 8)),
      "tiles.release" to ArgSchema(),
      // Home-screen widgets
      "widgets.update" to
          ArgSchema(
              required = setOf("title"),
              stringMax =
                  mapOf("id" to 32, "title" to 40, "text" to 120, "value" to 16, "url" to DEFAULT_STRING),
          ),
      "widgets.remove" to ArgSchema(stringMax = mapOf("id" to 32)),
      "widgets.list" to ArgSchema(),

      // Display + window control
      "display.keepScreenOn" to ArgSchema(required = setOf("on"), stringMax = mapOf("on" to 8)),
      "display.setOrientation" to
          ArgSchema(required = setOf("orientation"), stringMax = mapOf("orientation" to 32)),
      "display.print" to ArgSchema(stringMax = mapOf("title" to SHORT)),
      "display.secure" to ArgSchema(required = setOf("on"), stringMax = mapOf("on" to 8)),
      "display.hideOverlays" to ArgSchema(required = setOf("on"), stringMax = mapOf("on" to 8)),
      // MediaSession
      "media.setMetadata" to
          ArgSchema(
              required = setOf("title"),
              stringMax = mapOf(
                  "title" to SHORT, "artist" to SHORT, "album" to SHORT,
                  "artworkUrl" to 700_000, "durationMs" to 16),
          ),
      "media.setState" to
          ArgSchema(required = setOf("state"), stringMax =
              mapOf("state" to 16, "positionMs" to 16, "rate" to 16)),
      "media.setActions" to ArgSchema(required = setOf("actions"), arrayMax = mapOf("actions" to 8)),
      "media.release" to ArgSchema(),
      // Torch + picture-in-picture
      "torch.set" to ArgSchema(required = setOf("on"), stringMax = mapOf("on" to 8, "level" to 4)),
      "torch.state" to ArgSchema(),
      "pip.enter" to ArgSchema(stringMax = mapOf("aspect" to 8)),
      "pip.setAuto" to ArgSchema(required = setOf("on"), stringMax = mapOf("on" to 8, "aspect" to 8)),

      // Sensors
      "sensors.list" to ArgSchema(),
      "sensors.subscribe" to
          ArgSchema(required = setOf("type"), stringMax = mapOf("type" to 32, "rateHz" to 8)),
      "sensors.unsubscribe" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to SHORT)),

      // Audio + DND
      "audio.getVolumes" to ArgSchema(),
      "audio.setVolume" to
          ArgSchema(required = setOf("stream", "value"), stringMax = mapOf("stream" to 16, "value" to 8)),
      "audio.getRingerMode" to ArgSchema(),
      "audio.setRingerMode" to ArgSchema(required = setOf("mode"), stringMax = mapOf("mode" to 16)),
      "audio.devices" to ArgSchema(),
      "audio.route" to ArgSchema(required = setOf("target"), stringMax = mapOf("target" to 16)),
      "dnd.state" to ArgSchema(),
      "dnd.set" to ArgSchema(required = setOf("filter"), stringMax = mapOf("filter" to 16)),
      "dnd.requestAccess" to ArgSchema(),

      // Keystore
      "keystore.generate" to
          ArgSchema(
              required = setOf("alias", "alg"),
              stringMax =
                  mapOf(
                      "alias" to 64,
                      "alg" to 16,
                      "requireBiometric" to 8,
                      "validitySeconds" to 8,
                  ),
          ),
      "keystore.sign" to ArgSchema(required = setOf("alias", "base64"), stringMax = mapOf("alias" to 64, "base64" to 400000)),
      "keystore.encrypt" to ArgSchema(required = setOf("alias", "base64"), stringMax = mapOf("alias" to 64, "base64" to 400000)),
      "keystore.decrypt" to
          ArgSchema(
              required = setOf("alias", "iv", "ciphertext"),
              stringMax = mapOf("alias" to 64, "iv" to 64, "ciphertext" to 400000),
          ),
      "keystore.list" to ArgSchema(),
      "keystore.delete" to ArgSchema(required = setOf("alias"), stringMax = mapOf("alias" to 64)),

      // Scoped media access
      "media.query" to ArgSchema(
          required = setOf("kind"),
          stringMax = mapOf("kind" to 8, "since" to 20, "limit" to 8, "offset" to 12),
      ),
      "media.thumbnail" to
          ArgSchema(required = setOf("id", "kind"), stringMax = mapOf("id" to 20, "kind" to 8, "size" to 4)),
      "media.read" to ArgSchema(required = setOf("id", "kind"), stringMax = mapOf("id" to 20, "kind" to 8)),

      // Speech
      "speech.speak" to ArgSchema(
          required = setOf("text"),
          stringMax = mapOf("text" to 4000, "lang" to 35, "rate" to 8, "pitch" to 8, "id" to 256),
      ),
      "speech.stop" to ArgSchema(),
      "speech.voices" to ArgSchema(),
      "speech.recognize" to ArgSchema(stringMax = mapOf("lang" to 35, "offline" to 8)),
      "speech.cancel" to ArgSchema(),

      // NFC
      "nfc.read" to ArgSchema(),
      "nfc.scanStart" to ArgSchema(),
      "nfc.scanStop" to ArgSchema(),
      "nfc.writeNdef" to
          ArgSchema(
              required = setOf("tagId", "records"),
              stringMax = mapOf("tagId" to SHORT),
              arrayMax = mapOf("records" to 16),
          ),
      "nfc.hceRegister" to ArgSchema(required = setOf("aids"), arrayMax = mapOf("aids" to 16)),
      "nfc.hceUnregister" to ArgSchema(),
      "nfc.hceRespond" to ArgSchema(required = setOf("requestId", "base64"), stringMax = mapOf("requestId" to SHORT, "base64" to 6000)),
      "nfc.paymentRegister" to ArgSchema(required = setOf("aids"), arrayMax = mapOf("aids" to 16)),
      "nfc.paymentUnregister" to ArgSchema(),
      "nfc.paymentRespond" to ArgSchema(required = setOf("requestId", "base64"), stringMax = mapOf("requestId" to SHORT, "base64" to 6000)),
      "nfc.makeReadOnly" to ArgSchema(required = setOf("tagId"), stringMax = mapOf("tagId" to SHORT)),
      "nfc.transceive" to ArgSchema(required = setOf("tagId", "tech", "base64"), stringMax = mapOf("tagId" to SHORT, "tech" to 32, "base64" to 6000)),

      // USB
      "usb.list" to ArgSchema(),
      "usb.requestPermission" to ArgSchema(required = setOf("deviceName"), stringMax = mapOf("deviceName" to SHORT)),
      "usb.open" to ArgSchema(required = setOf("deviceName"), stringMax = mapOf("deviceName" to SHORT)),
      "usb.close" to ArgSchema(stringMax = mapOf("deviceName" to SHORT)),
      "usb.claimInterface" to ArgSchema(required = setOf("deviceName", "interface"), stringMax = mapOf("deviceName" to SHORT)),
      "usb.releaseInterface" to ArgSchema(required = setOf("deviceName", "interface"), stringMax = mapOf("deviceName" to SHORT)),
      "usb.controlTransfer" to ArgSchema(required = setOf("deviceName", "requestType", "request"), stringMax = mapOf("deviceName" to SHORT, "base64" to 90000)),
      "usb.bulkTransfer" to ArgSchema(required = setOf("deviceName", "endpoint"), stringMax = mapOf("deviceName" to SHORT, "base64" to 90000)),
      "usb.interruptTransfer" to ArgSchema(required = setOf("deviceName", "endpoint"), stringMax = mapOf("deviceName" to SHORT, "base64" to 90000)),

      // Networking + Wi-Fi
      "net.discover" to ArgSchema(required = setOf("type"), stringMax = mapOf("type" to 64)),
      "net.discoverStop" to ArgSchema(),
      "net.resolve" to ArgSchema(required = setOf("name", "type"), stringMax = mapOf("name" to SHORT, "type" to 64)),
      "net.tcpConnect" to ArgSchema(required = setOf("host", "port"), stringMax = mapOf("host" to 253, "port" to 8, "timeoutMs" to 8)),
      "net.tcpSend" to ArgSchema(required = setOf("socketId", "base64"), stringMax = mapOf("socketId" to 32, "base64" to 88000)),
      "net.udpSend" to ArgSchema(required = setOf("host", "port", "base64"), stringMax = mapOf("host" to 253, "port" to 8, "base64" to 88000)),
      "net.udpListen" to ArgSchema(required = setOf("port"), stringMax = mapOf("port" to 8)),
      "net.close" to ArgSchema(required = setOf("socketId"), stringMax = mapOf("socketId" to 32)),
      "wifi.scan" to ArgSchema(),
      "wifi.info" to ArgSchema(),
      "wifi.openPanel" to ArgSchema(),
      "wifi.suggest" to ArgSchema(required = setOf("ssid"), stringMax = mapOf("ssid" to 128, "passphrase" to 64)),

      // App/usage + identity
      "apps.list" to ArgSchema(),
      "apps.icon" to ArgSchema(required = setOf("package"), stringMax = mapOf("package" to SHORT)),
      "apps.launch" to ArgSchema(required = setOf("package"), stringMax = mapOf("package" to SHORT)),
      "usage.stats" to ArgSchema(required = setOf("sinceMs", "untilMs"), stringMax = mapOf("sinceMs" to 20, "untilMs" to 20)),
      "device.id" to ArgSchema(),

      // Auth, passkeys, foreground service, push, location, accounts, admin, call screening
      "auth.prepare" to ArgSchema(),
      "auth.start" to ArgSchema(required = setOf("url", "nonce"), stringMax = mapOf("url" to DEFAULT_STRING, "nonce" to 32)),
      "passkeys.status" to ArgSchema(),
      "passkeys.create" to ArgSchema(required = setOf("requestJson"), stringMax = mapOf("requestJson" to 16384)),
      "passkeys.get" to ArgSchema(required = setOf("requestJson"), stringMax = mapOf("requestJson" to 16384)),
      "fgs.start" to ArgSchema(required = setOf("type", "title"), stringMax = mapOf("type" to 20, "title" to 80, "text" to 200)),
      "fgs.update" to ArgSchema(stringMax = mapOf("title" to 80, "text" to 200)),
      "fgs.stop" to ArgSchema(),
      "push.register" to ArgSchema(),
      "push.unregister" to ArgSchema(),
      "push.status" to ArgSchema(),
      "location.watchBackground" to ArgSchema(required = setOf("intervalMs"), stringMax = mapOf("intervalMs" to 24, "minDistanceM" to 24)),
      "location.watchStop" to ArgSchema(required = setOf("watchId"), stringMax = mapOf("watchId" to 32)),
      "location.geofenceAdd" to ArgSchema(required = setOf("id", "lat", "lng", "radiusM"), stringMax = mapOf("id" to 64, "lat" to 32, "lng" to 32, "radiusM" to 24, "expiresMs" to 24)),
      "location.geofenceRemove" to ArgSchema(required = setOf("id"), stringMax = mapOf("id" to 64)),
      "location.geofenceList" to ArgSchema(),
      "accounts.add" to ArgSchema(required = setOf("name"), stringMax = mapOf("name" to 128)),
      "accounts.list" to ArgSchema(),
      "accounts.remove" to ArgSchema(required = setOf("name"), stringMax = mapOf("name" to 128)),
      "accounts.requestSync" to ArgSchema(required = setOf("name"), stringMax = mapOf("name" to 128)),
      "accounts.setPeriodicSync" to ArgSchema(required = setOf("name", "seconds"), stringMax = mapOf("name" to 128, "seconds" to 16)),
      "accounts.listAll" to ArgSchema(),
      "admin.lockNow" to ArgSchema(),
      "admin.status" to ArgSchema(),
      "calls.screenRespond" to ArgSchema(required = setOf("callId", "action"), stringMax = mapOf("callId" to 64, "action" to 16, "skipLog" to 8, "skipNotification" to 8)),

      // Input method
      "ime.commitText" to ArgSchema(required = setOf("text"), stringMax = mapOf("text" to 1000)),
      "ime.deleteBefore" to ArgSchema(required = setOf("n"), stringMax = mapOf("n" to 8)),
      "ime.sendKey" to ArgSchema(required = setOf("key"), stringMax = mapOf("key" to 16)),
      "ime.setComposing" to ArgSchema(required = setOf("text"), stringMax = mapOf("text" to 1000)),
      "ime.finishComposing" to ArgSchema(),
      "ime.hide" to ArgSchema(),
      "ime.switchKeyboard" to ArgSchema(),
      "ime.setHeight" to ArgSchema(required = setOf("dp"), stringMax = mapOf("dp" to 8)),

      // Active notifications + accessibility
      "notifications.active" to ArgSchema(),
      "notifications.dismiss" to ArgSchema(required = setOf("key"), stringMax = mapOf("key" to 1024)),
      "notifications.reply" to ArgSchema(required = setOf("key", "actionIndex", "text"), stringMax = mapOf("key" to 1024, "actionIndex" to 4, "text" to 1000)),
      "notifications.open" to ArgSchema(required = setOf("key"), stringMax = mapOf("key" to 1024)),
      "a11y.windowTree" to ArgSchema(stringMax = mapOf("maxDepth" to 8, "maxNodes" to 8)),
      "a11y.perform" to ArgSchema(required = setOf("nodeId", "action"), stringMax = mapOf("nodeId" to 24, "action" to 32, "text" to 5000)),
      "a11y.gesture" to ArgSchema(required = setOf("path"), stringMax = mapOf("durationMs" to 8), arrayMax = mapOf("path" to 50)),
      "a11y.global" to ArgSchema(required = setOf("action"), stringMax = mapOf("action" to 32)),
  )

  /** Calls that always get a confirmation prompt. */
  val ALWAYS_CONFIRM: Set<String> = setOf(
      "nfc.makeReadOnly",
      "keystore.delete",
      "telephony.ussd",
      "wifi.suggest",
  )

  /** Validates shape/lengths; returns an error message or null when valid. */
  fun validate(method: String, args: JsonObject): String? {
    // An unlisted method gets an empty schema rather than an error. The loop below still rejects
    // over-long primitives for it, but no key is required and no array is checked.
    val spec = schemas[method] ?: ArgSchema()
    // Checks presence only. args[key] is Kotlin null just when the key is absent, so an explicit
    // JSON null passes this step and is rejected later by the primitive check. Keys are tested in
    // the set's declaration order, so sms.send with neither key returns "missing to" rather than
    // "missing body".
    spec.required.forEach { key ->
      if (args[key] == null) return "missing $key"
    }
    // Primitive fields without an explicit cap still get the default cap.
    args.entries.forEach { (key, value) ->
      val max = spec.stringMax[key] ?: if (value is JsonPrimitive) DEFAULT_STRING else null
      // max is non-null for every primitive, so every primitive reaches the length check. Arrays
      // and objects skip it even when their key has a stringMax entry, and they are examined only
      // by the array cap below, if one exists for that key.
      if (max != null && value is JsonPrimitive) {
        // contentOrNull is null only for JsonNull. A JSON null value is therefore rejected here
        // with "must be a string", even for an optional key or an array-capped key, because this
        // check runs first. Numbers and booleans carry their literal text and continue to the
        // length check.
        val s = value.contentOrNull ?: return "$key must be a string"
        // length counts UTF-16 code units, not bytes or code points, so a character outside the
        // Basic Multilingual Plane uses two units of the cap. Example: telephony.dtmf with digit
        // "12" returns "digit exceeds 1 characters", while "5" passes.
        if (s.length > max) return "$key exceeds $max characters"
      }
      // Runs after the string check. A string sent where an array is expected first passes its
      // length cap and then fails here with "must be an array". A capped array key that is absent
      // from args is never checked, because only present entries are iterated; it is caught
      // earlier only if the key is also required.
      spec.arrayMax[key]?.let { limit ->
        val arr = value as? JsonArray ?: return "$key must be an array"
        // The limit itself is allowed. notify.post with exactly 3 actions passes, and with 4 it
        // returns "actions has too many items". Checking stops at the first failing entry in the
        // object's entry order, so later problems are not reported.
        if (arr.size > limit) return "$key has too many items"
      }
    }
    // Reached only when every required key exists and every present entry met its caps. Keys not
    // named in the schema are accepted, subject only to the default primitive cap; extra arrays
    // and objects are not checked at all.
    return null
  }

  /** Short human summary shown on sensitive-call confirmation prompts. */
  fun confirmSummary(method: String, args: JsonObject): String {
    // Missing keys, arrays, objects and JSON null all read as an empty string, so building a
    // summary never fails on malformed input. Numbers and booleans show their literal text. No
    // length limit is applied here, so the full body text of an SMS ends up in the summary.
    fun s(key: String) = (args[key] as? JsonPrimitive)?.contentOrNull ?: ""
    // Seven methods have wording here: sms.send, sms.sendMms, telephony.call and the four members
    // of ALWAYS_CONFIRM. Any other method returns its own name unchanged. Example: telephony.call
    // with e164 absent yields "Place a call to " with nothing after it. The wifi.suggest suffix
    // depends only on whether a passphrase key exists in args, not on its value.
    return when (method) {
      "sms.send" -> "Send SMS to ${s("to")}:\n${s("body")}"
      "sms.sendMms" -> "Send MMS to ${s("to")}\n${s("body")}"
      "telephony.call" -> "Place a call to ${s("e164")}"
      "telephony.ussd" -> "Send code ${s("code")} to your carrier"
      "nfc.makeReadOnly" -> "Lock this NFC tag read-only. This cannot be undone."
      "keystore.delete" ->
          "Delete the key ${s("alias")}. Anything locked with it can no longer be opened." +
          " This cannot be undone."
      "wifi.suggest" ->
          "Suggest the Wi-Fi network ${s("ssid")} for this phone to join" +
              (if (args["passphrase"] != null) " (with a password)." else " (open network, no password).")
      else -> method
    }
  }
}
