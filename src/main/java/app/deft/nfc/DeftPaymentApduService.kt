package app.deft.nfc

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import app.deft.DeftApp
import app.deft.catalog.Capability

/**
 * The Android default-payment target for an elected `nfc.payment` web app.
 * Taps are routed through [ApduRouter] to the holder of the payment
 * capability's exclusive group.
 */
class DeftPaymentApduService : RoutedApduService() {

    /**
     * Companion singleton, so responses routed through the companion reach this same pending set.
     */
    override val router: ApduRouter get() = ROUTER

    companion object {
        private const val ROLE_WALLET = "android.app.role.WALLET"

        /** The exclusive group the payment holder is elected from. */
        val GROUP: String = Capability.NFC_HCE_PAYMENT.exclusiveGroup!!

        /**
         * Each tap resolves the current holder of GROUP, so a re-election takes effect on the next
         * tap.
         */
        private val ROUTER = ApduRouter(
            commandEvent = "nfc.paymentCommand",
            deactivatedEvent = "nfc.paymentDeactivated",
            holderId = { DeftApp.instance.repository.specialHolder(GROUP) },
        )

        /** Deliver a web app's response into its pending tap. See
         *  [ApduRouter.respond]. */
        fun respond(webAppId: String, requestId: String, response: ByteArray): Boolean =
            ROUTER.respond(webAppId, requestId, response)

        fun component(context: Context): ComponentName =
            ComponentName(context, DeftPaymentApduService::class.java)

        /**
         * The device's [CardEmulation] facet, or null when there is no `hce`
         * system feature, no default NFC adapter, or the facet cannot be
         * obtained. Shared by the default queries, the chooser, and [clearAids]
         * so the gate reads one way.
         */
        fun cardEmulation(context: Context): CardEmulation? {
            // Checked first, so devices without HCE skip the adapter lookup.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                return null
            }
            val adapter = NfcAdapter.getDefaultAdapter(context) ?: return null
            // An exception from getInstance maps to null, like a missing adapter.
            return runCatching { CardEmulation.getInstance(adapter) }.getOrNull()
        }

        /** Whether the OS offers the wallet role; any failure counts as no. */
        private fun walletRoleAvailable(context: Context): Boolean = runCatching {
            context.getSystemService(RoleManager::class.java)?.isRoleAvailable(ROLE_WALLET) == true
        }.getOrDefault(false)

        /**
         * Whether this app is the device default payment app: either the
         * default service for the payment category, or the holder of the
         * wallet role where that role is available.
         */
        fun isDefault(context: Context): Boolean {
            // An exception here counts as not default, and the wallet role is still consulted.
            val viaCardEmulation = runCatching {
                val emulation = cardEmulation(context)
                emulation != null &&
                    emulation.isDefaultServiceForCategory(component(context), CardEmulation.CATEGORY_PAYMENT)
            }.getOrDefault(false)
            if (viaCardEmulation) return true
            // The role is queried only where the OS offers it. A failure in the query counts as
            // not held.
            if (walletRoleAvailable(context)) {
                val held = runCatching {
                    context.getSystemService(RoleManager::class.java)?.isRoleHeld(ROLE_WALLET) == true
                }.getOrDefault(false)
                if (held) return true
            }
            return false
        }

        /**
         * The Android role/chooser route that lets the user choose Deft as the
         * default contactless payment app. Null only when the device lacks an
         * NFC Card Emulation facet.
         */
        fun requestDefaultIntent(context: Context): Intent? {
            // Without a Card Emulation facet there is no intent, even where the wallet role
            // exists.
            if (cardEmulation(context) == null) return null
            // Prefer the wallet role request whenever the OS advertises the role.
            if (walletRoleAvailable(context)) {
                val intent = runCatching {
                    context.getSystemService(RoleManager::class.java)?.createRequestRoleIntent(ROLE_WALLET)
                }.getOrNull()
                // A missing RoleManager or a failed role request falls back to the category
                // chooser below.
                if (intent != null) return intent
            }
            // Asks the user to make this component the default for the payment category.
            return Intent(CardEmulation.ACTION_CHANGE_DEFAULT)
                .putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT)
                .putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, component(context))
        }

        /**
         * Withdraw this service's AIDs registered in the payment category.
         * Best-effort: failures are ignored.
         */
        fun clearAids(context: Context) {
            runCatching {
                // A null facet skips the removal. Any exception is discarded.
                cardEmulation(context)
                    ?.removeAidsForService(component(context), CardEmulation.CATEGORY_PAYMENT)
            }
        }
    }
}
