package app.deft.nfc

import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import app.deft.DeftApp

/**
 * The in-process web-app NFC server, routed per tap to the installed web app
 * holding the HCE slot ([ApduRouter]).
 */
class DeftHostApduService : RoutedApduService() {

    /**
     * The companion singleton is shared by every service instance, so responses reach the router
     * that holds the pending tap.
     */
    override val router: ApduRouter get() = ROUTER

    companion object {
        /**
         * Built once per process. The holder is looked up again on every tap and every
         * deactivation.
         */
        private val ROUTER = ApduRouter(
            commandEvent = "nfc.hceCommand",
            deactivatedEvent = "nfc.hceDeactivated",
            holderId = { DeftApp.instance.repository.hceHolderId() },
        )

        /** Deliver a web app's response into its pending tap. See
         *  [ApduRouter.respond]. */
        fun respond(webAppId: String, requestId: String, response: ByteArray): Boolean =
            ROUTER.respond(webAppId, requestId, response)

        /**
         * Withdraw this service's AIDs registered in the "other" category.
         * Best-effort: no NFC adapter or a failing NFC stack no-ops, like
         * [DeftPaymentApduService.clearAids].
         */
        fun clearAids(context: Context) {
            // Swallows any exception from the NFC stack, so the call never throws.
            runCatching {
                // runCatching is inline, so this return leaves clearAids entirely when there is no
                // adapter.
                val adapter = NfcAdapter.getDefaultAdapter(context) ?: return
                CardEmulation.getInstance(adapter).removeAidsForService(
                    ComponentName(context, DeftHostApduService::class.java),
                    CardEmulation.CATEGORY_OTHER,
                )
            }
        }
    }
}
