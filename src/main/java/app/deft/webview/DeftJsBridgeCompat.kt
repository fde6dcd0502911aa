package app.deft.webview

import androidx.webkit.WebViewFeature

/**
 * Checks that the WebView features the platform bridge relies on are
 * available on this device.
 */
object DeftJsBridgeCompat {
    /**
     * True iff both the web message listener and document-start scripts are
     * supported.
     */
    fun supported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
}
