package app.deft.special

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import app.deft.a11y.DeftAccessibilityService
import app.deft.notifications.DeftNotificationListener

/**
 * Grants the user reviews and flips in system Settings, where an app can neither
 * self-grant nor read the outcome back. Each is a deep-linked screen we open,
 * with an ordered fallback chain.
 */
object SpecialAccessFlow {

    private const val ACTION_ACCESSIBILITY_DETAILS =
        "android.settings.ACCESSIBILITY_DETAILS_SETTINGS"

    private const val EXTRA_COMPONENT_NAME = "android.intent.extra.COMPONENT_NAME"
    private const val EXTRA_ACCESSIBILITY_COMPONENT =
        "android.provider.extra.ACCESSIBILITY_COMPONENT_NAME"

    private const val PLAY_STORE = "com.android.vending"
    private const val KEY_RESTRICTED_HINT_SHOWN = "restricted_hint_shown"

    /** Where the once-ever hint flag is kept. */
    internal const val PREFS = "special_access"

    /**
     * start gives DONE, RESTRICTED_HINT or READY; open moves the last two to OPENED; resumed moves
     * any stage to DONE once granted.
     */
    enum class Stage {
        /** Show the restricted-settings hint before opening Settings. */
        RESTRICTED_HINT,
        /** Ready to open Settings. */
        READY,
        /** Sent to Settings, watching for the grant to land. */
        OPENED,
        /** Granted. */
        DONE,
    }

    /**
     * Settings screens for one grant, most specific first; later entries are fallbacks.
     */
    internal fun targets(
        access: SystemAccess,
        sdk: Int,
        pkg: String,
        listenerComponent: String,
        a11yComponent: String,
    ): List<SettingsTarget> = when (access) {
        // On API 31+ the per-service accessibility screen comes first, with the component passed
        // under both extra keys. Earlier releases get only the global list.
        SystemAccess.ACCESSIBILITY -> listOfNotNull(
            if (sdk >= 31) {
                SettingsTarget(
                    ACTION_ACCESSIBILITY_DETAILS,
                    extraKey = EXTRA_ACCESSIBILITY_COMPONENT,
                    extraValue = a11yComponent,
                    moreExtras = listOf(EXTRA_COMPONENT_NAME to a11yComponent),
                )
            } else {
                null
            },
            SettingsTarget(access.action),
        )
        SystemAccess.NOTIFICATION_LISTENER -> listOfNotNull(
            if (sdk >= 30) {
                SettingsTarget(
                    "android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                    extraKey = "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    extraValue = listenerComponent,
                )
            } else {
                null
            },
            SettingsTarget(access.action),
        )
        // The per-app screen first, the global list as fallback.
        SystemAccess.USAGE_ACCESS, SystemAccess.DND_ACCESS -> listOf(
            SettingsTarget(access.action, packageData = true),
            SettingsTarget(access.action),
        )
        // Background location is granted from this app's info screen, with no global fallback.
        SystemAccess.BACKGROUND_LOCATION -> listOf(
            SettingsTarget(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageData = true),
        )
        else -> listOf(SettingsTarget(access.action))
    }

    /**
     * Entering the flow for a system grant. Decides the restricted-settings hint
     * as part of entering.
     */
    fun beginSystem(context: Context, access: SystemAccess): Stage {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val denied = !access.isGranted(context)
        // The hint is weighed only while access is off; the installer lookup is skipped when
        // access is already granted.
        val owed = denied && restrictedHintDue(
            access = access,
            sdk = Build.VERSION.SDK_INT,
            installer = installer(context),
            alreadyShown = prefs.getBoolean(KEY_RESTRICTED_HINT_SHOWN, false),
        )
        // The hint is shown at most once.
        if (owed) prefs.edit().putBoolean(KEY_RESTRICTED_HINT_SHOWN, true).apply()
        return start(systemOn = !denied, hintDue = owed)
    }

    internal fun start(systemOn: Boolean, hintDue: Boolean): Stage = when {
        // An existing grant wins over the hint, so it never shows the hint.
        systemOn -> Stage.DONE
        hintDue -> Stage.RESTRICTED_HINT
        else -> Stage.READY
    }

    /**
     * The hint has been answered and Settings sent for.
     */
    internal fun open(stage: Stage): Stage = when (stage) {
        // OPENED and DONE are left unchanged, so a repeated call changes nothing.
        Stage.RESTRICTED_HINT, Stage.READY -> Stage.OPENED
        else -> stage
    }

    /**
     * The user came back; the flow is done once the grant is on, otherwise it stays where it was.
     */
    internal fun resumed(stage: Stage, systemOn: Boolean): Stage =
        if (systemOn) Stage.DONE else stage

    /**
     * Any failure yields null, which restrictedHintDue treats as not installed from Play.
     */
    private fun installer(context: Context): String? = runCatching {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
    }.getOrNull()

    /**
     * Whether to show the restricted-settings hint: accessibility on API 33+,
     * not installed from Play, and not shown before.
     */
    internal fun restrictedHintDue(
        access: SystemAccess,
        sdk: Int,
        installer: String?,
        alreadyShown: Boolean,
    ): Boolean =
        access == SystemAccess.ACCESSIBILITY &&
            sdk >= 33 &&
            installer != PLAY_STORE &&
            !alreadyShown

    fun intents(context: Context, access: SystemAccess): List<Intent> {
        val pkg = context.packageName
        val listenerComponent = DeftNotificationListener.component(context).flattenToString()
        val a11yComponent: String = ComponentName(context, DeftAccessibilityService::class.java)
            .flattenToString()
        return targets(access, Build.VERSION.SDK_INT, pkg, listenerComponent, a11yComponent)
            .map { toIntent(it, pkg) }
            .filter { it.resolveActivity(context.packageManager) != null }
    }

    /**
     * The exact-alarm screen where the platform has one, app info as fallback.
     */
    internal fun exactAlarmTargets(sdk: Int): List<SettingsTarget> = listOfNotNull(
        if (sdk >= 31) {
            // This per-app exact-alarm screen is used from API 31; below that only app info is
            // offered.
            SettingsTarget("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", packageData = true)
        } else {
            null
        },
        SettingsTarget(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageData = true),
    )

    fun exactAlarmIntents(context: Context): List<Intent> =
        exactAlarmTargets(Build.VERSION.SDK_INT)
            .map { toIntent(it, context.packageName) }
            .filter { it.resolveActivity(context.packageManager) != null }

    /**
     * Launch the first intent whose launch doesn't throw.
     */
    fun start(context: Context, intents: List<Intent>): Boolean {
        for (intent in intents) {
            // A launch that throws moves on to the next candidate instead of failing the whole
            // call.
            val launched = runCatching {
                // From a non-Activity Context, launching needs NEW_TASK.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }.isSuccess
            if (launched) return true
        }
        return false
    }

    fun start(context: Context, access: SystemAccess): Boolean =
        start(context, intents(context, access))

    private fun toIntent(target: SettingsTarget, pkg: String): Intent = Intent(target.action).apply {
        // packageData points the screen at this app through a "package:<pkg>" URI.
        if (target.packageData) data = Uri.fromParts("package", pkg, null)
        target.extraKey?.let { putExtra(it, target.extraValue) }
        target.moreExtras.forEach { (k, v) -> putExtra(k, v) }
    }
}
