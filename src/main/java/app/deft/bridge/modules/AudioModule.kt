/*
 * Exposes the phone's audio controls to Web Apps through the bridge. invoke first requires the
 * calling Web App to have a host surface, then gets AudioManager and hands off to a private
 * handler by method name, which returns a JSON result or an error code. Stream and ringer names
 * arrive as strings, are checked against AudioSpec lists, and are turned into AudioManager
 * constants; ringerName and typeName turn constants back into names for replies. Routing records
 * its caller in the shared AudioRoute object, so a later AudioRoute.resetFor for that same Web App
 * can undo the route, and clearing the route releases that record.
 */
package app.deft.bridge.modules

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import app.deft.bridge.AudioSpec
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.HostSurfaces
import app.deft.bridge.jsonArg
import app.deft.special.SystemAccess
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonObject

/**
 * Phone audio: read and change stream volumes, read and switch the ringer between
 * normal/vibrate/silent, list output devices and route call audio to an output.
 * Screen-gated (the calling Web App must be on screen).
 */
class AudioModule(private val context: Context) : BridgeModule {
    override suspend fun invoke(request: BridgeRequest): BridgeOutcome {
        // The surface check runs before anything else, so no audio state is read or changed for an
        // app that fails it; only a null result matters here, and the returned surface is not
        // used.
        HostSurfaces.forRequest(request) ?: return BridgeOutcome.Err(
            "unsupported",
            "The app is not on screen (open it, or show it in the agent's Preview)",
        )
        // A missing AudioManager service is reported as unsupported rather than thrown.
        val audio = context.getSystemService(AudioManager::class.java)
            ?: return BridgeOutcome.Err("unsupported", "Audio is not available")
        // Any method name not listed falls to the else branch, which returns unsupported with the
        // method name itself as the message.
        return when (request.method) {
            "audio.getVolumes" -> getVolumes(audio)
            "audio.setVolume" -> setVolume(audio, request)
            "audio.getRingerMode" -> BridgeOutcome.Ok(
                buildJsonObject { put("mode", JsonPrimitive(ringerName(audio.ringerMode))) },
            )
            "audio.setRingerMode" -> setRingerMode(audio, request)
            "audio.devices" -> devices(audio)
            "audio.route" -> route(audio, request)
            else -> BridgeOutcome.Err("unsupported", request.method)
        }
    }

    private fun getVolumes(audio: AudioManager): BridgeOutcome = BridgeOutcome.Ok(
        buildJsonObject {
            // Builds one nested object per stream name, keyed by that name, for example "music"
            // mapping to an object with its current value and its max.
            for (name in AudioSpec.STREAMS) {
                val stream = streamOf(name)
                putJsonObject(name) {
                    put("value", JsonPrimitive(audio.getStreamVolume(stream)))
                    put("max", JsonPrimitive(audio.getStreamMaxVolume(stream)))
                }
            }
        },
    )

    private fun setVolume(audio: AudioManager, request: BridgeRequest): BridgeOutcome {
        // The stream name must appear in AudioSpec.STREAMS; a missing or unlisted name stops here
        // before any volume is touched.
        val stream = request.args.jsonArg("stream")?.takeIf { it in AudioSpec.STREAMS }
            ?: return BridgeOutcome.Err(
                "invalid_args",
                "stream must be one of ${AudioSpec.STREAMS.joinToString()}",
            )
        // A null from parseValue, whether the arg is absent or not a whole number, ends the call
        // with invalid_args.
        val raw = AudioSpec.parseValue(request.args.jsonArg("value"))
            ?: return BridgeOutcome.Err("invalid_args", "value must be a whole number")
        val androidStream = streamOf(stream)
        val max = audio.getStreamMaxVolume(androidStream)
        // The maximum is read per stream, so the same request value can be clamped differently for
        // ring and for music.
        val clamped = AudioSpec.clamp(raw, max)
        try {
            // FLAG_SHOW_UI makes the system volume panel appear; a SecurityException from this
            // call is reported as missing Do Not Disturb access.
            audio.setStreamVolume(androidStream, clamped, AudioManager.FLAG_SHOW_UI)
        } catch (e: SecurityException) {
            return BridgeOutcome.Err("os_permission_missing", "Do Not Disturb access")
        }
        return BridgeOutcome.Ok(
            buildJsonObject {
                // The volume is read back from the system instead of echoing clamped, so the reply
                // shows what the OS actually applied.
                put("value", JsonPrimitive(audio.getStreamVolume(androidStream)))
                put("max", JsonPrimitive(max))
            },
        )
    }

    private fun setRingerMode(audio: AudioManager, request: BridgeRequest): BridgeOutcome {
        val mode = request.args.jsonArg("mode")?.takeIf { it in AudioSpec.RINGER_MODES }
            ?: return BridgeOutcome.Err("invalid_args", "mode must be normal, vibrate or silent")
        // Entering silent mode requires Do Not Disturb access on Android; without it, refuse
        // with the standard "permission missing" so the agent can tell the user.
        if (mode == "silent" && !SystemAccess.DND_ACCESS.isGranted(context)) {
            return BridgeOutcome.Err("os_permission_missing", "Do Not Disturb access")
        }
        // mode was already checked against RINGER_MODES, so else here covers "normal" and any
        // other listed name.
        val target = when (mode) {
            "silent" -> AudioManager.RINGER_MODE_SILENT
            "vibrate" -> AudioManager.RINGER_MODE_VIBRATE
            else -> AudioManager.RINGER_MODE_NORMAL
        }
        return try {
            // The setter can still throw SecurityException even after the check above, and the
            // catch turns that into the same permission error.
            audio.ringerMode = target
            // Reads ringerMode again so the reply reports the mode the system ended up in, not the
            // one requested.
            BridgeOutcome.Ok(
                buildJsonObject { put("mode", JsonPrimitive(ringerName(audio.ringerMode))) },
            )
        } catch (e: SecurityException) {
            BridgeOutcome.Err("os_permission_missing", "Do Not Disturb access")
        }
    }

    /** The phone's audio output devices: the speaker, wired headphones, Bluetooth, USB, etc. */
    private fun devices(audio: AudioManager): BridgeOutcome = BridgeOutcome.Ok(
        buildJsonArray {
            for (device in audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                add(
                    buildJsonObject {
                        // The numeric device id is sent as a string; route does not accept it and
                        // matches devices by type instead.
                        put("id", JsonPrimitive(device.id.toString()))
                        put("type", JsonPrimitive(typeName(device.type)))
                        // productName may be null, in which case name is an empty string.
                        put("name", JsonPrimitive(device.productName?.toString().orEmpty()))
                    },
                )
            }
        },
    )

    /**
     * Move this app's speech/call audio to a chosen output. On API 31+ this uses
     * setCommunicationDevice (choose earpiece / speaker / Bluetooth); older releases can only
     * force the built-in speaker on or off. "default" clears the route back to automatic.
     */
    @Suppress("DEPRECATION") // isSpeakerphoneOn: the only way to toggle the speaker pre-31
    private fun route(audio: AudioManager, request: BridgeRequest): BridgeOutcome {
        val targetName = request.args.jsonArg("target")?.takeIf { it in AudioSpec.ROUTE_TARGETS }
            ?: return BridgeOutcome.Err(
                "invalid_args",
                "target must be speaker, earpiece, bluetooth or default",
            )
        // API 31 and up use the communication-device API; older releases fall to the speakerphone
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (targetName == "default") {
                audio.clearCommunicationDevice()
                // Clearing releases ownership, so a later AudioRoute.resetFor does nothing for any
                // app.
                AudioRoute.setOwner(null)
            } else {
                // For "bluetooth" the type stays null, and matching uses the BLUETOOTH set
                // instead.
                val type = when (targetName) {
                    "speaker" -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    "earpiece" -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    else -> null
                }
                // The first matching entry in availableCommunicationDevices wins; with two
                // Bluetooth devices connected, whichever the system lists first is chosen.
                val device = audio.availableCommunicationDevices.firstOrNull { device ->
                    if (targetName == "bluetooth") device.type in BLUETOOTH else type == device.type
                }
                    ?: return BridgeOutcome.Err("unsupported", "No $targetName output is connected")
                // A false return leaves the previous owner in AudioRoute unchanged.
                if (!audio.setCommunicationDevice(device)) {
                    return BridgeOutcome.Err(
                        "unsupported",
                        "The $targetName output is not available right now",
                    )
                }
                // Remember the calling Web App so the route can be reset for it later.
                AudioRoute.setOwner(request.webAppId)
            }
        } else {
            // Here "earpiece" and "default" both just turn the speaker off and release ownership;
            // "bluetooth" is refused.
            when (targetName) {
                "speaker" -> {
                    audio.isSpeakerphoneOn = true
                    AudioRoute.setOwner(request.webAppId)
                }
                "earpiece", "default" -> {
                    audio.isSpeakerphoneOn = false
                    AudioRoute.setOwner(null)
                }
                else -> return BridgeOutcome.Err(
                    "unsupported",
                    "Bluetooth routing needs a newer Android",
                )
            }
        }
        // The reply echoes the requested target name; it is not read back from the system.
        return BridgeOutcome.Ok(buildJsonObject { put("target", JsonPrimitive(targetName)) })
    }

    /**
     * Names other than these four, including any other entry of AudioSpec.STREAMS, map to the
     * voice call stream.
     */
    private fun streamOf(name: String): Int = when (name) {
        "ring" -> AudioManager.STREAM_RING
        "alarm" -> AudioManager.STREAM_ALARM
        "music" -> AudioManager.STREAM_MUSIC
        "notification" -> AudioManager.STREAM_NOTIFICATION
        else -> AudioManager.STREAM_VOICE_CALL
    }

    /**
     * Any mode besides silent and vibrate is reported as normal.
     */
    private fun ringerName(mode: Int): String = when (mode) {
        AudioManager.RINGER_MODE_SILENT -> "silent"
        AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
        else -> "normal"
    }

    /**
     * Types not listed come back as "other"; the Bluetooth types here match the BLUETOOTH set used
     * by route.
     */
    private fun typeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "usb"
        else -> "other"
    }
}

/** The Bluetooth audio output types `route` recognizes (kept aligned with `typeName`). */
private val BLUETOOTH = setOf(
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
)
