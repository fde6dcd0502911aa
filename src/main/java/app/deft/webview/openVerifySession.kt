package app.deft.webview

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File

/**
 * Create a verify session on the application context.
 */
internal suspend fun openVerifySession(
    context: Context,
    dir: File,
    origin: String,
    start: String,
    overlay: File,
    policy: CspPolicy,
    netOrigins: Collection<String>,
    intercept: (Uri) -> WebResourceResponse,
    bridgeConfig: String,
): AppVerifier.Session =
    AppVerifier.createSession(
        context.applicationContext,
        dir,
        origin,
        start,
        overlay,
        policy,
        netOrigins = netOrigins,
        intercept = intercept,
        bridgeConfig = bridgeConfig,
    )
