/*
 * Lets the user grant a special-risk capability to a web app and then starts any OS-level access
 * step that is still missing. onCreate checks the intent extras and hands the screen to
 * SpecialGrantContent. From there, allow runs a holder check, user confirmation, the grant,
 * logging and service syncing. openSystemStep sends the remaining step to a runtime permission
 * request, the keyboard picker, a system request screen or SpecialAccessFlow. resumeTick changes
 * each time the screen resumes or regains focus, which gives the content a state value that moves
 * when the user comes back from a system screen.
 */
package app.deft.ui.special

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.core.content.ContextCompat

import app.deft.DeftApp
import app.deft.a11y.DeftAccessibilityService
import app.deft.bridge.ConfirmChoice
import app.deft.bridge.GrantPrompt
import app.deft.bridge.SpecialAsks
import app.deft.catalog.Capability
import app.deft.catalog.Risk
import app.deft.data.SpecialGrantResult
import app.deft.ime.DeftInputMethodService
import app.deft.notifications.DeftNotificationListener
import app.deft.special.SpecialAccessFlow
import app.deft.special.SystemAccess
import app.deft.ui.OverlayGuard
import app.deft.ui.theme.AppDeftTheme

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpecialGrantActivity : ComponentActivity() {

    companion object {
        const val EXTRA_WEB_APP_ID = "webAppId"
        const val EXTRA_CAPABILITY = "capability"
        const val EXTRA_FROM_APP = "fromApp"
        const val EXTRA_SYSTEM_ONLY = "systemOnly"
        const val EXTRA_REQUEST_TOKEN = "requestToken"

        /**
         * The capability is stored by its id, and the token is only added when non-null, so
         * onDestroy finds nothing to close for requests without one.
         */
        fun intent(
            context: Context, webAppId: String, capability: Capability,
            requestToken: String? = null, fromApp: Boolean = false, systemOnly: Boolean = false,
        ): Intent {
            val i = Intent(context, SpecialGrantActivity::class.java)
                .putExtra(EXTRA_WEB_APP_ID, webAppId)
                .putExtra(EXTRA_CAPABILITY, capability.id)
                .putExtra(EXTRA_FROM_APP, fromApp)
                .putExtra(EXTRA_SYSTEM_ONLY, systemOnly)
            if (requestToken != null) i.putExtra(EXTRA_REQUEST_TOKEN, requestToken)
            return i
        }
    }

    internal var keyboardPickerShown = false
    // bumped on resume and on focus
    internal val resumeTick = mutableIntStateOf(0)

    /**
     * The result is ignored; whether background location was granted is read again later rather
     * than taken from this callback.
     */
    private val backgroundLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    /**
     * Background location can only be requested once some foreground location is held, so a grant
     * of either fine or coarse chains into the background request.
     */
    private val foregroundLocation =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) askBackgroundLocation()
        }

    /**
     * Coarse alone counts, so this is true if either of the two permissions is granted.
     */
    private fun hasForegroundLocation(): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ).any {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun askBackgroundLocation() {
        // A failed launch is swallowed here, leaving the user on this screen with nothing started.
        runCatching {
            backgroundLocation.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /**
     * The result reports whether a system step was launched. Background location reports true
     * whichever request path it takes.
     */
    internal fun openSystemStep(access: SystemAccess): Boolean = when {
        access == SystemAccess.BACKGROUND_LOCATION -> {
            if (hasForegroundLocation()) askBackgroundLocation()
            else runCatching {
                foregroundLocation.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            true
        }
        // Once the keyboard is enabled, only picking it remains, so the picker is shown instead of
        // the enable flow.
        access == SystemAccess.IME -> when {
            DeftInputMethodService.isEnabled(this) -> showKeyboardPicker()
            else -> SpecialAccessFlow.start(this, access)
        }
        // access that the system can ask for in place, through its own request screen
        access.asksInPlace -> {
            val request = access.requestIntent(this)
            // With no request intent available, this returns false and launches nothing.
            if (request == null) false
            else runCatching { roleRequest.launch(request) }.isSuccess
        }
        else -> SpecialAccessFlow.start(this, access)
    }

    /**
     * This is a property initializer, so it is registered at construction, which is before the
     * activity starts, as registerForActivityResult requires.
     */
    private val roleRequest = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {}

    internal fun showKeyboardPicker(): Boolean = runCatching {
        // A missing service throws from the not-null assertion and is caught, turning into false.
        getSystemService(InputMethodManager::class.java)!!.showInputMethodPicker()
    }.isSuccess

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        val webAppId = intent.getStringExtra(EXTRA_WEB_APP_ID)
        val risk = intent.getStringExtra(EXTRA_CAPABILITY)
            ?.let { app.deft.catalog.Capability.fromId(it) }
        val systemOnly = intent.getBooleanExtra(EXTRA_SYSTEM_ONLY, false)
        // The screen closes when the app id is absent, when the capability id does not resolve, or
        // when the capability is not SPECIAL. For example, a NORMAL capability still passes if
        // systemOnly is true. Note that risk holds the Capability, not its Risk.
        if (webAppId == null || risk == null || (risk.risk != Risk.SPECIAL && !systemOnly)) {
            finish()
            return
        }
        val fromApp = intent.getBooleanExtra(EXTRA_FROM_APP, false)
        val repo = DeftApp.instance.repository

        setContent {
            AppDeftTheme {
                SpecialGrantContent(this, repo, webAppId, risk, systemOnly, fromApp)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTick.intValue += 1
    }

    override fun onDestroy() {
        // a pending request is closed once this screen finishes
        if (isFinishing) {
            intent?.getStringExtra(EXTRA_REQUEST_TOKEN)?.let(SpecialAsks::closed)
        }
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) resumeTick.intValue += 1
    }

    /**
     * Tap on Allow. Checks for a holder first, confirms with the user, records the
     * grant and reports whether a system-level step still remains.
     */
    internal suspend fun allow(s: Step.Ask): AllowOutcome {
        val repo = DeftApp.instance.repository
        // A non-null name means someone else already holds the capability, so the outcome is
        // returned before the user is asked anything.
        val gate = withContext(Dispatchers.IO) { holderName(s, repo) }
        if (gate != null) return AllowOutcome.Held(gate)

        val choice = GrantPrompt.authenticate(
            this,
            s.app.name,
            "Allow ${s.app.name}: ${s.cap.title}",
            "Confirm it is you.",
        )
        // Any choice other than ALLOW, including a dismissed prompt, is logged as cancelled and
        // leaves the grants unchanged.
        if (choice != ConfirmChoice.ALLOW) {
            withContext(Dispatchers.IO) {
                repo.log(s.app.id, "special", s.cap.id, null, "cancelled")
            }
            return AllowOutcome.Message("Not allowed. Nothing was changed.")
        }

        // The grant is decided again after confirmation. A HeldBy result is recorded through
        // logRefusedHeld and returns the holder's name.
        when (val result = withContext(Dispatchers.IO) { grantSpecial(repo, s) }) {
            SpecialGrantResult.Granted ->
                withContext(Dispatchers.IO) { logGranted(repo, s) }
            is SpecialGrantResult.HeldBy -> {
                withContext(Dispatchers.IO) { logRefusedHeld(repo, s) }
                return AllowOutcome.Held(result.name)
            }
            SpecialGrantResult.Refused -> return AllowOutcome.Message("This app cannot get this permission.")
        }
        // The listener and accessibility services are told right away, so they pick up the new
        // grant.
        if (s.cap == app.deft.catalog.Capability.NOTIFICATIONS_LISTEN) {
            DeftNotificationListener.syncUse(this)
        }
        if (s.cap == app.deft.catalog.Capability.ACCESSIBILITY) {
            DeftAccessibilityService.syncUse(this)
        }
        withContext(Dispatchers.IO) { syncRoles(this@SpecialGrantActivity, repo) }

        // OS-level piece, when one remains
        val access = SystemAccess.forCapability(s.cap)
        // The outcome is Done when the capability has no OS-level counterpart, or when the system
        // already grants it.
        if (access == null || access.isGranted(this)) return AllowOutcome.Done
        // Starting the system access runs on the IO dispatcher, and its result is passed back with
        // the access, so the caller can show what happened.
        val outcome = withContext(Dispatchers.IO) { beginSystemAccess(this@SpecialGrantActivity, access) }
        return AllowOutcome.NeedsSystem(access, outcome)
    }

}
