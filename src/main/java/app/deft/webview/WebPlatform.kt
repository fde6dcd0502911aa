package app.deft.webview

import android.Manifest
import android.content.pm.ActivityInfo
import android.webkit.PermissionRequest
import app.deft.catalog.Capability

/**
 * The WebView-bound platform helpers with no Android UI dependency, so tests exercise them
 * as real logic rather than compile-only stubs.
 */
object WebPlatform {

    /**
     * Map a WebKit resource type ([PermissionRequest.getResources]) to the OS runtime
     * permission that must be granted before the WebView may honor it, or `null` for a
     * resource with no OS permission.
     *
     * @return the OS permission and its user-facing rationale, or null if not OS-gated.
     */
    fun osPermissionFor(resource: String): Pair<String, String>? = when (resource) {
        // Only the two capture resources need an OS permission; protected media and MIDI sysex get
        // null here even though capabilityFor maps them.
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA to "Allow the camera for Deft"
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO to "Allow the microphone"
        else -> null
    }

    /** The capability a WebKit resource asks for, or `null` for any other resource. */
    fun capabilityFor(resource: String): Capability? = when (resource) {
        // Unlike osPermissionFor, this also covers protected media and MIDI sysex, which need a
        // capability but no OS permission.
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Capability.CAMERA
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Capability.MICROPHONE
        PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> Capability.MEDIA_DRM
        PermissionRequest.RESOURCE_MIDI_SYSEX -> Capability.MIDI
        else -> null
    }

    /**
     * Map a CSS `screen.orientation.lock()` value to an `ActivityInfo` screen orientation
     * constant for [android.app.Activity.setRequestedOrientation], or `null` for a value that is
     * not a known lock type.
     *
     * `any`, `unlock` and the empty value map to `SCREEN_ORIENTATION_UNSPECIFIED`, which returns the
     * activity to following the system orientation.
     */
    fun orientationFor(value: String): Int? = when (value.trim().lowercase()) {
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        "landscape-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        "portrait-primary" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "portrait-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        "natural" -> ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        "any", "unlock", "" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else -> null
    }

    /**
     * Which capture flow an `<input type=file>` should launch, from its accept types:
     * `"image"` when there are no types or any image type, otherwise `"video"` when any video
     * type is present, otherwise `null`.
     */
    fun captureKind(accept: Array<String>?): String? {
        val types = accept.orEmpty()
            .flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        if (types.isEmpty()) return "image" // no gate: capture a still
        if (types.any { it.startsWith("image/") || it in setOf(".jpg", ".jpeg", ".png", ".heic") }) return "image"
        if (types.any { it.startsWith("video/") || it in setOf(".mp4", ".webm", ".3gp") }) return "video"
        // Neither kind present, e.g. "application/pdf", means no capture flow.
        return null
    }
}
