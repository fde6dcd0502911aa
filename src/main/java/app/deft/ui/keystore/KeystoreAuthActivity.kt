package app.deft.ui.keystore

import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.deft.bridge.KeystoreAuth
import app.deft.ui.OverlayGuard

/**
 * Shows the platform biometric prompt for a waiting keystore request, bound to the request's
 * CryptoObject when one exists, and reports the verdict back via [KeystoreAuth.complete].
 * Any cancel or error is reported as denied.
 */
class KeystoreAuthActivity : FragmentActivity() {
    private var requestId = ""
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        // A missing extra leaves the id empty, and onDestroy then reports nothing.
        requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty()
        if (appName.isNotBlank()) title = appName

        // The same authenticator set is used for the availability check and the prompt, so the
        // prompt never offers a weaker method than the check accepted.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG
        // Fail closed where no strong biometric is available.
        if (BiometricManager.from(this).canAuthenticate(authenticators) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) {
            finishWith(false)
            return
        }

        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    finishWith(true)
                }

                // Every terminal error, including cancel and lockout, is denied.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    finishWith(false)
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock a key on this phone")
            .setDescription("$appName wants to use a key that is locked by your fingerprint or face.")
            .setAllowedAuthenticators(authenticators)
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build()

        // A recreated activity does not start a second prompt.
        if (savedInstanceState != null) return
        // With a CryptoObject the success applies to that object; otherwise the prompt
        // authenticates alone.
        val crypto = KeystoreAuth.cryptoFor(requestId)
        if (crypto != null) {
            prompt.authenticate(info, crypto)
        } else {
            prompt.authenticate(info)
        }
    }

    override fun onDestroy() {
        // Leaving without a verdict denies the request, except on a configuration change.
        if (!completed && requestId.isNotBlank() && !isChangingConfigurations) {
            KeystoreAuth.complete(requestId, false)
        }
        super.onDestroy()
    }

    private fun finishWith(allowed: Boolean) {
        // Success, error and onDestroy can each reach here; only the first verdict is reported.
        if (completed) return
        completed = true
        KeystoreAuth.complete(requestId, allowed)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_APP_NAME = "appName"
    }
}
