/*
 * Applies each emitted config to the host activity, restyling its chrome and then its web view's
 * colors.
 */
package app.deft.ui.host

import app.deft.config.DeftConfig
import app.deft.ui.theme.applyDeftChrome
import app.deft.ui.theme.applyDeftTheme

internal class WebViewHostActivityConfigCollector(private val activity: app.deft.ui.host.WebViewHostActivity) : kotlinx.coroutines.flow.FlowCollector<DeftConfig> {
    override suspend fun emit(value: DeftConfig) {
        activity.applyDeftChrome(value)
        // Skipped while webView is null.
        activity.webView?.applyDeftTheme(value.colors)
    }
}
