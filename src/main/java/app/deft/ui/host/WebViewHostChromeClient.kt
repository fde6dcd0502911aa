/*
 * Serves as the WebView's chrome client for one installed web app. JS alerts, confirms and prompts
 * go straight to the wrapped `blocking` client. File choosing and fullscreen enter and leave
 * through the host activity. Geolocation prompts and media permission requests are answered
 * asynchronously in the activity's lifecycleScope. Console messages are logged in debug builds,
 * and are also turned into findings when a debug slug is set.
 */
package app.deft.ui.host

import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.lifecycle.lifecycleScope

import app.deft.BuildConfig
import app.deft.DeftApp
import app.deft.data.InstalledWebApp
import app.deft.data.originMatches
import app.deft.webview.MyAppDebugLog
import app.deft.webview.WebViewFindings

import kotlinx.coroutines.launch

/**
 * The host's [WebChromeClient]: JS dialogs are delegated to [blocking];
 * console capture, file chooser, fullscreen, geolocation prompts and media
 * permission requests are handled for [activity].
 */
class WebViewHostChromeClient(
    private val blocking: WebChromeClient,
    private val installed: InstalledWebApp,
    private val debugSlug: String?,
    private val activity: WebViewHostActivity,
) : WebChromeClient() {

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean =
        blocking.onJsAlert(view, url, message, result)

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean =
        blocking.onJsConfirm(view, url, message, result)

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean = blocking.onJsPrompt(view, url, message, defaultValue, result)

    /**
     * Every path returns false, so WebView keeps its default console handling. A finding is
     * appended only when `debugSlug` is non-null and `fromConsole` yields one.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (BuildConfig.DEBUG && consoleMessage != null) {
            // DEBUG-only; message truncated to 500 chars.
            val line = consoleMessage.message()?.take(500).orEmpty()
            Log.i("DeftConsole", "${installed.id} ${consoleMessage.messageLevel()} $line")
        }
        val slug = debugSlug ?: return false
        val finding = consoleMessage?.let { WebViewFindings.fromConsole(it) } ?: return false
        MyAppDebugLog.append(slug, finding)
        return false // still log to console
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // A null callback or null params returns false without calling the activity.
        val callback = filePathCallback ?: return false
        val params = fileChooserParams ?: return false
        return activity.openFileChooser(callback, params)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback) {
        // A null custom view is ignored, so fullscreen is not entered and the callback is left
        // untouched.
        val content = view ?: return
        activity.enterFullscreen(content, callback)
    }

    override fun onHideCustomView() {
        activity.exitFullscreen()
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val host = activity
        // The prompt is handed to the activity inside a coroutine, so `handleGeolocationPrompt`
        // may suspend before it answers the callback.
        host.lifecycleScope.launch {
            host.handleGeolocationPrompt(origin, callback)
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        val webRequest = request ?: return
        // Requests from another origin (frames) are logged and denied
        // without prompting.
        if (!originMatches(webRequest.origin.toString(), installed.origin)) {
            activity.lifecycleScope.launch {
                DeftApp.instance.repository.log(
                    installed.id,
                    "webview",
                    "media",
                    webRequest.origin.toString(),
                    "frame-denied",
                )
            }
            webRequest.deny()
            return
        }
        // `grants` starts empty so that a thrown `webMediaGrants` still leads to a deny in
        // `finally`. For example, if it throws, `grants` stays empty and `deny()` runs. A
        // non-empty result is still denied if the activity was destroyed meanwhile.
        activity.lifecycleScope.launch {
            var grants = emptyArray<String>()
            try {
                grants = activity.webMediaGrants(webRequest, installed)
            } catch (e: Exception) {
                Log.w("WebViewHost", "media request failed", e)
            } finally {
                // Granting or denying can itself throw, so the failure is caught and logged rather
                // than escaping the coroutine.
                runCatching {
                    if (grants.isNotEmpty() && !activity.destroyed) webRequest.grant(grants) else webRequest.deny()
                }.onFailure {
                    Log.w("WebViewHost", "answering the web request failed", it)
                }
            }
        }
    }
}
