package app.deft.host

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws there (every
 * WebView the app builds goes through DeftWebViewConfig.apply, which sets a service-worker client). This
 * shadow hands out a controller that takes the client DeftWebViewConfig sets and has no settings to read.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = Controller
    }

    private object Controller : ServiceWorkerController() {
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("no service worker settings")
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) = Unit
    }
}
