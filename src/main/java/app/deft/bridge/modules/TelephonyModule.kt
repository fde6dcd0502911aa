/*
 * Serves the `telephony.*` bridge methods: SIM listing, the call log, the blocked-number list,
 * dialing, USSD requests and control of the current call. `invoke` routes each method name.
 * Call-log, block-list and in-call methods are wrapped in `withDialer`, while `listSims`, `call`
 * and `ussd` go straight through. Most handlers follow the same order: validate arguments, ask
 * `OsPermissions.ensure` (a non-null result is returned as the outcome), obtain a system service,
 * then act. In-call actions all act on whichever call `CallsState.pick()` returns. USSD turns the
 * platform callback into a suspending result bounded by a timeout.
 */
package app.deft.bridge.modules

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.BlockedNumberContract
import android.provider.CallLog
import android.telecom.Call
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.BulkRows
import app.deft.bridge.OsPermissions
import app.deft.bridge.jsonArg
import app.deft.telephony.CallsState
import app.deft.telephony.TelephonyBridge
import app.deft.telephony.UssdCodes

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Longest wait for a carrier USSD reply. Past this, `ussd` reports that the carrier did not answer
 * in time.
 */
private const val USSD_TIMEOUT_MS = 30_000L

class TelephonyModule(private val context: Context) : BridgeModule {

    /**
     * Any method name not listed here falls to `unsupported`, with the name echoed back.
     */
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        // listSims, call and ussd don't need the dialer role; the rest do.
        "telephony.listSims" -> listSims(request)
        "telephony.listCalls" -> withDialer { listCalls(request) }
        "telephony.deleteCall" -> withDialer { deleteCall(request) }
        "telephony.blockedList" -> withDialer { blockedList() }
        "telephony.block" -> withDialer { block(request) }
        "telephony.unblock" -> withDialer { unblock(request) }
        "telephony.call" -> call(request)
        "telephony.ussd" -> ussd(request)
        "telephony.answer" -> withDialer { answer() }
        "telephony.reject" -> withDialer { reject() }
        "telephony.end" -> withDialer { end() }
        "telephony.hold" -> withDialer { hold(request) }
        "telephony.dtmf" -> withDialer { dtmf(request) }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }

    /** Runs [block] only while the app holds the default dialer role. */
    private suspend fun withDialer(block: suspend () -> BridgeOutcome): BridgeOutcome =
        if (isDefaultDialer()) block()
        else BridgeOutcome.Err("role_missing", "Default dialer role required")

    /**
     * A missing `RoleManager` counts as not holding the role.
     */
    private fun isDefaultDialer(): Boolean {
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleHeld(RoleManager.ROLE_DIALER)
    }

    /**
     * Order matters here. The number is checked before any permission prompt, the permission
     * before the Telecom service, and the SIM choice last. A rejected number therefore never
     * triggers a permission request.
     */
    private suspend fun call(request: BridgeRequest): BridgeOutcome {
        val e164 = jsonArg(request.args, "e164")
            ?: return BridgeOutcome.Err("invalid_args", "e164 required")
        // Refuse any non-E.164 dial target so MMI/USSD codes or pause/wait
        // characters never reach placeCall.
        if (!TelephonyBridge.isSafeE164(e164.trim())) {
            // The check and `placeCall` both use the trimmed value, so surrounding whitespace is
            // accepted but never dialed.
            return BridgeOutcome.Err("invalid_args", "Refusing MMI/USSD or non E.164 number")
        }
        // Ensure CALL_PHONE before dialing.
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.CALL_PHONE),
            CALL_PHONE_MISSING,
        )?.let { return it }
        val telecom = context.getSystemService(TelecomManager::class.java)
            ?: return BridgeOutcome.Err("os_permission_missing", "Telecom unavailable")
        val extras = Bundle()
        // `subscriptionArg` is null both when the key is absent and when it is not an integer. The
        // `containsKey` test separates the two: with 1.5 or "abc", the call fails rather than
        // quietly using the default SIM.
        val sub = subscriptionArg(request)
        if (sub == null && request.args.containsKey("subscriptionId")) {
            return BridgeOutcome.Err("invalid_args", "subscriptionId must be a number")
        }
        if (sub != null) {
            // Pick the call-capable account whose subscription matches the requested one.
            val sm = context.getSystemService(TelephonyManager::class.java)
                ?: return BridgeOutcome.Err("os_permission_missing", "Telephony unavailable")
            // This `SecurityException` is caught here because the CALL_PHONE check above does not
            // cover listing phone accounts.
            val accounts = try {
                telecom.callCapablePhoneAccounts
            } catch (_: SecurityException) {
                // Listing phone accounts throws without the Phone permission.
                return BridgeOutcome.Err("os_permission_missing", "Phone")
            }
            // The first account whose subscription id equals the requested one is used. If none
            // matches, the call is refused rather than placed on another SIM.
            val account = accounts.firstOrNull { handle ->
                sm.getSubscriptionId(handle) == sub
            }
                ?: return BridgeOutcome.Err(
                    "invalid_args",
                    "No SIM with that subscriptionId can place calls",
                )
            // Without this extra (no `subscriptionId` given), the empty bundle lets the platform
            // choose the outgoing account.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
        }
        telecom.placeCall(Uri.fromParts("tel", e164.trim(), null), extras)
        return BridgeOutcome.Ok()
    }

    private suspend fun listSims(request: BridgeRequest): BridgeOutcome {
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.READ_PHONE_STATE), "READ_PHONE_STATE not granted",
        )?.let { return it }
        // A null subscription list, for example with no active SIM, yields an empty array rather
        // than an error.
        val subs = SubscriptionManager.from(context).activeSubscriptionInfoList ?: emptyList()
        val arr = buildJsonArray {
            for (sub in subs) {
                add(
                    buildJsonObject {
                        put("subscriptionId", JsonPrimitive(sub.subscriptionId))
                        put("displayName", JsonPrimitive(sub.displayName?.toString() ?: ""))
                        put("carrierName", JsonPrimitive(sub.carrierName?.toString() ?: ""))
                        put("slot", JsonPrimitive(sub.simSlotIndex))
                    },
                )
            }
        }
        return BridgeOutcome.Ok(arr)
    }

    // MARK: blocked numbers

    private fun blockedList(): BridgeOutcome {
        // A null cursor from the provider also produces an empty array.
        val arr = buildJsonArray {
            context.contentResolver.query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER),
                null, null, null,
            )?.use { c ->
                var n = 0
                // Output stops after 500 numbers, however many the provider holds.
                while (c.moveToNext() && n < 500) {
                    add(buildJsonObject { put("number", JsonPrimitive(c.getString(0) ?: "")) })
                    n++
                }
            }
        }
        return BridgeOutcome.Ok(arr)
    }

    private fun block(request: BridgeRequest): BridgeOutcome {
        // Block only a plain E.164 line; never persist MMI/USSD/vendor or dial-string
        // control digits into the block list.
        val e164 = e164Arg(request)
            ?: return BridgeOutcome.Err("invalid_args", "Refusing MMI/USSD or non E.164 number")
        // The number is stored as the trimmed, validated E.164 string that `e164Arg` returned.
        val values = ContentValues().apply {
            put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, e164)
        }
        context.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
        return BridgeOutcome.Ok()
    }

    private fun unblock(request: BridgeRequest): BridgeOutcome {
        // Same E.164 gate as block.
        val e164 = e164Arg(request)
            ?: return BridgeOutcome.Err("invalid_args", "Refusing MMI/USSD or non E.164 number")
        // Only rows whose original number equals the string exactly are deleted. An entry stored
        // in another format stays blocked, and deleting nothing still returns Ok.
        context.contentResolver.delete(
            BlockedNumberContract.BlockedNumbers.CONTENT_URI,
            "${BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER}=?",
            arrayOf(e164),
        )
        return BridgeOutcome.Ok()
    }

    // MARK: USSD

    private suspend fun ussd(request: BridgeRequest): BridgeOutcome {
        // The code is trimmed before validation, so " *100# " is treated as *100#.
        val code = jsonArg(request.args, "code")?.trim()
            ?: return BridgeOutcome.Err("invalid_args", "code required")
        if (!UssdCodes.isValid(code)) {
            return BridgeOutcome.Err("invalid_args", "code must be a carrier code like *100#; call settings codes are not allowed")
        }
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.CALL_PHONE), CALL_PHONE_MISSING,
        )?.let { return it }
        // Below, `sub` follows the same absent-versus-malformed rule as in `call`.
        val tm = context.getSystemService(TelephonyManager::class.java)
            ?: return BridgeOutcome.Err("os_permission_missing", "Telephony unavailable")
        val sub = subscriptionArg(request)
        if (sub == null && request.args.containsKey("subscriptionId")) {
            return BridgeOutcome.Err("invalid_args", "subscriptionId must be a number")
        }
        // `createForSubscriptionId` sends the request on the chosen SIM. Without a subscription
        // id, the default manager is used.
        val managed: TelephonyManager = if (sub != null) tm.createForSubscriptionId(sub) else tm

        // Three results are possible: a reply, a carrier failure code, or null when the 30 s
        // timeout cancels the wait. A `SecurityException` thrown by `sendUssdRequest` returns
        // straight away.
        val result: UssdResult? = try {
            withTimeoutOrNull(USSD_TIMEOUT_MS) {
                // Callbacks are delivered on the main looper's handler, not on the coroutine's
                // thread.
                suspendCancellableCoroutine { cont ->
                    managed.sendUssdRequest(
                        code,
                        object : TelephonyManager.UssdResponseCallback() {
                            override fun onReceiveUssdResponse(
                                telephonyManager: TelephonyManager,
                                req: String,
                                response: CharSequence,
                            ) {
                                // The `isActive` guard drops a reply that arrives after the
                                // timeout has already cancelled the continuation, so it is never
                                // resumed twice.
                                if (cont.isActive) cont.resume(
                                    UssdResult.Reply(response.toString()),
                                )
                            }

                            override fun onReceiveUssdResponseFailed(
                                telephonyManager: TelephonyManager,
                                req: String,
                                failureCode: Int,
                            ) {
                                // A failure is also resumed, not thrown, so `Failed` carries the
                                // platform's failure code through to the error text.
                                if (cont.isActive) cont.resume(UssdResult.Failed(failureCode))
                            }
                        },
                        Handler(Looper.getMainLooper()),
                    )
                }
            }
        } catch (_: SecurityException) {
            // sendUssdRequest throws when CALL_PHONE is missing at send time.
            return BridgeOutcome.Err("os_permission_missing", CALL_PHONE_MISSING)
        }
        return when (result) {
            is UssdResult.Reply -> BridgeOutcome.Ok(
                buildJsonObject { put("response", JsonPrimitive(result.text)) },
            )
            is UssdResult.Failed -> BridgeOutcome.Err(
                "unsupported",
                "The carrier did not answer (code ${result.code})",
            )
            // Reached only on timeout. It uses the same `unsupported` code as a carrier failure,
            // but with different text.
            null -> BridgeOutcome.Err("unsupported", "The carrier did not answer in time")
        }
    }

    // MARK: helpers

    private fun subscriptionArg(request: BridgeRequest): Int? =
        (request.args["subscriptionId"] as? JsonPrimitive)?.intOrNull

    /**
     * Trims first, then returns null for anything `isSafeE164` rejects. `block` and `unblock`
     * treat that null exactly like a missing argument.
     */
    private fun e164Arg(request: BridgeRequest): String? {
        val e164 = jsonArg(request.args, "e164")?.trim() ?: return null
        return if (TelephonyBridge.isSafeE164(e164)) e164 else null
    }

    private fun answer(): BridgeOutcome {
        // The call is answered as audio only. The elvis branch fires only when `pick()` finds no
        // call, because `answer` returns Unit.
        CallsState.pick()?.answer(VideoProfile.STATE_AUDIO_ONLY)
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        return BridgeOutcome.Ok()
    }

    private fun reject(): BridgeOutcome {
        CallsState.pick()?.reject(false, null)
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        return BridgeOutcome.Ok()
    }

    private fun end(): BridgeOutcome {
        CallsState.pick()?.disconnect()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        return BridgeOutcome.Ok()
    }

    private fun hold(request: BridgeRequest): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        // Only the literal strings "true" or "false" are accepted, as a JSON boolean or a string.
        // Values such as 1 or "yes" give `hold required`.
        val hold = request.args["hold"]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
            ?: return BridgeOutcome.Err("invalid_args", "hold required")
        if (hold) call.hold() else call.unhold()
        return BridgeOutcome.Ok()
    }

    private suspend fun dtmf(request: BridgeRequest): BridgeOutcome {
        val call = CallsState.pick()
            ?: return BridgeOutcome.Err("invalid_args", "no active call")
        val digit = jsonArg(request.args, "digit")
            ?: return BridgeOutcome.Err("invalid_args", "digit required")
        // Exactly one character from the keypad set. "12" or "A" is rejected before any tone
        // starts.
        if (digit.length != 1 || digit[0] !in "0123456789*#") {
            return BridgeOutcome.Err("invalid_args", "digit must be one of 0-9*#")
        }
        // The tone starts, the coroutine suspends for 300 ms, then the tone stops. Each call
        // therefore sends a single short digit.
        call.playDtmfTone(digit[0])
        // Let the tone play briefly before stopping it.
        delay(300)
        call.stopDtmfTone()
        return BridgeOutcome.Ok()
    }

    private suspend fun listCalls(request: BridgeRequest): BridgeOutcome {
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.READ_CALL_LOG), "READ_CALL_LOG not granted",
        )?.let { return it }
        // `BulkRows` normalises the raw integers. A non-integer `limit` or `offset` arrives as
        // null.
        val limit = BulkRows.limit(request.args["limit"]?.jsonPrimitive?.intOrNull)
        val offset = BulkRows.offset(request.args["offset"]?.jsonPrimitive?.intOrNull)
        // The bulk-export gate runs after the permission check and before any row is read. A
        // non-null outcome ends the call.
        BulkRows.gate(context, request, "Export calls", limit, "calls")?.let { return it }
        val entries = mutableListOf<JsonElement>()
        var skipped = 0
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
            ),
            null, null, "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext() && entries.size < limit) {
                // Rows are newest first, and skipped rows do not count towards `limit`. With
                // offset 2 and limit 3, rows 0 and 1 are skipped and rows 2, 3 and 4 are returned.
                if (skipped < offset) {
                    skipped++
                    continue
                }
                entries.add(
                    buildJsonObject {
                        put("id", JsonPrimitive(c.getString(0) ?: ""))
                        put("number", JsonPrimitive(c.getString(1) ?: ""))
                        put("type", JsonPrimitive(c.getInt(2)))
                        put("date", JsonPrimitive(c.getLong(3)))
                        put("duration", JsonPrimitive(c.getLong(4)))
                    },
                )
            }
        }
        // The count recorded is the number of rows actually returned, which can be below `limit`
        // when the log runs out.
        BulkRows.record(request.webAppId, "Export calls", entries.size)
        return BridgeOutcome.Ok(JsonArray(entries), BulkRows.metadata(entries.size))
    }

    private suspend fun deleteCall(request: BridgeRequest): BridgeOutcome {
        OsPermissions.ensure(
            context, request.webAppId, request.background,
            listOf(Manifest.permission.WRITE_CALL_LOG), "WRITE_CALL_LOG not granted",
        )?.let { return it }
        // The id is matched as a string against `_ID`. An id that matches no row deletes nothing
        // and still returns Ok.
        val id = jsonArg(request.args, "id") ?: return BridgeOutcome.Err("invalid_args", "id required")
        context.contentResolver.delete(CallLog.Calls.CONTENT_URI, "${CallLog.Calls._ID}=?", arrayOf(id))
        return BridgeOutcome.Ok()
    }

    companion object {
        /** Shared by the permission gates and the USSD SecurityException fallback so the
         * typed error reads the same whichever path hits it. */
        private const val CALL_PHONE_MISSING = "CALL_PHONE not granted to the launcher"

        /**
         * Exposes the same E.164 check used by `call`, `block` and `unblock` to code outside this
         * class.
         */
        fun isSafeE164(number: String): Boolean = TelephonyBridge.isSafeE164(number)
    }
}
