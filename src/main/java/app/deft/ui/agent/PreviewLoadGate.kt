package app.deft.ui.agent

import android.webkit.WebView
import app.deft.webview.MyAppDebugLog

/**
 * Loads [url] into the preview's web view once per [revision], and only after the
 * view has been laid out to a usable size.
 */
internal class PreviewLoadGate {
    /** The revision that should be shown; `-1` until set. */
    var revision: Int = -1
    /** The revision last loaded; `-1` before the first load. */
    var loaded = -1
    var slug: String = ""
    var url: String = ""

    fun loadIfReady(view: WebView) {
        // Wait until the view has a real size, and load each revision only once.
        if (view.width < 8 || view.height < 8) return
        // With both still -1, nothing loads until revision is set.
        if (loaded == revision) return

        // Marked before loading, so further calls for this revision do nothing.
        loaded = revision
        MyAppDebugLog.clear(slug) // After the gate: a skipped attempt leaves the existing log alone.
        view.loadUrl(url)
    }
}
