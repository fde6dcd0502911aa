package app.deft.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import app.deft.DeftApp
import app.deft.ui.setup.SetupActivity
import app.deft.ui.theme.AppDeftTheme
import app.deft.workspace.StorageMigration

import kotlinx.coroutines.flow.MutableStateFlow

class HomeActivity : ComponentActivity() {

    /** Bumped on every HOME press. */
    val homeReset = MutableStateFlow(0)

    /** Set when an incoming intent asks to reveal the Agent page. */
    val openAgent = MutableStateFlow(false)

    /** When set, [hideIdleIme] leaves focus and the keyboard alone. */
    private var allowIme = false

    /** Only the latest [suppressHomeGestures] call may re-enable gestures. */
    private var gestureGate = 0

    /**
     * False while home gestures are ignored. It becomes true again 450 ms after the most recent
     * suppressHomeGestures call.
     */
    internal val gesturesReady = MutableStateFlow(true)

    internal val migratePickerNeeded = MutableStateFlow(false)

    /**
     * Stays true until the notice is dismissed, which stores "removed_url_apps_notice" in
     * "fl_storage".
     */
    internal val urlAppsNotice = MutableStateFlow(false)

    /** Lets the user pick the folder to import the old storage from. */
    internal val migratePicker: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                // Persisting the grant keeps the folder readable after the app or device restarts.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Import errors are swallowed.
                runCatching { StorageMigration.importFromTree(this, uri) }
            } else {
                // Cancelling the picker counts as skipping, so the folder is not asked for again.
                StorageMigration.setNeedsPicker(this, false)
            }
            // This re-reads the stored flag, so the dialog reflects what the import or the cancel
            // left behind.
            migratePickerNeeded.value = StorageMigration.needsPicker(this)
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // reopenAgent is kept current by the SideEffect inside setContent.
        outState.putBoolean(STATE_REOPEN_AGENT, reopenAgent)
    }

    /** Restores the Agent page after the activity is recreated. */
    internal var reopenAgent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Send the user to setup while it is still needed.
        if (SetupActivity.needed(this)) startActivity(Intent(this, SetupActivity::class.java))

        // Restore the Agent page after recreation.
        reopenAgent = savedInstanceState?.getBoolean(STATE_REOPEN_AGENT, false) == true
        migratePickerNeeded.value = StorageMigration.needsPicker(this)
        getSharedPreferences("fl_storage", Context.MODE_PRIVATE).also {
            urlAppsNotice.value = !it.getBoolean("removed_url_apps_notice", false)
        }
        // This runs before setContent, so openAgent is already true on the first composition when
        // the launch intent asks for Agent. After recreation the saved state decides instead.
        if (savedInstanceState == null) consumeAgentIntent(intent)

        // Draw behind the system bars, with light bar icons.
        enableEdgeToEdge()
        with(WindowCompat.getInsetsController(window, window.decorView)) {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Warm the native drawer while the home UI comes up.
        NativeDrawer.warm(this)

        val repo = DeftApp.instance.repository

        setContent {
            AppDeftTheme {
                val wantAgent = openAgent.collectAsState()
                val agentSpringIn = remember {
                    spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
                }
                val agentFocusInput = remember { mutableStateOf(false) }
                val agentStartListen = remember { mutableStateOf(false) }
                // After recreation the page starts open at reveal 1f, so the spring does not
                // replay.
                val agentOpen = remember { mutableStateOf(reopenAgent) }
                val scope = rememberCoroutineScope()
                val agentReveal = remember { Animatable(if (reopenAgent) 1f else 0f) }
                val revealAction = remember(agentSpringIn, scope) {
                    AgentRevealAction(
                        this@HomeActivity,
                        wantAgent,
                        agentSpringIn,
                        agentFocusInput,
                        agentStartListen,
                        agentOpen,
                        scope,
                        agentReveal
                    )
                }
                // This reruns whenever the request flag changes. run() clears the flag, which
                // causes one more harmless rerun.
                LaunchedEffect(wantAgent.value) { revealAction.run() }

                // Keep the saved state and the keyboard policy in step with the Agent page. The
                // read below makes this scope recompose whenever the page opens or closes.
                agentOpen.value
                SideEffect {
                    // This runs after every successful composition, so the saved state never lags
                    // the visible page.
                    reopenAgent = agentOpen.value
                    // The keyboard is allowed only while the Agent page is open.
                    allowIme = agentOpen.value
                }

                // Track whether the keyboard is showing.
                val density = LocalDensity.current
                val imeBottom = rememberUpdatedState(WindowInsets.ime.getBottom(density))
                val imeVisible = remember { mutableStateOf(false) }
                val collectImeVisible = remember(imeVisible) { ImeVisibleCollector(imeVisible) }
                LaunchedEffect(Unit) {
                    // snapshotFlow emits only when the Boolean changes, so a keyboard that is
                    // resizing does not re-emit.
                    snapshotFlow { imeBottom.value > 0 }.collect(collectImeVisible)
                }
                LaunchedEffect(imeVisible.value) {
                    // Once the keyboard goes away, the pending focus request is cleared.
                    if (!imeVisible.value) agentFocusInput.value = false
                }

                HomeHost(
                    this@HomeActivity, repo, agentSpringIn, agentFocusInput, agentStartListen, agentOpen,
                    scope, agentReveal,
                )

                val showUrlAppsNotice by urlAppsNotice.collectAsState()
                if (showUrlAppsNotice) {
                    // The empty handler means back and outside taps do nothing, so only the button
                    // closes the dialog.
                    AlertDialog(
                        onDismissRequest = {},
                        confirmButton = { DismissUrlAppsNoticeButton(this@HomeActivity) },
                        text = { Text("Apps added by URL were removed.") },
                    )
                }

                val needsMigrationPicker by migratePickerNeeded.collectAsState()
                if (needsMigrationPicker) {
                    AlertDialog(
                        onDismissRequest = {},
                        confirmButton = { PickMigrationFolderButton(this@HomeActivity) },
                        dismissButton = { SkipMigrationButton(this@HomeActivity) },
                        text = { Text("Pick the folder to import your previous files from.") },
                    )
                }
            }
        }

        // Start the bridge service once the window is attached.
        window.decorView.post { app.deft.bridge.BridgeService.start(this) }
    }

    /** Reveal the Agent page when the intent asks for it, selecting the requested tab. */
    private fun consumeAgentIntent(intent: android.content.Intent) {
        if (!intent.getBooleanExtra(EXTRA_OPEN_AGENT, false)) return

        // The tab is selected before the reveal is requested.
        intent.getStringExtra(EXTRA_AGENT_TAB)?.let { app.deft.agent.AgentSession.select(it) }
        openAgent.value = true
    }

    override fun onResume() {
        super.onResume()
        suppressHomeGestures()
        hideIdleImeSoon()
        app.deft.bridge.StepStore.get(this).setHomeVisible(true)
    }

    /** Ignore home gestures for a short while; only the latest call re-enables them. */
    private fun suppressHomeGestures() {
        // Each call issues a new token, which voids earlier pending re-enables. With calls at 0
        // and 300 ms, the first callback sees a stale token, so gestures return at 750 ms.
        gestureGate++
        val token = gestureGate
        gesturesReady.value = false
        window.decorView.postDelayed({
            if (token == gestureGate) gesturesReady.value = true
        }, 450)
    }

    override fun onPause() {
        super.onPause()
        app.deft.bridge.StepStore.get(this).setHomeVisible(false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideIdleImeSoon()
    }

    /** Hide the idle keyboard now and once more from the view's message queue. */
    private fun hideIdleImeSoon() {
        hideIdleIme()
        // The second attempt catches focus regained by work already queued on the main thread.
        window.decorView.post(::hideIdleIme)
    }

    /** Unless [allowIme] is set, clear focus and hide the keyboard. */
    private fun hideIdleIme() {
        if (allowIme) return
        currentFocus?.clearFocus()
        // The keyboard is hidden through both the insets controller and InputMethodManager.
        WindowCompat.getInsetsController(window, window.decorView)
            .hide(WindowInsetsCompat.Type.ime())
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Later getIntent() calls then see this intent instead of the launch one.
        setIntent(intent)
        consumeAgentIntent(intent)
        if (intent.hasCategory(android.content.Intent.CATEGORY_HOME)) {
            // Incrementing gives a new value on every press, because a StateFlow drops equal
            // values.
            homeReset.value++
            suppressHomeGestures()
            hideIdleImeSoon()
        }
    }

    companion object {
        /** [Intent] extras asking to reveal the Agent page. */
        const val EXTRA_OPEN_AGENT = "openAgent"
        const val EXTRA_AGENT_TAB = "agentTab"
        /**
         * Saved-state key for reopenAgent.
         */
        private const val STATE_REOPEN_AGENT = "reopenAgent"
    }
}
