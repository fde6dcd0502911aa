/*
 * Replaces the activity's origin index on each emitted list, mapping canonical origin to app id;
 * for duplicate origins the last entry wins.
 */
package app.deft.ui.host

import app.deft.data.WebAppEntity

internal class WebViewHostActivityOriginIndexCollector(private val activity: app.deft.ui.host.WebViewHostActivity) : kotlinx.coroutines.flow.FlowCollector<List<WebAppEntity>> {
    override suspend fun emit(value: List<WebAppEntity>) {
        activity.originIndex = value.associate { app.deft.data.canonicalOrigin(it.origin) to it.id }
    }
}
