package app.deft.ui.home

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import app.deft.DeftApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Monochrome layer of a launcher icon, as a white-on-transparent
 * bitmap mask, for tinting. Null if the icon isn't
 * adaptive or has no monochrome layer.
 */
internal fun android.content.pm.LauncherActivityInfo.toMonochromeMask(
    sizePx: Int,
): androidx.compose.ui.graphics.ImageBitmap? {
    // Monochrome layers exist only from API 33; older devices always get null.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return null
    val mono = monochromeLayer(getIcon(0)) ?: return null
    val bmp = android.graphics.Bitmap.createBitmap(
        sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888,
    )
    // Adaptive monochrome layers draw into the 108dp canvas with the
    // artwork inset in the centre ~66%; offset the bounds so the icon
    // fills the same box as the full-colour icons around it.
    val pad = sizePx / 4
    // For sizePx 96, pad is 24: the layer spans 144px, so its ~66% artwork fills about 96px.
    mono.setBounds(-pad, -pad, sizePx + pad, sizePx + pad)
    mono.draw(android.graphics.Canvas(bmp))
    return bmp.asImageBitmap()
}

@RequiresApi(android.os.Build.VERSION_CODES.TIRAMISU)
private fun monochromeLayer(icon: android.graphics.drawable.Drawable): android.graphics.drawable.Drawable? =
    if (icon is android.graphics.drawable.AdaptiveIconDrawable) icon.monochrome else null

/**
 * Rasterize this drawable into an ImageBitmap at [sizePx].
 */
internal fun android.graphics.drawable.Drawable.toIconBitmap(sizePx: Int): ImageBitmap {
    // An exact-size bitmap is reused without redrawing; any other drawable is rasterized.
    val bmp = if (this is android.graphics.drawable.BitmapDrawable && this.bitmap != null &&
        this.bitmap.width == sizePx && this.bitmap.height == sizePx
    ) {
        this.bitmap
    } else {
        val b = android.graphics.Bitmap.createBitmap(
            sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888,
        )
        val canvas = android.graphics.Canvas(b)
        // This permanently changes the drawable's own bounds.
        this.setBounds(0, 0, sizePx, sizePx)
        this.draw(canvas)
        b
    }
    return bmp.asImageBitmap()
}

/**
 * The app list behind the Home feed.
 *
 * Warmed once for the whole process: the activity list is loaded and every icon is
 * rendered in the background, and the list is kept current afterwards.
 *
 * The list is published in two passes. First, an instant one built from metadata alone,
 * reusing any still-valid icon from the previous list ([NativeApp.icon] is null otherwise).
 * Then the missing icons are rendered and the list is republished with them filled in.
 */
object NativeDrawer {

  private val _apps = MutableStateFlow<List<NativeApp>>(emptyList())
  val apps: StateFlow<List<NativeApp>> = _apps.asStateFlow()

  /**
   * A SupervisorJob keeps one failed refresh from cancelling the config collector or later
   * refreshes.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Volatile private var started = false

  /** The mode [_apps] was rendered for, so a stale render is never copied across a mode change. */
  @Volatile private var renderedMono: Boolean? = null

  /** Runs refreshes one at a time, so the latest one always publishes last. */
  private val refreshLock = Mutex()

  fun warm(context: Context) {
    // The application context is kept for the life of the process, so no activity is held.
    val app = context.applicationContext
    // Check and set under one lock, so concurrent calls register the callback and start collecting
    // only once.
    synchronized(this) {
      if (started) return
      started = true
    }

    listen(app)
    scope.launch { refresh(app) }
    scope.launch {
      DeftApp.instance.configStore.config
        .map { it.theme.monochromeIcons }
        .distinctUntilChanged()
        .drop(1) // the initial value was already rendered above
        .collect { refresh(app) }
    }
  }

  /** Keep [apps] correct while apps install, update, or get removed. */
  private fun listen(app: Context) {
    // Without the service, the list is loaded once and never updated afterwards.
    val launcherApps = app.getSystemService(LauncherApps::class.java) ?: return
    launcherApps.registerCallback(
      object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) {
          scope.launch { refresh(app) }
        }

        override fun onPackageRemoved(packageName: String, user: UserHandle) {
          scope.launch { refresh(app) }
        }

        override fun onPackageChanged(packageName: String, user: UserHandle) {
          scope.launch { refresh(app) }
        }

        override fun onPackagesAvailable(
          packageNames: Array<out String>,
          user: UserHandle,
          replacing: Boolean,
        ) {
          scope.launch { refresh(app) }
        }

        override fun onPackagesUnavailable(
          packageNames: Array<out String>,
          user: UserHandle,
          replacing: Boolean,
        ) {
          scope.launch { refresh(app) }
        }
      },
      Handler(Looper.getMainLooper()),
    )
  }

  private suspend fun refresh(context: Context): Unit = refreshLock.withLock {
    val self = context.packageName
    // Icon size in pixels, clamped to 48..128. For example, density 2.75 gives 132, which becomes
    // 128, and density 1.0 gives 48.
    val iconPx = (ICON_DP * context.resources.displayMetrics.density).toInt().coerceIn(48, 128)

    val launcherApps = context.getSystemService(LauncherApps::class.java)
    val activities =
      withContext(Dispatchers.IO) {
          launcherApps
            ?.getActivityList(null, Process.myUserHandle())
            .orEmpty()
            .filter { it.applicationInfo.packageName != self }
            .sortedBy { it.label.toString().lowercase() }
        }
    // The mode is read when the refresh runs, so a refresh from a package event also follows the
    // current setting.
    val monochrome = DeftApp.instance.configStore.config.value.theme.monochromeIcons

    // Reuse the previous icon bitmaps only when they are still valid: same package,
    // activity and label, with an icon already rendered. Anything else goes through the
    // slow path. A mode change invalidates the whole set — the mono-ness is baked into
    // each bitmap — hence the `modeChanged` guard.
    val modeChanged = renderedMono != monochrome
    renderedMono = monochrome
    // Keyed by package and activity class, so several launcher activities from one package stay
    // distinct.
    val cached = if (modeChanged) emptyMap() else _apps.value.associateBy { "${it.packageName}/${it.activityName}" }

    // Pass 1 — metadata only, no rendering. Published immediately so the drawer has rows
    // to show right away.
    _apps.value =
      activities.map { a ->
        val pkg = a.applicationInfo.packageName
        val activityName = a.componentName.className
        val prev = cached["$pkg/$activityName"]
        NativeApp(
          label = a.label.toString(),
          packageName = pkg,
          activityName = activityName,
          icon = prev?.icon,
          mono = prev?.mono ?: false,
        )
      }

    // Pass 2 — render icons, then republish the same list with them filled in.
    _apps.value =
      activities.map { a ->
        val pkg = a.applicationInfo.packageName
        val activityName = a.componentName.className
        val label = a.label.toString()

        var prev = cached["$pkg/$activityName"]
        // Only a matching label with a rendered icon is reused. Rows whose icon was null are tried
        // again on every refresh.
        if (prev != null && prev.label == label && prev.icon != null) return@map prev

        // In mono mode, use the app's own monochrome mask. Apps without one, or where
        // it fails, fall back to the badged full icon.
        val themed = if (monochrome) runCatching { a.toMonochromeMask(iconPx) }.getOrNull() else null
        // If the mask and the badged icon both fail, the icon stays null and mono is false.
        val bitmap = themed ?: runCatching { a.getBadgedIcon(0).toIconBitmap(iconPx) }.getOrNull()
        prev = NativeApp(label = label, packageName = pkg, activityName = activityName, icon = bitmap, mono = themed != null)
        prev
      }
  }

  // App icon size, in dp.
  private const val ICON_DP = 48f
}
