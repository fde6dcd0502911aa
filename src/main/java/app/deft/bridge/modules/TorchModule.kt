/*
 * Handles the torch.state and torch.set bridge calls for an app that is on screen, finding the
 * flash camera with flashCamera and switching it through CameraManager. Each call first makes sure
 * TorchState is watching the camera system, so state reads reflect real changes. State reads
 * combine whether a flash exists with TorchState.isOn, and a successful set records the asking app
 * as the light's owner.
 */
package app.deft.bridge.modules

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.TorchLevels
import app.deft.bridge.jsonArg
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Flashlight control. The live state is mirrored from the camera system (`TorchCallback`);
 * `torch.state` asks it, never the WebView. */
class TorchModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // Requests from an app with no host surface are refused before any camera work, so the
        // callback is not registered for them either.
        if (HostSurfaces.forRequest(request) == null) {
            return BridgeOutcome.Err("unsupported", "The app is not on screen" +
                " (open it, or show it in the agent's Preview)")
        }
        // Register the torch callback on first use; later calls return at once.
        runCatching { TorchState.watch(context) }
        // runCatching drops any exception from registering the callback, so the call goes on with
        // whatever state TorchState already holds.
        return when (request.method) {
            "torch.state" -> {
                val flash = flashCamera(context)
                BridgeOutcome.Ok(buildJsonObject {
                    put("available", flash != null)
                    // Reported as off whenever no flash camera is found, whatever TorchState
                    // holds.
                    put("on", flash != null && TorchState.isOn())
                    put("maxLevel", flash?.maxLevel ?: 0)
                })
            }
            "torch.set" -> set(request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private fun set(request: BridgeRequest): BridgeOutcome {
        val flash = flashCamera(context)
            ?: return BridgeOutcome.Err("unsupported", "This device has no flashlight")
        // Only the exact string "true" turns the light on; a missing or other value means off.
        val on = jsonArg(request.args, "on") == "true"
        val level =
            if (on) {
                // A null result from clamping against the flash's maxLevel rejects the call;
                // switching off always uses level 0.
                TorchLevels.clamp(jsonArg(request.args, "level"), flash.maxLevel)
                    ?: return BridgeOutcome.Err("invalid_args",
                        "level must be 1 to ${flash.maxLevel}")
            } else 0

        val manager = context.getSystemService(CameraManager::class.java)
            ?: return BridgeOutcome.Err("unsupported", "The flashlight is not available right now")
        try {
            // Strength is applied only when the flash reports more than one level on API 33 or
            // later; otherwise setTorchMode switches it on at its default brightness.
            if (on && flash.maxLevel > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.turnOnTorchWithStrengthLevel(flash.id, level)
            } else {
                manager.setTorchMode(flash.id, on)
            }
        } catch (_: CameraAccessException) {
            return BridgeOutcome.Err("unsupported", "The flashlight is not available right now")
        } catch (_: IllegalArgumentException) {
            return BridgeOutcome.Err("unsupported", "The flashlight is not available right now")
        }
        // The light is attributed to the app that asked. `TorchCallback` later reports the
        // system's state; this is the immediate answer.
        TorchState.setOwner(if (on) request.webAppId else null)
        return BridgeOutcome.Ok(buildJsonObject {
            put("on", on)
            put("level", level)
            put("maxLevel", flash.maxLevel)
        })
    }
}

/** The back camera with a flash unit, or null when there is none or the cameras can't be read. */
internal fun flashCamera(context: Context): Flash? {
    val manager = context.getSystemService(CameraManager::class.java) ?: return null
    // runCatching turns any failure reading camera characteristics into a null result, the same as
    // having no flash.
    return runCatching {
        // Takes the first id in cameraIdList order that has a flash and faces back.
        manager.cameraIdList.firstNotNullOfOrNull { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) return@firstNotNullOfOrNull null
            if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) return@firstNotNullOfOrNull null
            // Below API 33, or when no strength maximum is reported, the maximum is 1, so set
            // falls back to setTorchMode.
            val max = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                characteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
            } else 1
            Flash(id, max)
        }
    }.getOrNull()
}
