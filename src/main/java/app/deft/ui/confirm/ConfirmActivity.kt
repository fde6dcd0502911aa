package app.deft.ui.confirm

import android.app.AlertDialog
import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.deft.bridge.BridgeConfirms
import app.deft.bridge.ConfirmChoice
import app.deft.ui.OverlayGuard

/**
 * The yes/no prompt for a waiting bridge request (see GrantPrompt): a dialog, or the device's
 * biometric/credential check when the request asks for one. The answer completes the request in
 * [BridgeConfirms]; leaving without one denies it.
 */
class ConfirmActivity : FragmentActivity() {
    private var requestId = ""
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val message = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        // A recreated activity keeps the biometric prompt it already shows; the dialog is shown again.
        if (intent.getBooleanExtra(EXTRA_USE_BIOMETRIC, false) || intent.getBooleanExtra(EXTRA_REQUIRE_AUTH, false)) {
            if (savedInstanceState == null) authenticate(appName, title, message)
        } else {
            AlertDialog.Builder(this)
                .setTitle(if (appName.isBlank()) title else "$appName: $title")
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok)) { _, _ -> finishWith(ConfirmChoice.ALLOW) }
                .setNegativeButton(getString(android.R.string.cancel)) { _, _ -> finishWith(ConfirmChoice.DENY) }
                .setOnCancelListener { finishWith(ConfirmChoice.DENY) }
                .show()
        }
    }

    private fun authenticate(appName: String, title: String, message: String) {
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Fail closed where the device has no lock to check.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            finishWith(ConfirmChoice.DENY)
            return
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    finishWith(ConfirmChoice.ALLOW)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    finishWith(ConfirmChoice.DENY)
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title.ifBlank { appName })
                .setSubtitle(appName.takeIf { title.isNotBlank() })
                .setDescription(message)
                .setAllowedAuthenticators(authenticators)
                .build(),
        )
    }

    override fun onDestroy() {
        // Leaving without an answer denies, except on a configuration change.
        if (!completed && !isChangingConfigurations) BridgeConfirms.complete(requestId, ConfirmChoice.DENY)
        super.onDestroy()
    }

    private fun finishWith(choice: ConfirmChoice) {
        if (completed) return
        completed = true
        BridgeConfirms.complete(requestId, choice)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_APP_NAME = "appName"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_USE_BIOMETRIC = "useBiometric"
        const val EXTRA_REQUIRE_AUTH = "requireAuth"
    }
}
