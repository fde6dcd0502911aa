package app.deft.webview

import android.content.Context
import java.io.File

/** Create a widget-tester offscreen session that serves [dir], loads [start],
 * and injects [overlay], under the given [policy]. */
fun createWidgetSession(
    context: Context,
    dir: File,
    origin: String,
    start: String,
    overlay: File?,
    policy: CspPolicy,
    cssFrame: Pair<Int, Int>,
    density: Float,
    netOrigins: Collection<String>?,
    bridgeConfig: String?
): AppVerifier.Session {
    // Scale the CSS-px frame to device pixels, at least 1 px each way.
    val wPx = (cssFrame.first * density).toInt().coerceAtLeast(1)
    // For example, 360×640 CSS px at density 2.75 gives 990×1760 device px; toInt truncates, so
    // 0.3 px becomes 0, then 1.
    val hPx = (cssFrame.second * density).toInt().coerceAtLeast(1)
    // The application context is passed rather than the caller's context.
    return AppVerifier.createSession(
        context.applicationContext,
        dir,
        origin,
        start,
        overlay,
        policy,
        wPx to hPx,
        netOrigins,
        bridgeConfig = bridgeConfig
    )
}
