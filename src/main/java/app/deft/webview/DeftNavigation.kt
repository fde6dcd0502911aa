package app.deft.webview

import app.deft.data.canonicalOrigin

/**
 * Navigation decisions for the WebView: [decide] says where a URL should go, and the `open*`
 * functions carry out the external cases.
 */
object DeftNavigation {

    private const val APP_HOST_SUFFIX = ".app.deft.internal"

    sealed class Decision {
        /** Same canonical origin as the app → render in-WebView. */
        data object Stay : Decision()
        /** A different HTTPS origin → open outside the WebView. */
        data class ExternalHttps(val url: String) : Decision()
        /** An `*.app.deft.internal` host of another app. */
        data class OtherApp(val origin: String) : Decision()
        /** Any other scheme → not handled. */
        data object Drop : Decision()
        /** A mail/geo/sms/phone scheme → let the user pick a handler. */
        data class Chooser(val url: String) : Decision()
    }

    /**
     * @param appOrigin the configured App Origin; a URL with the same canonical origin stays in the WebView.
     */
    fun decide(url: String, appOrigin: String): Decision {
        val uri = android.net.Uri.parse(url)
        val scheme = (uri.scheme ?: "").lowercase(java.util.Locale.ROOT)
        val origin = canonicalOrigin(url)

        // Same canonical origin → stays in-WebView.
        if (origin == canonicalOrigin(appOrigin)) return Decision.Stay

        return when (scheme) {
            "https" -> {
                // Carries the canonical origin, not the full URL, so the path and query are
                // dropped.
                if (isAppHost(uri.host)) Decision.OtherApp(origin)
                else Decision.ExternalHttps(url) // a different public HTTPS origin
            }
            "geo", "sms", "tel", "mailto" -> Decision.Chooser(url)
            else -> Decision.Drop // any other scheme
        }
    }

    /** True only for an `https://` subframe while embeds are active. */
    fun allowSubframe(url: String, isForMainFrame: Boolean, embedsActive: Boolean): Boolean {
        // Main-frame loads always get false here; only subframes can pass, and only while embeds
        // are active.
        if (isForMainFrame || !embedsActive) return false
        return url.startsWith("https://", ignoreCase = true)
    }

    /** True iff the host is an `*.app.deft.internal` host. */
    private fun isAppHost(host: String?): Boolean =
        host?.lowercase(java.util.Locale.ROOT)?.endsWith(APP_HOST_SUFFIX) == true

    /** Open [url] in the system chooser, with this app excluded from the choices. */
    fun openChooser(context: android.content.Context, url: String) {
        val view = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // Both intents carry NEW_TASK because the context may not be an Activity.
        val chooser = android.content.Intent.createChooser(view, url)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(app.deft.roles.RoleComponents.excludeSelf(context, chooser))
    }

    /** Open [url] in a Custom Tab — but never as an https:// VIEW that lands back in this app. */
    fun openHttps(context: android.content.Context, url: String) {
        val uri = android.net.Uri.parse(url)
        if (app.deft.roles.RoleComponents.resolvesToSelf(context, android.content.Intent(android.content.Intent.ACTION_VIEW, uri))) {
            openChooser(context, url); return // a plain VIEW would resolve to this app → chooser instead
        }
        // Custom Tab if androidx.browser is present; else a plain VIEW.
        val launched = kotlin.runCatching {
            // Reflection avoids a compile-time dependency on androidx.browser. A missing class,
            // missing method or failed launch all yield false.
            val builder = Class.forName("androidx.browser.customtabs.CustomTabsIntent\$Builder")
                .getDeclaredConstructor().newInstance()
            val ci = builder.javaClass.getMethod("build").invoke(builder)
            ci.javaClass.getMethod("launchUrl", android.content.Context::class.java, android.net.Uri::class.java)
                .invoke(ci, context, uri)
            true
        }.getOrDefault(false)
        // This plain VIEW is safe from landing in this app because resolvesToSelf already routed
        // that case to the chooser.
        if (!launched) context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
