/*
 * Opens a workspace app named by the slug extra, then hands off to the web host. It finds or
 * creates the installed record off the main thread. If capabilities are pending or dependencies
 * are missing, it routes to the consent screen instead. Otherwise it requests runtime permissions
 * and the SMS and dialer roles before starting the bridge service. Both result launchers call back
 * into continueLaunch, which reads webAppId and caps as set by the onCreate coroutine. Any stop
 * leaves the activity open, showing message as the reason.
 */
package app.deft.ui.workspace

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope

import app.deft.DeftApp
import app.deft.bridge.BridgeService
import app.deft.catalog.Capability
import app.deft.permissions.OsPermissionHelper
import app.deft.ui.consent.ConsentActivity
import app.deft.ui.host.WebViewHostActivity
import app.deft.ui.theme.AppDeftTheme
import app.deft.ui.theme.applyDeftChrome
import app.deft.workspace.AppDeps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkspaceLaunchActivity : ComponentActivity() {
  /**
   * Each flag is set before its request launches, so a denied or cancelled dialog is not shown
   * again when continueLaunch re-enters from the callback.
   */
  private var askedRuntime = false
  private var askedSmsRole = false
  private var askedDialerRole = false
  private var webAppId: String? = null
  private var caps: List<Capability> = emptyList()
  /**
   * Compose state read by LaunchContent, so every assignment redraws the single line of text.
   */
  var message by mutableStateOf("Opening…")
    private set

  /**
   * Both launchers ignore the result itself, because continueLaunch re-checks what is still
   * missing.
   */
  private val permLauncher =
    registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
      continueLaunch()
    }
  private val roleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    continueLaunch()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    applyDeftChrome(DeftApp.instance.configStore.config.value)
    // Without a slug the activity finishes before any content is set.
    val slug = intent.getStringExtra(EXTRA_SLUG)
    if (slug == null) {
      finish()
      return
    }
    setContent { AppDeftTheme { LaunchContent() } }
    lifecycleScope.launch {
      val store = DeftApp.instance.myApps
      val repo = DeftApp.instance.repository
      val installedResult =
        withContext(Dispatchers.IO) {
          // A bySlug match is kept only if repo.get on its id also returns a row. Otherwise
          // ensureWorkspaceApp creates or fetches the record, and runCatching captures any
          // exception.
          runCatching {
            repo.bySlug(slug)?.let { installed ->
              if (repo.get(installed.id) == null) null else installed
            }
              ?: repo.ensureWorkspaceApp(slug)
          }
        }
      // A failure shows the exception text, or the fallback when it has none. The coroutine then
      // ends and the activity stays open.
      installedResult.onFailure {
        message = it.message ?: "Could not open this app."
        return@launch
      }
      val installed = installedResult.getOrThrow()
      val pending = withContext(Dispatchers.IO) { repo.pendingWebAppCapabilities(installed.id) }
      val needsDeps =
        withContext(Dispatchers.IO) {
          AppDeps.missing(this@WorkspaceLaunchActivity, installed.id, slug).isNotEmpty()
        }
      // With one earlier decision recorded, newCapsOnly is true; with none it is false. The
      // activity finishes instead of launching the app.
      if (pending.isNotEmpty() || needsDeps) {
        val existingGrants = withContext(Dispatchers.IO) { repo.capabilityDecisions(installed.id) }
        startActivity(
          ConsentActivity.workspaceIntent(
            context = this@WorkspaceLaunchActivity,
            slug = slug,
            name = installed.name,
            startUrl = installed.startUrl,
            origin = installed.origin,
            manifestUrl = installed.manifestUrl,
            pending = pending,
            newCapsOnly = existingGrants.isNotEmpty(),
          ),
        )
        finish()
        return@launch
      }
      webAppId = installed.id
      // caps must be loaded before continueLaunch runs, because every permission and role check
      // reads it.
      caps = withContext(Dispatchers.IO) { repo.capabilitiesFor(installed.id) }
      val dir = store.projectDir(slug)
      if (!dir.canRead()) {
        message = "App files are not readable."
        return@launch
      }
      continueLaunch()
    }
  }

  /**
   * The steps run in a fixed order: runtime permissions, then the SMS role, then the dialer role,
   * then the launch. A step that starts a request returns and waits for the callback. A null role
   * intent falls through to the next step.
   */
  private fun continueLaunch() {
    if (isFinishing) return
    val missing = OsPermissionHelper.missingRuntime(this, caps)
    if (missing.isNotEmpty() && !askedRuntime) {
      askedRuntime = true
      permLauncher.launch(missing.toTypedArray())
      return
    }
    if (OsPermissionHelper.needsSmsRole(this, caps) && !askedSmsRole) {
      askedSmsRole = true
      val intent = OsPermissionHelper.smsRoleIntent(this)
      if (intent != null) {
        roleLauncher.launch(intent)
        return
      }
    }
    if (OsPermissionHelper.needsDialerRole(this, caps) && !askedDialerRole) {
      askedDialerRole = true
      val intent = OsPermissionHelper.dialerRoleIntent(this)
      if (intent != null) {
        roleLauncher.launch(intent)
        return
      }
    }
    // webAppId stays null until the onCreate coroutine reaches its assignment.
    val id = webAppId ?: run {
      message = "Install did not finish."
      return
    }
    val slug = intent.getStringExtra(EXTRA_SLUG)
    if (slug == null || !DeftApp.instance.myApps.hasProject(slug)) {
      message = "App files are not on disk yet. Apply apps.create first."
      return
    }
    // The bridge service starts before the host. The open time and launch are recorded on the IO
    // dispatcher before the host activity starts and this one finishes.
    BridgeService.start(this)
    lifecycleScope.launch {
      val repo = DeftApp.instance.repository
      withContext(Dispatchers.IO) {
        repo.touchWorkspaceOpened(id)
        DeftApp.instance.database.webApps().get(id)?.let { app -> repo.recordWebLaunch(app) }
      }
      startActivity(WebViewHostActivity.intent(this@WorkspaceLaunchActivity, id))
      finish()
    }
  }

  /** The one line shown while the launch runs, or why it stopped. */
  @Composable
  private fun LaunchContent() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Text(message, style = MaterialTheme.typography.bodyMedium)
    }
  }

  companion object {
    const val EXTRA_SLUG = "slug"

    fun intent(context: Context, slug: String): Intent =
      Intent(context, WorkspaceLaunchActivity::class.java).putExtra(EXTRA_SLUG, slug)
  }
}
