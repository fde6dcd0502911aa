/*
 * Relays ime.* calls from an app's keyboard page to the DeftInputMethodService instance that is
 * showing that page. Requests whose runCapability is not IME are refused at once. For the rest,
 * arguments are checked through ImeSpec first; then the live service is looked up by webAppId and
 * called on Dispatchers.Main. Most service methods return an error string or null, which become
 * Err or Ok, while setHeight and switchKeyboard answer with small JSON objects instead.
 */
package app.deft.bridge.modules

import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.catalog.Capability
import app.deft.ime.DeftInputMethodService
import app.deft.ime.ImeSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `ime.*` lets the app's keyboard page drive the input field through [DeftInputMethodService].
 *
 * The service's input-connection calls are made on the main thread, hence the dispatch.
 */
internal class ImeModule : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        if (request.runCapability != Capability.IME) {
            return BridgeOutcome.Err("unsupported", "Only the app's keyboard page can do this")
        }
        val method = request.method
        val args = request.args
        // Arguments are checked before moving to the main thread, whichever service is live.
        val textArg = if (method == "ime.commitText" || method == "ime.setComposing") {
            ImeSpec.textArg(args) ?: return invalid("text must be a string of at most 1000 characters")
        } else {
            null
        }
        val deleteCount = if (method == "ime.deleteBefore") {
            ImeSpec.deleteCount(args) ?: return invalid("n must be a whole number from 1 to 1000")
        } else {
            0
        }
        // The key must be a string that ImeSpec.keyCode accepts; a missing, non-string or unknown
        // key gets an error listing the names in ImeSpec.KEYS.
        val keyCode = if (method == "ime.sendKey") {
            (args["key"] as? JsonPrimitive)?.content?.let(ImeSpec::keyCode)
                ?: return invalid("key must be one of ${ImeSpec.KEYS.keys.joinToString(", ")}")
        } else {
            0
        }
        val heightDp = if (method == "ime.setHeight") {
            ImeSpec.heightDp(args) ?: return invalid("dp must be a whole number from 100 to 600")
        } else {
            0
        }

        return withContext(Dispatchers.Main) {
            // The service is looked up inside the main-thread block, so the instance used is the
            // one live when the call runs.
            val ime = DeftInputMethodService.forPage(request.webAppId)
                ?: return@withContext BridgeOutcome.Err("unsupported", "The keyboard is not showing this app")
            val error = when (method) {
                "ime.commitText" -> ime.commitText(textArg!!)
                "ime.setComposing" -> ime.setComposing(textArg!!)
                "ime.finishComposing" -> ime.finishComposing()
                "ime.deleteBefore" -> ime.deleteBefore(deleteCount)
                "ime.sendKey" -> ime.sendKey(keyCode)
                "ime.setHeight" -> {
                    // setHeight reports no error, so the checked dp value is echoed back as the
                    // result.
                    ime.setHeight(heightDp)
                    return@withContext BridgeOutcome.Ok(buildJsonObject { put("dp", heightDp) })
                }
                "ime.hide" -> ime.hide()
                "ime.switchKeyboard" ->
                    return@withContext BridgeOutcome.Ok(buildJsonObject {
                        // The Boolean from switchFromPage is returned as switched, so the page
                        // learns whether a switch happened.
                        put("switched", ime.switchFromPage())
                    })
                else -> return@withContext BridgeOutcome.Err("unsupported", method)
            }
            if (error != null) BridgeOutcome.Err("unsupported", error) else BridgeOutcome.Ok()
        }
    }

    private fun invalid(message: String) = BridgeOutcome.Err("invalid_args", message)
}
