/*
 * Hands the account framework the authenticator's binder, but only when the bind intent carries
 * the authenticator action.
 */
package app.deft.account

import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Binds [DeftAuthenticator] to the account framework. */
class DeftAuthenticatorService : Service() {
    /**
     * Created on first bind and reused by later binds.
     */
    private val authenticator by lazy { DeftAuthenticator(this) }
    /**
     * Any other or missing action returns null, which refuses the bind.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == AccountManager.ACTION_AUTHENTICATOR_INTENT) authenticator.iBinder else null
}
