/*
 * Exposes the device's NFC hardware to web apps through bridge requests, using two paths. In the
 * reader path, scanStart hooks a callback onto the app's on-screen surface. Each tapped tag
 * becomes a Session in sessions under a random tagId, and an nfc.tag event announces it. Later
 * writeNdef, makeReadOnly and transceive calls send that tagId back through withSession, which
 * checks the owning app and runs the work on IO, while connect keeps at most one open tech handle
 * per session. In the card-emulation path, AIDs are registered with Android's CardEmulation, and
 * hceRespond and paymentRespond hand each answer to the APDU services by requestId.
 */
package app.deft.bridge.modules

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import android.util.Base64

import app.deft.bridge.BridgeAccessoryPicks
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BridgeService
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import app.deft.nfc.DeftHostApduService
import app.deft.nfc.DeftPaymentApduService
import app.deft.nfc.HceRouting
import app.deft.ui.nfc.NfcReadActivity

import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * `nfc` — NFC through the real [NfcAdapter], two ways:
 *
 * 1. **Reading tags** (scan, read, NDEF, transceive): structured NDEF
 *    read/write plus raw ISO-DEP/A/B/F/V and MIFARE passthrough.
 * 2. **Acting as a tag** (Host Card Emulation). The phone answers APDUs a
 *    terminal sends over the air: [DeftHostApduService] relays each APDU to
 *    the owning web app and parks the answer behind an id that
 *    `hceRespond`/`paymentRespond` carries back.
 *
 * Scanning needs the app on screen — see [HostSurfaces].
 */
class NfcModule(private val context: Context) : BridgeModule {

    /** One discovered tag and its currently open tech handle. */
    private data class Session(
        val webAppId: String,
        val tag: Tag,
        var tech: TagTechnology? = null,
    )

    /**
     * Keyed by the random tagId handed out in nfc.tag. It is a concurrent map because onTag writes
     * it from scope coroutines while withSession reads it on IO and dropSessions and closeAll run
     * on the caller's thread.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * The SupervisorJob keeps one failed onTag coroutine from cancelling the scope, so later taps
     * still get handled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Maps each bridge method name to its handler. The three tag operations go through
     * withSession, so they share the tagId check, the IO dispatch and the error mapping. An
     * unknown name yields an unsupported error whose message is the method name.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        "nfc.scanStart" -> scanStart(request)
        "nfc.scanStop" -> scanStop(request.webAppId)
        "nfc.read" -> readOnce()
        "nfc.writeNdef" -> withSession(request) { writeNdef(it, request.args) }
        "nfc.makeReadOnly" -> withSession(request) { makeReadOnly(it) }
        "nfc.transceive" -> withSession(request) { transceive(it, request.args) }
        "nfc.hceRegister" -> hceRegister(request)
        "nfc.hceUnregister" -> hceUnregister()
        "nfc.hceRespond" -> hceRespond(request)
        "nfc.paymentRegister" -> paymentRegister(request)
        "nfc.paymentUnregister" -> paymentUnregister()
        "nfc.paymentRespond" -> paymentRespond(request)
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /**
     * One-shot read through [NfcReadActivity]; answers with the tag's
     * identity and NDEF text.
     */
    private suspend fun readOnce(): BridgeOutcome {
        // The id ties this call to the result NfcReadActivity reports. It is registered before the
        // activity starts, so the pending result already exists when the activity runs.
        val requestId = UUID.randomUUID().toString()
        val pending = BridgeAccessoryPicks.registerNfc(requestId)
        context.startActivity(
            Intent(context, NfcReadActivity::class.java).apply {
                // Starting an activity from a Context that need not be an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("requestId", requestId)
            },
        )
        // Suspends until the activity reports. A null result, whether cancelled or unavailable,
        // becomes a cancelled error rather than an empty success.
        val result = pending.await()
            ?: return BridgeOutcome.Err("cancelled", "NFC read cancelled or unavailable")
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("idHex", JsonPrimitive(result.idHex))
                // When the tag has no NDEF text, the key is left out entirely rather than sent as
                // null.
                result.ndefText?.let { put("ndefText", JsonPrimitive(it)) }
            },
        )
    }

    // --- Reader ----------------------------------------------------------

    private suspend fun scanStart(request: BridgeRequest): BridgeOutcome {
        val webAppId = request.webAppId
        // Scanning only works while the requesting app has a live surface. Without one, the call
        // fails before touching the NFC adapter.
        val surface = HostSurfaces.forRequest(request)
            ?: return BridgeOutcome.Err(
                "unsupported",
                "The app is not on screen (open it, or show it in the agent's Preview)",
            )
        // startNfcScan runs on the main thread, and its boolean result decides between Ok and the
        // "NFC is off or missing" error.
        val ok = withContext(Dispatchers.Main) {
            // The callback only launches onTag in the module scope, so the blocking NDEF read
            // happens on Dispatchers.Default and not inside the callback.
            surface.startNfcScan { tag ->
                scope.launch { onTag(webAppId, tag) }
            }
        }
        return if (ok) BridgeOutcome.Ok() else
            BridgeOutcome.Err("unsupported", "NFC is off or missing")
    }

    /**
     * Stops scanning only if the app still has a surface. Its sessions are dropped either way, so
     * its old tagIds then fail in withSession.
     */
    private suspend fun scanStop(webAppId: String): BridgeOutcome {
        HostSurfaces.forApp(webAppId)?.let { surface ->
            withContext(Dispatchers.Main) { surface.stopNfcScan() }
        }
        dropSessions(webAppId)
        return BridgeOutcome.Ok()
    }

    private suspend fun onTag(webAppId: String, tag: Tag) {
        // Every new tag replaces all of this app's earlier sessions. Only the most recently tapped
        // tag stays usable, and earlier tagIds get "unknown tag".
        dropSessions(webAppId)
        val tagId = UUID.randomUUID().toString()
        sessions[tagId] = Session(webAppId, tag)
        val payload = buildJsonObject {
            put("tagId", tagId)
            // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned.
            // For example, the bytes 0x04 and 0xA1 give "04a1".
            put("idHex", tag.id.joinToString("") { "%02x".format(it) })
            // Full class names such as android.nfc.tech.IsoDep are cut to "IsoDep", the same
            // spelling transceive accepts in its tech argument.
            put("techs", buildJsonArray { tag.techList.forEach { add(JsonPrimitive(it.substringAfterLast('.'))) } })
            // The ndef key is present only when the tag supports Ndef and reading it succeeded.
            readNdef(tag)?.let { put("ndef", it) }
        }.toString()
        // If no BridgeService instance exists, the event is not delivered, but the session stays
        // stored.
        BridgeService.instanceOrNull()?.emit(webAppId, "nfc.tag", payload)
    }

    private fun dropSessions(webAppId: String) {
        // filter copies the matching entries first, so removing them during forEach does not
        // disturb the iteration. Close failures are ignored so every matching entry still gets
        // removed.
        sessions.entries.filter { it.value.webAppId == webAppId }.forEach { (id, s) ->
            runCatching { s.tech?.close() }
            sessions.remove(id)
        }
    }

    /** Close every open tag session. */
    fun closeAll() {
        // Unlike dropSessions, this ignores webAppId and empties the map for all apps.
        sessions.values.forEach { runCatching { it.tech?.close() } }
        sessions.clear()
    }

    /**
     * Resolve the `tagId` arg to a live session of this app, then run the
     * work on IO — transceive blocks until the card answers.
     */
    private suspend fun withSession(
        request: BridgeRequest,
        block: suspend (Session) -> BridgeOutcome,
    ): BridgeOutcome {
        // The tagId must come from an nfc.tag event. A missing argument is rejected before any NFC
        // work is done.
        val tagId = request.args.jsonArg("tagId")
            ?: return BridgeOutcome.Err("invalid_args", "tagId from an nfc.tag event required")
        val session = sessions[tagId]
        // A tagId owned by another app gets the same error as an id that does not exist.
        if (session == null || session.webAppId != request.webAppId) {
            return BridgeOutcome.Err("invalid_args", "unknown tag; call nfc.scanStart and tap a tag")
        }
        // Runs the block on IO because connect, transceive, write and format all block on the
        // radio.
        return withContext(Dispatchers.IO) {
            try {
                block(session)
            } catch (e: IOException) {
                // The card moved out of range mid-session.
                runCatching { session.tech?.close() }
                // Clearing tech makes the next connect open a fresh handle instead of reusing a
                // closed one.
                session.tech = null
                BridgeOutcome.Err("cancelled", "Tag lost: ${e.message ?: "moved out of range"}")
            } catch (e: Exception) {
                // Every other exception is reported under the unsupported code with its message.
                // This includes the IllegalArgumentException thrown by buildMessage, by connect
                // and by a malformed base64 string.
                BridgeOutcome.Err("unsupported", e.message ?: "NFC error")
            }
        }
    }

    /** Open (or reuse) the session's tech-specific handle. */
    private fun <T : TagTechnology> connect(
        s: Session,
        make: (Tag) -> T?,
        wanted: Class<T>,
    ): T {
        val existing = s.tech
        // The cached handle is reused only if it is the requested class and still connected.
        // Otherwise a new one is opened.
        if (existing != null && wanted.isInstance(existing) && existing.isConnected) {
            return wanted.cast(existing)!!
        }
        // Android allows only one connected TagTechnology per Tag at a time, so any other open
        // handle is closed first.
        runCatching { existing?.close() }
        // make returns null when the tag lacks this technology. The exception message names the
        // class, for example "this tag does not support IsoDep".
        val tech = make(s.tag)
            ?: throw IllegalArgumentException("this tag does not support ${wanted.simpleName}")
        // connect can throw IOException when the tag has left the field, which withSession reports
        // as a lost tag.
        tech.connect()
        // The handle is stored only after a successful connect, so a failed connect leaves tech as
        // it was before this call.
        s.tech = tech
        return tech
    }

    // --- NDEF ------------------------------------------------------------

    private fun readNdef(tag: Tag): JsonObject? {
        // Uses its own Ndef handle, closed in finally, separate from the session's tech. Any
        // failure returns null, so the nfc.tag event still goes out, just without ndef.
        val ndef = Ndef.get(tag) ?: return null
        return runCatching {
            ndef.connect()
            try {
                buildJsonObject {
                    put("writable", ndef.isWritable)
                    put("maxSize", ndef.maxSize)
                    put("canMakeReadOnly", ndef.canMakeReadOnly())
                    put("records", recordsJson(ndef.ndefMessage))
                }
            } finally {
                runCatching { ndef.close() }
            }
        }.getOrNull()
    }

    private fun recordsJson(message: NdefMessage?): JsonArray = buildJsonArray {
        for (r in message?.records.orEmpty()) {
            add(
                buildJsonObject {
                    // tnf is the raw 3-bit TNF value, for example 1 for well-known records and 2
                    // for MIME media.
                    put("tnf", r.tnf.toInt())
                    put("type", r.type.toString(Charsets.US_ASCII))
                    // id is only included when the record has one.
                    if (r.id.isNotEmpty()) put("id", Base64.encodeToString(r.id, Base64.NO_WRAP))
                    // The raw payload is always included, so callers can decode profiles that get
                    // no friendly fields below.
                    put("payloadBase64", Base64.encodeToString(r.payload, Base64.NO_WRAP))
                    // Friendly decodings for the common profiles — the dev
                    // gets text, not bytes, without a payload shim.
                    when {
                        // If NdefPayloads.decodeText returns null, the record keeps only its raw
                        // fields and gets no recordType.
                        r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT) ->
                            NdefPayloads.decodeText(r.payload)?.let { (lang, text) ->
                                put("recordType", "text")
                                put("lang", lang)
                                put("text", text)
                            }
                        r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_URI) ->
                            NdefPayloads.decodeUri(r.payload)?.let {
                                put("recordType", "url")
                                put("url", it)
                            }
                        // MIME, external and empty records get only a recordType label. Other
                        // TNFs, such as absolute URI or unknown, get none.
                        r.tnf == NdefRecord.TNF_MIME_MEDIA -> put("recordType", "mime")
                        r.tnf == NdefRecord.TNF_EXTERNAL_TYPE -> put("recordType", "external")
                        r.tnf == NdefRecord.TNF_EMPTY -> put("recordType", "empty")
                    }
                },
            )
        }
    }

    /** Build a real [NdefMessage] from the structured `records` arg. */
    private fun buildMessage(args: JsonObject): NdefMessage {
        val list = args["records"] as? JsonArray
        // A missing records field, a non-array one and an empty array all fail here with the same
        // message.
        if (list.isNullOrEmpty()) throw IllegalArgumentException("records must be a non-empty array")
        // For example, 17 records are rejected before any record is built.
        if (list.size > 16) throw IllegalArgumentException("at most 16 records")
        val out = list.map { element ->
            val r = element as? JsonObject ?: throw IllegalArgumentException("each record must be an object")
            // A record field as a string; null when absent or not a primitive.
            fun str(k: String): String? = (r[k] as? JsonPrimitive)?.contentOrNull
            // The record's `payloadBase64`, or no bytes.
            fun payload(): ByteArray = str("payloadBase64")?.let { Base64.decode(it, Base64.DEFAULT) } ?: ByteArray(0)
            // recordType selects the constructor. Missing required fields throw
            // IllegalArgumentException, which withSession reports with its message. A text record
            // with no text gets an empty string, and one with no lang gets "en".
            when (str("recordType")) {
                "text" -> NdefRecord(
                    NdefRecord.TNF_WELL_KNOWN,
                    NdefRecord.RTD_TEXT,
                    ByteArray(0),
                    NdefPayloads.encodeText(str("text").orEmpty(), str("lang") ?: "en"),
                )
                "url" -> NdefRecord(
                    NdefRecord.TNF_WELL_KNOWN,
                    NdefRecord.RTD_URI,
                    ByteArray(0),
                    NdefPayloads.encodeUri(
                        str("url") ?: throw IllegalArgumentException("url record needs url"),
                    ),
                )
                "mime" -> NdefRecord.createMime(
                    str("mediaType") ?: throw IllegalArgumentException("mime record needs mediaType"),
                    payload(),
                )
                // A custom app's own records: type is "domain:name" —
                // Android's external-type TNF.
                "external" -> {
                    // The type is split at the first colon. "example.com:tag" gives domain
                    // "example.com" and name "tag", while "abc" with no colon gives domain "abc"
                    // and name "x".
                    val type = str("type")
                        ?: throw IllegalArgumentException("external record needs type (domain:name)")
                    NdefRecord.createExternal(
                        type.substringBefore(':'),
                        type.substringAfter(':', "x"),
                        payload(),
                    )
                }
                "empty" -> NdefRecord(NdefRecord.TNF_EMPTY, ByteArray(0), ByteArray(0), ByteArray(0))
                else -> throw IllegalArgumentException("recordType must be text, url, mime, external or empty")
            }
        }
        // Records keep the order they have in the args array.
        return NdefMessage(out.toTypedArray())
    }

    /**
     * Chooses between writing and formatting by whether the tag already exposes Ndef. Both results
     * report the message size in bytes.
     */
    private fun writeNdef(s: Session, args: JsonObject): BridgeOutcome {
        val message = buildMessage(args)
        // Formatted tag: plain NDEF write.
        if (Ndef.get(s.tag) != null) {
            val ndef = connect(s, Ndef::get, Ndef::class.java)
            if (!ndef.isWritable) return BridgeOutcome.Err("unsupported", "tag is read-only")
            // Checked before writing. For example, a 60-byte message against a maxSize of 48
            // returns invalid_args and the tag is not touched.
            if (message.byteArrayLength > ndef.maxSize) {
                return BridgeOutcome.Err(
                    "invalid_args",
                    "message is ${message.byteArrayLength} bytes; tag holds ${ndef.maxSize}",
                )
            }
            ndef.writeNdefMessage(message)
            return BridgeOutcome.Ok(buildJsonObject { put("bytes", message.byteArrayLength) })
        }
        // Blank tag: format it with this message.
        val formatable = connect(s, NdefFormatable::get, NdefFormatable::class.java)
        // This branch is for tags without Ndef. If the tag also lacks NdefFormatable, connect
        // throws and the caller gets "this tag does not support NdefFormatable".
        formatable.format(message)
        return BridgeOutcome.Ok(
            buildJsonObject {
                put("bytes", message.byteArrayLength)
                put("formatted", true)
            },
        )
    }

    private fun makeReadOnly(s: Session): BridgeOutcome {
        // Locking needs an Ndef-capable tag. canMakeReadOnly is asked first so unsupported tags
        // get a clear error before makeReadOnly is attempted.
        val ndef = connect(s, Ndef::get, Ndef::class.java)
        if (!ndef.canMakeReadOnly()) return BridgeOutcome.Err("unsupported", "this tag cannot be locked")
        // Permanent in the physical world.
        return if (ndef.makeReadOnly()) BridgeOutcome.Ok()
        else BridgeOutcome.Err("unsupported", "lock failed")
    }

    // --- APDU passthrough -------------------------------------------------

    private fun transceive(s: Session, args: JsonObject): BridgeOutcome {
        // The command must be a base64 string of raw bytes, sent unchanged to the chip.
        val raw = args.jsonArg("base64") ?: return BridgeOutcome.Err("invalid_args", "base64 command required")
        val command = Base64.decode(raw, Base64.DEFAULT)
            ?: return BridgeOutcome.Err("invalid_args", "base64 command required")
        // Commands over 4096 bytes are rejected before connecting.
        if (command.size > 4096) return BridgeOutcome.Err("invalid_args", "command larger than 4096 bytes")
        // The timeout is in milliseconds and clamped to 100–5000. "20000" becomes 5000, "50"
        // becomes 100, and a non-numeric value leaves the tech's default in place.
        val timeout = args.jsonArg("timeout")?.toIntOrNull()?.coerceIn(100, 5000)

        // Only the five technologies listed below get the timeout applied. NfcB and NfcV keep
        // their default even when a timeout is given.
        fun <T : TagTechnology> withTech(t: T, send: (T, ByteArray) -> ByteArray): BridgeOutcome {
            timeout?.let {
                when (t) {
                    is IsoDep -> t.timeout = it
                    is NfcA -> t.timeout = it
                    is NfcF -> t.timeout = it
                    is MifareClassic -> t.timeout = it
                    is MifareUltralight -> t.timeout = it
                    else -> {}
                }
            }
            // The response is returned as raw bytes. For ISO-DEP, these include the trailing
            // status word.
            val response = send(t, command)
            return BridgeOutcome.Ok(
                buildJsonObject { put("base64", Base64.encodeToString(response, Base64.NO_WRAP)) },
            )
        }

        // Accepted names match the short tech names listed in nfc.tag. The chosen tech replaces
        // any differently typed handle already open on the session.
        return when (args.jsonArg("tech")) {
            "IsoDep" -> withTech(connect(s, IsoDep::get, IsoDep::class.java)) { tt, c -> tt.transceive(c) }
            "NfcA" -> withTech(connect(s, NfcA::get, NfcA::class.java)) { tt, c -> tt.transceive(c) }
            "NfcB" -> withTech(connect(s, NfcB::get, NfcB::class.java)) { tt, c -> tt.transceive(c) }
            "NfcF" -> withTech(connect(s, NfcF::get, NfcF::class.java)) { tt, c -> tt.transceive(c) }
            "NfcV" -> withTech(connect(s, NfcV::get, NfcV::class.java)) { tt, c -> tt.transceive(c) }
            // Passthrough exposes exactly the chip's commands.
            "MifareUltralight" ->
                withTech(connect(s, MifareUltralight::get, MifareUltralight::class.java)) { tt, c -> tt.transceive(c) }
            "MifareClassic" ->
                withTech(connect(s, MifareClassic::get, MifareClassic::class.java)) { tt, c -> tt.transceive(c) }
            else -> BridgeOutcome.Err(
                "invalid_args",
                "tech must be IsoDep, NfcA, NfcB, NfcF, NfcV, MifareUltralight or MifareClassic",
            )
        }
    }

    // --- Host Card Emulation ----------------------------------------------

    private fun cardEmulation(): CardEmulation? {
        // Returns null when the device has no NFC adapter or lacks the host card emulation
        // feature. Callers treat that as no card emulation.
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return null
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            return null
        }
        return CardEmulation.getInstance(adapter)
    }

    /**
     * The component the system routes HCE APDUs to.
     */
    private fun hceComponent() = ComponentName(context, DeftHostApduService::class.java)

    /**
     * Registers under CATEGORY_OTHER the list HceRouting.withPlaceholder builds from the validated
     * AIDs and a fixed hex AID. cardEmulation returning null passes null on to registerAids.
     */
    private fun hceRegister(request: BridgeRequest): BridgeOutcome = registerAids(request) { aids ->
        cardEmulation()?.registerAidsForService(
            hceComponent(),
            CardEmulation.CATEGORY_OTHER,
            HceRouting.withPlaceholder(aids, "F0464C00000001"),
        )
    }

    /** Validate `args.aids` and register them via [register]. */
    private fun registerAids(
        request: BridgeRequest,
        register: (List<String>) -> Boolean?,
    ): BridgeOutcome {
        // The field must be a JSON array. Anything else, including a missing field, gets
        // invalid_args.
        val raw = (request.args["aids"] as? JsonArray)
            ?: return BridgeOutcome.Err("invalid_args", "aids must be an array of hex strings")
        // Entries that are not string primitives are dropped silently, not rejected.
        val strings = raw.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        // HceRouting.validAids decides what counts as valid. Its failure message is returned to
        // the caller.
        val aids = HceRouting.validAids(strings).getOrElse { e ->
            return BridgeOutcome.Err("invalid_args", e.message ?: "invalid AIDs")
        }
        // A null from register means no card emulation and gives that error. An exception counts
        // as false, which, like an explicit false, reports that Android refused the AIDs.
        val ok = runCatching { register(aids) }.getOrDefault(false)
            ?: return BridgeOutcome.Err("unsupported", "This phone has no NFC card emulation")
        return if (ok) BridgeOutcome.Ok(buildJsonObject { put("aids", buildJsonArray { aids.forEach { add(JsonPrimitive(it)) } }) })
        else BridgeOutcome.Err("unsupported", "Android refused the AIDs")
    }

    /**
     * Returns Ok even when the device has no card emulation to clear.
     */
    private fun hceUnregister(): BridgeOutcome {
        cardEmulation()?.removeAidsForService(hceComponent(), CardEmulation.CATEGORY_OTHER)
        return BridgeOutcome.Ok()
    }

    /**
     * Hands the reply to DeftHostApduService for this app and the given requestId.
     */
    private fun hceRespond(request: BridgeRequest): BridgeOutcome =
        respondApdu(request) { requestId, response -> DeftHostApduService.respond(request.webAppId, requestId, response) }

    /** Shared validation for hceRespond/paymentRespond; [respond] parks the reply. */
    private fun respondApdu(
        request: BridgeRequest,
        respond: (requestId: String, response: ByteArray) -> Boolean,
    ): BridgeOutcome {
        // requestId identifies the pending APDU the service is waiting to answer.
        val requestId = request.args.jsonArg("requestId")
            ?: return BridgeOutcome.Err("invalid_args", "requestId required")
        val base64 = request.args.jsonArg("base64")
            ?: return BridgeOutcome.Err("invalid_args", "base64 response required")
        // Undecodable base64 gets the same error as a missing field.
        val response = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "base64 response required")
        // For example, "kAA=" decodes to the two bytes 90 00 and passes. A one-byte answer is
        // rejected.
        if (response.size < 2) return BridgeOutcome.Err("invalid_args", "a response ends with a 2-byte status word")
        // respond returns false when the id is unknown or has expired, and no reply is sent.
        return if (respond(requestId, response)) BridgeOutcome.Ok()
        else BridgeOutcome.Err("invalid_args", "unknown or expired requestId")
    }

    // --- Contactless payments (HCE, default-payment) ---------------------

    private fun paymentRegister(request: BridgeRequest): BridgeOutcome {
        // Payment AIDs only route when Deft is the default payment app, so
        // the answer reports whether it is.
        val registered = registerAids(request) { aids ->
            val ce = DeftPaymentApduService.cardEmulation(context) ?: return@registerAids null
            // Payment AIDs go under CATEGORY_PAYMENT to the payment service's component, with the
            // list built by HceRouting.withPlaceholder around a second fixed hex AID.
            ce.registerAidsForService(
                DeftPaymentApduService.component(context),
                CardEmulation.CATEGORY_PAYMENT,
                HceRouting.withPlaceholder(aids, "F0464C00000002"),
            )
        }
        // Any validation or registration error is returned unchanged, without the isDefault check.
        if (registered !is BridgeOutcome.Ok) return registered
        // isDefault is read after registration. The reply looks like {"aids": [...], "isDefault":
        // false}.
        val isDefault = DeftPaymentApduService.isDefault(context)
        return BridgeOutcome.Ok(
            buildJsonObject {
                (registered.value as? JsonObject)?.forEach { (k, v) -> put(k, v) }
                put("isDefault", isDefault)
            },
        )
    }

    private fun paymentUnregister(): BridgeOutcome {
        // Clearing goes through DeftPaymentApduService.clearAids rather than calling
        // removeAidsForService here, and always returns Ok.
        DeftPaymentApduService.clearAids(context)
        return BridgeOutcome.Ok()
    }

    /**
     * Same validation as hceRespond, but the reply goes to DeftPaymentApduService.
     */
    private fun paymentRespond(request: BridgeRequest): BridgeOutcome =
        respondApdu(request) { requestId, response -> DeftPaymentApduService.respond(request.webAppId, requestId, response) }
}
