package app.deft.ui

import android.app.Activity
import android.os.Build

/**
 * Guards an activity against tap-jacking: an overlay drawn over it could capture a tap
 * meant for our UI or hide what the user is tapping on. Two layers:
 *  - **setHideOverlayWindows** (API 31+): the OS hides other apps' overlay windows
 *    while this window is shown.
 *  - **filterTouchesWhenObscured**: touches that arrive while the view is obscured by
 *    another window are dropped.
 */
object OverlayGuard {
    fun protect(activity: Activity) {
        // setHideOverlayWindows exists only from API 31; older devices rely on the touch filter
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // An exception here is swallowed so the touch filter below is still applied.
            runCatching { activity.window.setHideOverlayWindows(true) }
        }
        activity.window.decorView.setFilterTouchesWhenObscured(true)
    }
}
