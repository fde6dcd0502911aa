package app.deft.bridge

/**
 * Pure rules for the accessibility capability: whether the service is switched on, and which of
 * the launcher's own screens an app driving the screen must not act on.
 */
object A11ySpec {
    /** The launcher's screens that give grants, confirm calls or unlock keys. */
    private val GUARDED = setOf(
        "app.deft.ui.consent.ConsentActivity",
        "app.deft.ui.special.SpecialGrantActivity",
        "app.deft.ui.confirm.ConfirmActivity",
        "app.deft.ui.dashboard.DashboardActivity",
        "app.deft.ui.setup.SetupActivity",
        "app.deft.ui.roles.RoleEntryActivity",
        "app.deft.ui.keystore.KeystoreAuthActivity",
    )

    /** Whether [className] is one of the guarded launcher activities. */
    fun guardedLauncherActivity(className: String): Boolean = className in GUARDED

    /**
     * Whether [setting] (Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, colon-separated
     * component names, long or short form) lists [pkg]/[className].
     */
    fun enabledIn(setting: String?, pkg: String, className: String): Boolean =
        setting.orEmpty().split(':').any { entry ->
            val p = entry.substringBefore('/', "")
            val c = entry.substringAfter('/', "")
            p.equals(pkg, ignoreCase = true) &&
                (if (c.startsWith('.')) p + c else c).equals(className, ignoreCase = true)
        }
}
