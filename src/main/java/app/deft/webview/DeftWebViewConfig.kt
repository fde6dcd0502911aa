package app.deft.webview

import android.content.Context
import android.util.Log
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.ProfileStore
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream

/**
 * WebView hardening defaults: JavaScript and DOM storage stay on, while
 * file/content access, popup windows, autoplay without a gesture, mixed
 * content, safe-browsing, downloads and service workers are locked shut.
 */
object DeftWebViewConfig {
    private const val TAG = "DeftWebView"

    /** Lowest WebView major version accepted by [isTooOld]. */
    const val MIN_WEBVIEW_MAJOR = 124

    /** Major of the active WebView implementation (provider-reported), or -1. */
    fun webViewMajor(context: Context): Int =
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName
            ?.substringBefore('.')?.toIntOrNull() ?: -1

    /**
     * True when the bridge is unsupported, or when the WebView reports a
     * known major version below [MIN_WEBVIEW_MAJOR].
     */
    fun isTooOld(context: Context): Boolean =
        !DeftJsBridgeCompat.supported() || webViewMajor(context) in 1 until MIN_WEBVIEW_MAJOR

    /**
     * Harden a WebView and attach the download sink. Downloads are dropped,
     * not saved.
     */
    fun apply(view: WebView, geolocation: Boolean, profileName: String? = null) {
        // JavaScript and DOM storage are the only capabilities left on; every other setting below
        // closes something off.
        val s = view.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        // Every load goes to the network and nothing is served from the HTTP cache.
        s.cacheMode = WebSettings.LOAD_NO_CACHE
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setSupportMultipleWindows(false)
        s.javaScriptCanOpenWindowsAutomatically = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.setGeolocationEnabled(geolocation)
        s.mediaPlaybackRequiresUserGesture = true
        // Font scale mirrored into text zoom.
        s.textZoom = (view.resources.configuration.fontScale * 100f).toInt().coerceAtLeast(1)
        // Safe-browsing off where the WebView build supports the setting.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(s, false)
        }
        // With a listener set, WebView passes downloads to it; the empty body means nothing is
        // fetched or saved.
        view.setDownloadListener { _, _, _, _, _ -> }
        val swCtrl = android.webkit.ServiceWorkerController.getInstance()
        // The global controller covers the default profile only; a named profile has its own
        // controller, blocked in applyProfile.
        blockServiceWorkers(swCtrl)
        // Runs last, after the settings; setProfile has to happen before the view loads any page.
        applyProfile(view, profileName)
    }

    /** Enables or disables the Payment Request API where the WebView supports it. */
    fun applyPaymentRequest(view: WebView, granted: Boolean) {
        // When unsupported, the WebView's own default stays in force.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) return
        WebSettingsCompat.setPaymentRequestEnabled(view.settings, granted)
    }

    /**
     * Profile name for an app: the origin id when given, otherwise the first
     * host label of the origin; unsafe characters become '_', capped at 64.
     */
    fun profileName(originId: String?, origin: String): String {
        val raw = originId?.takeIf { it.isNotBlank() }
            ?: origin.removePrefix("https://").substringBefore('.')
        return Regex("[^A-Za-z0-9_-]").replace(raw, "_").take(64).ifBlank { "app" }
    }

    /**
     * Deletes a named profile on the main thread. The Default profile is
     * never deleted; failures are only logged.
     */
    fun deleteProfile(profileName: String) {
        // "Default" is WebView's built-in profile and cannot be removed.
        if (profileName == "Default") return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return
        // ProfileStore is used on the UI thread, so callers on any thread are fine, but the
        // deletion happens later and asynchronously.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            runCatching {
                ProfileStore.getInstance().deleteProfile(profileName)
            }.onFailure { Log.w(TAG, "profile $profileName not deleted", it) }
        }
    }

    /** Attaches a named profile (with service workers blocked) when supported. */
    private fun applyProfile(view: WebView, profileName: String?) {
        if (profileName.isNullOrBlank()) return
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return
        // On failure the view keeps the default profile with the hardened settings above.
        runCatching {
            val profile = ProfileStore.getInstance().getOrCreateProfile(profileName)
            // Blocked before setProfile, so the view never runs under a profile whose workers are
            // open.
            blockServiceWorkers(profile.serviceWorkerController)
            WebViewCompat.setProfile(view, profileName)
        }.onFailure { Log.w(TAG, "profile $profileName not applied", it) }
    }

    /** Answers every service-worker request with an empty 403. */
    private fun blockServiceWorkers(controller: ServiceWorkerController) {
        runCatching {
            controller.setServiceWorkerClient(object : ServiceWorkerClient() {
                // Returning a response instead of null keeps the request from reaching the
                // network.
                override fun shouldInterceptRequest(
                    request: WebResourceRequest,
                ): WebResourceResponse = WebResourceResponse(
                    "text/plain", "utf-8", 403, "Forbidden",
                    emptyMap(), ByteArrayInputStream(ByteArray(0)),
                )
            })
        }
    }

    /**
     * Chrome client that cancels every alert/confirm/prompt without showing a
     * dialog and reports the dialog kind to [onDialog], if given.
     */
    fun blockingChrome(
        onDialog: ((String) -> Unit)? = null,
    ): android.webkit.WebChromeClient = object : android.webkit.WebChromeClient() {
        // cancel() makes alert return, confirm yield false and prompt yield null; returning true
        // stops WebView from showing its own dialog.
        override fun onJsAlert(
            view: android.webkit.WebView?, url: String?,
            message: String?,
            result: android.webkit.JsResult?,
        ): Boolean { onDialog?.invoke("alert"); result?.cancel(); return true }

        override fun onJsConfirm(
            view: android.webkit.WebView?,
            url: String?, message: String?,
            result: android.webkit.JsResult?,
        ): Boolean {
            onDialog?.invoke("confirm")
            result?.cancel()
            return true
        }

        override fun onJsPrompt(
            view: android.webkit.WebView?,
            url: String?, message: String?,
            defaultValue: String?, result: android.webkit.JsPromptResult?,
        ): Boolean { onDialog?.invoke("prompt"); result?.cancel(); return true }
    }
}
