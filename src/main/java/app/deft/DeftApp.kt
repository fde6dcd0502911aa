package app.deft

import android.app.Application
import android.app.WallpaperManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.deft.a11y.A11yGuard
import app.deft.agent.AgentKeyStore
import app.deft.agent.AgentSession
import app.deft.background.PeriodicTriggers
import app.deft.bridge.StepStore
import app.deft.config.ConfigStore
import app.deft.data.AppDatabase
import app.deft.data.AppRepository
import app.deft.device.DeviceTierProbe
import app.deft.location.BackgroundLocation
import app.deft.roles.RoleComponents
import app.deft.special.SpecialReviewRunner
import app.deft.ui.handlers.HandlerAliases
import app.deft.ui.home.HomeCanvasStore
import app.deft.ui.home.NativeDrawer
import app.deft.webview.LocalOriginPathHandler
import app.deft.workspace.AgentWorkspace
import app.deft.workspace.BundledApps
import app.deft.workspace.DepStore
import app.deft.workspace.MyAppsStore
import app.deft.workspace.StorageMigration
import java.io.File
import kotlinx.coroutines.runBlocking

class DeftApp : Application() {

    lateinit var database: AppDatabase
        private set
    lateinit var repository: AppRepository
        private set
    lateinit var configStore: ConfigStore
        private set
    lateinit var myApps: MyAppsStore
        private set
    /** The Home screen's canvas. */
    lateinit var homeCanvas: HomeCanvasStore
        private set
    /** Agent recents, stored under config/agent.recents. */
    lateinit var agentWorkspace: AgentWorkspace
        private set

    /** Night-mode bits of the last seen uiMode (-1 = not seen yet). */
    private var lastNightMode = -1

    /**
     * The resolved theme reads the system dark mode (`appearance: auto`).
     * Re-read only when the night bits actually flip; other configuration
     * changes arriving through this callback are ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val night = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The -1 start value never equals real night bits, so the first comparison always goes
        // through.
        if (night == lastNightMode) return
        lastNightMode = night
        // A configuration change can arrive before onCreate has assigned configStore; the night
        // bits are still recorded, but no reload is attempted.
        if (!::configStore.isInitialized) return
        if (configStore.config.value.theme.appearance == "auto") configStore.reload()
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else, so code started below can read DeftApp.instance without
        // hitting an uninitialized lateinit.
        instance = this
        // Seeded from the current configuration, so a later callback that repeats the same night
        // bits does not trigger a reload.
        lastNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        // Process-wide accessibility guard.
        A11yGuard.install(this)

        // The step store starts with the process.
        StepStore.get(this).start()

        // Each migration steps one schema version up; a gap in the 1→11 chain makes Room throw
        // when the database is opened.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "deft.db")
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7,
                AppDatabase.MIGRATION_7_8,
                AppDatabase.MIGRATION_8_9,
                AppDatabase.MIGRATION_9_10,
                AppDatabase.MIGRATION_10_11
            )
            // A freshly created database marks the URL-apps notice as seen.
            .addCallback(object : RoomDatabase.Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    // Room calls this only when the database file is first created on open, never
                    // after a migration, so upgraded installs skip it.
                    StorageMigration.markUrlAppsNoticeSeen(this@DeftApp)
                }
            })
            .build()
        repository = AppRepository(database)
        LocalOriginPathHandler.assets = assets
        configStore = ConfigStore(this).also { it.start() }
        // Wallpaper recolors emit without a configuration change, so listen
        // to the framework directly. When accent is `wallpaper`, reload the
        // config after a short delay; the debounce also collapses a burst of
        // callbacks into one reload, which runs off the main thread.
        val main = Handler(Looper.getMainLooper())
        val reload = Runnable {
            if (configStore.config.value.theme.accent == "wallpaper")
                // Errors from this reload are swallowed, and the current config stays in place.
                Thread { runCatching { configStore.reload() } }.start()
        }
        WallpaperManager.getInstance(this)
            .addOnColorsChangedListener({ _, _ ->
                main.removeCallbacks(reload)
                main.postDelayed(reload, 500L)
            }, main)
        // Device tier probe; its callback reloads the config.
        DeviceTierProbe.schedule(this) { configStore.reload() }
        // Import provisioned agent keys off the main thread.
        Thread { runCatching { AgentKeyStore.importProvisioned(this) } }.start()
        // Storage migration runs on the main thread, before the repository
        // work below.
        StorageMigration.run(this)

        myApps = MyAppsStore(this)
        BundledApps.sync(this, repository)
        // Dep-store sweep off the main thread.
        Thread { runCatching { DepStore.sweep(this) } }.start()
        // One-time repository migrations, in order, before the UI starts.
        runBlocking {
            repository.migrateLegacyIds()
            repository.migrateFirstUseGrants()
        }
        homeCanvas = HomeCanvasStore(StorageMigration.canvasRoot(this)).also { it.ensureSeeded() }
        agentWorkspace = AgentWorkspace(File(filesDir, "config/agent.recents"))
        AgentSession.syncPreviewSlug()
        // Warm the native drawer early.
        NativeDrawer.warm(this)
        // Special review: schedule it, then run a check on a background thread.
        runCatching { SpecialReviewRunner.ensureScheduled(this) }
        // Any failure in the check is dropped silently.
        Thread { runCatching { runBlocking { SpecialReviewRunner.runCheck(this@DeftApp) } } }.start()
        // Re-arm periodic triggers off the main thread.
        Thread { runCatching { runBlocking { PeriodicTriggers.syncAll(this@DeftApp, repository) } } }.start()
        // Network and charging changes wake the apps that declare them, off the main thread.
        app.deft.background.SystemTriggers(this) { type, payload ->
            Thread { runCatching { runBlocking { app.deft.background.BackgroundWake.wake(this@DeftApp, type, payload ?: "{}") } } }.start()
        }.start()
        // Restore geofences off the main thread.
        Thread { runCatching { runBlocking { BackgroundLocation.restoreGeofences(this@DeftApp, repository) } } }.start()
        // Sync handler aliases.
        HandlerAliases.syncSoon(this)
        // Reconcile native handler components.
        RoleComponents.syncSoon(this)
    }

    companion object {
        /**
         * Reading this before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: DeftApp
            private set
    }
}
