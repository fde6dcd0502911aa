package app.deft.ui.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import app.deft.bridge.BridgeAccessoryPicks

/**
 * Standard Android dialog requesting the user enable Bluetooth. The result
 * resolves the pending bridge call identified by [EXTRA_REQUEST_ID].
 */
class BluetoothEnableActivity : ComponentActivity() {

    private var requestId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves the id blank, so no bridge call is resolved.
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID) ?: ""
        // A recreated activity still gets the result of the dialog already showing.
        @Suppress("DEPRECATION")
        if (savedInstanceState == null) startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ)
    }

    @Deprecated("startActivityForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestId.isNotBlank()) {
            // Only RESULT_OK counts as enabled; a cancel or any other result code resolves the
            // call as false.
            BridgeAccessoryPicks.completeBleEnable(requestId, resultCode == Activity.RESULT_OK)
        }
        finish()
    }

    override fun onDestroy() {
        // With a blank id there is no pending call, so nothing is resolved; nor is it on a
        // configuration change, as the recreated activity gets the answer.
        if (requestId.isNotBlank() && !isChangingConfigurations) {
            BridgeAccessoryPicks.completeBleEnable(requestId, false)
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        private const val REQ = 7
    }
}
