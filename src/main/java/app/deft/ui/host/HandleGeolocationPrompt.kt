package app.deft.ui.host

import android.webkit.GeolocationPermissions

/**
 * Resolve a geolocation prompt through [handleGeo]; a missing origin is passed on as an
 * empty string.
 */
internal suspend fun WebViewHostActivity.handleGeolocationPrompt(
    origin: String?,
    callback: GeolocationPermissions.Callback,
) {
    // handleGeo always receives a non-null origin, with an empty one standing for none.
    handleGeo(origin ?: "", callback)
}
