package app.deft.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.deft.bridge.AuthNonces
import app.deft.bridge.AuthSpec
import app.deft.bridge.BridgePicks
import app.deft.ui.host.WebViewHostActivity

/**
 * Receives the auth redirect on the app's own scheme, matches the nonce in its
 * path to the waiting web app, hands the full redirect URL to
 * [BridgePicks.completeAuth] and brings that web app back to the front.
 */
class AuthRedirectActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        var returningAppId: String? = null
        // Only redirects on the scheme built from this package name are handled; anything else
        // just finishes.
        if (uri != null && uri.scheme == AuthSpec.scheme(packageName)) {
            val nonce = AuthSpec.nonceFromPath(uri.path)
            val redirectUrl = uri.toString()
            // Redirect URLs over 8 * 1024 = 8192 characters are dropped before the nonce is looked
            // up.
            if (nonce != null && redirectUrl.length <= 8 * 1024) {
                returningAppId = AuthNonces.shared.complete(nonce)
            }
            if (nonce != null && returningAppId != null) {
                BridgePicks.completeAuth(nonce, redirectUrl)
            }
            if (nonce != null && returningAppId != null) {
                // REORDER_TO_FRONT brings an existing host activity forward instead of stacking a
                // new one.
                startActivity(
                    WebViewHostActivity.intent(this, returningAppId!!)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            }
        }
        // Always finishes, whatever the outcome.
        finish()
    }
}
