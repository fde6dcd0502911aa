package app.deft.bridge.modules

import android.content.Context
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.DeviceIdSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/** `device.*`: the device id derived for the requesting origin ([app.deft.bridge.DeviceIdSpec]). */
class DeviceModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome = when (request.method) {
        // An id derived from the launcher secret and the request's origin.
        "device.id" -> withContext(Dispatchers.IO) {
            // This runs on the IO dispatcher, so the secret lookup stays off the caller's thread.
            val salt = LauncherSecret.get(context)
            BridgeOutcome.Ok(
                JsonPrimitive(DeviceIdSpec.derive(salt, request.origin)),
            )
        }
        else -> BridgeOutcome.Err("unsupported", request.method)
    }
}
