package app.deft.webview

import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView

/**
 * WebView crash reporting. A renderer-gone WebView cannot be reused: the
 * caller must detach and destroy it, then return `true` from
 * onRenderProcessGone so the app survives.
 */
object RenderGone {

    /**
     * Log the WebView renderer dying under `tag`; `what` names the page it was
     * showing. Only crash/kill lifecycle fields, never page content.
     */
    fun log(tag: String, what: String, detail: RenderProcessGoneDetail) {
        // Only the two lifecycle fields are logged, so no page data reaches the log.
        Log.w(
            tag,
            "renderer gone for $what: crashed=${detail.didCrash()} " +
                "priority=${detail.rendererPriorityAtExit()}",
        )
    }

    /**
     * Detach and destroy a WebView whose renderer is gone, best-effort
     * (remove-then-destroy, failures ignored).
     */
    fun dispose(view: WebView) {
        // Any failure in removal or destruction is swallowed, so disposal never throws.
        runCatching {
            (view.parent as? ViewGroup)?.removeView(view)
            // The view is detached from its parent before destroy() is called on it.
            view.destroy()
        }
    }
}
