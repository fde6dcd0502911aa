package app.deft.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * HCE service base: routes each command APDU through the wired
 * [ApduRouter] on a Default-dispatcher coroutine scope, answers via
 * `sendResponseApdu`, and reports deactivation.
 */
abstract class RoutedApduService : HostApduService() {

    protected abstract val router: ApduRouter

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        scope.launch {
            val response = router.route(commandApdu)
                ?: HceRouting.SW_NO_ANSWER
            sendResponseApdu(response)
        }
        // Returning null tells HostApduService the answer follows through sendResponseApdu; a null
        // from route is still answered with 6F00.
        return null // asynchronous: answered above via sendResponseApdu
    }

    override fun onDeactivated(reason: Int) {
        scope.launch {
            // DEACTIVATION_LINK_LOSS is HostApduService's constant; every other reason is passed
            // on as linkLoss = false.
            router.deactivated(linkLoss = reason == DEACTIVATION_LINK_LOSS)
        }
    }

    override fun onDestroy() {
        // Cancelling drops routes still in flight, and their responses are never sent.
        scope.cancel()
        super.onDestroy()
    }
}
