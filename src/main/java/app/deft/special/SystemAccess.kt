package app.deft.special

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import app.deft.a11y.DeftAccessibilityService
import app.deft.admin.DeftDeviceAdminReceiver
import app.deft.bridge.A11ySpec
import app.deft.catalog.Capability
import app.deft.ime.DeftInputMethodService
import app.deft.nfc.DeftPaymentApduService
import app.deft.notifications.DeftNotificationListener
import app.deft.wallpaper.DeftWallpaperService

/**
 * Bridge from a Deft [Capability] to the one system screen where the user grants it.
 *
 * [action] is the standard intent whose own screen offers the toggle; the role-backed
 * entries also set [role] and can ask in place.
 */
enum class SystemAccess(val label: String, val action: String, val role: String? = null) {
    /**
     * Each entry's action opens the screen where the user grants it. Only the role-backed entries
     * set role, and that role is what roleRequestIntent and isGranted use.
     */
    ACCESSIBILITY("Accessibility", Settings.ACTION_ACCESSIBILITY_SETTINGS),
    NOTIFICATION_LISTENER("Notification access", "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
    USAGE_ACCESS("Usage access", Settings.ACTION_USAGE_ACCESS_SETTINGS),
    DND_ACCESS("Do Not Disturb access", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
    BACKGROUND_LOCATION("Location: Allow all the time", Settings.ACTION_APPLICATION_DETAILS_SETTINGS),
    /**
     * The three role entries share the default apps screen; only their role tells them apart.
     */
    ROLE_BROWSER("Default browser", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, RoleManager.ROLE_BROWSER),
    ROLE_ASSISTANT("Digital assistant app", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, RoleManager.ROLE_ASSISTANT),
    DEVICE_ADMIN("Device admin app", Settings.ACTION_SECURITY_SETTINGS),
    WALLPAPER("Live wallpaper", Intent.ACTION_SET_WALLPAPER),
    IME("Keyboard", Settings.ACTION_INPUT_METHOD_SETTINGS),
    CALL_SCREENING("Caller ID and spam app", Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, RoleManager.ROLE_CALL_SCREENING),
    PAYMENT_DEFAULT("Default payment app", Settings.ACTION_NFC_PAYMENT_SETTINGS);

    /** Opens where the user flips it. Use only when the requester can't show a dialog. */
    fun settingsIntent(): Intent = Intent(action)

    /**
     * The first target [SpecialAccessFlow] offers for this access; a plain [action] intent
     * when it offers none.
     */
    fun settingsIntent(context: Context): Intent =
        SpecialAccessFlow.intents(context, this).firstOrNull() ?: Intent(action)

    /** The one-tap system dialog where it exists; null when only settings can grant this. */
    fun roleRequestIntent(context: Context): Intent? {
        // Entries without a role return null. Device admin, wallpaper and payment have their own
        // dialogs in requestIntent instead.
        val role = role ?: return null
        val roleManager = context.getSystemService(RoleManager::class.java) ?: return null
        // A role this device doesn't offer gets no dialog. Null leaves the caller to use the
        // settings intent.
        if (!roleManager.isRoleAvailable(role)) return null
        return roleManager.createRequestRoleIntent(role)
    }

    /**
     * The request that asks in place — the system dialog for admin, wallpaper, payment or a role.
     *
     * Null when nothing can be asked, such as a role this platform doesn't offer. Read the
     * outcome back with [isGranted], never a caller flag.
     */
    fun requestIntent(context: Context): Intent? = when (this) {
        // Keep these branches in step with asksInPlace, which lists the same three entries plus
        // every role-backed one.
        DEVICE_ADMIN -> Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(
                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                DeftDeviceAdminReceiver.component(context),
            )
            .putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Deft only uses this to lock the screen for the one app you chose. It cannot " +
                    "erase the phone or change your screen lock.",
            )
        // Preselects this app's wallpaper service in the system's live wallpaper screen.
        WALLPAPER -> Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                DeftWallpaperService.component(context),
            )
        PAYMENT_DEFAULT -> DeftPaymentApduService.requestDefaultIntent(context)
        else -> roleRequestIntent(context)
    }

    /** True when this access can be asked for in place instead of through Settings. */
    val asksInPlace: Boolean
        get() = role != null || this == DEVICE_ADMIN || this == WALLPAPER || this == PAYMENT_DEFAULT

    /**
     * True when this access is actually in place, read from the system rather than remembered.
     *
     * Several grants leave no callback when the user flips them in Settings, so asking whether
     * the question was shown is not the same as asking whether the answer is "yes".
     */
    fun isGranted(context: Context): Boolean {
        val pkg = context.packageName
        // Checked before the generic role branch because holding the dialer role also counts. The
        // branch below would test only the call screening role.
        if (this == CALL_SCREENING) {
            val rm = context.getSystemService(RoleManager::class.java) ?: return false
            // Holding the dialer role counts as well as the call screening role.
            return rm.isRoleHeld(RoleManager.ROLE_DIALER) ||
                rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        }
        // Every remaining role-backed entry returns here, so the when below only decides non-role
        // entries. A missing RoleManager reads as not granted.
        role?.let { r ->
            return context.getSystemService(RoleManager::class.java)?.isRoleHeld(r) == true
        }
        return when (this) {
            DEVICE_ADMIN -> DeftDeviceAdminReceiver.isActive(context)
            WALLPAPER -> DeftWallpaperService.isCurrent(context)
            PAYMENT_DEFAULT -> DeftPaymentApduService.isDefault(context)
            // The secure setting can be null when no service was ever enabled. It is passed to
            // enabledIn unchanged.
            ACCESSIBILITY -> A11ySpec.enabledIn(
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                pkg,
                DeftAccessibilityService::class.java.name,
            )
            // A missing NotificationManager reads as not granted.
            NOTIFICATION_LISTENER ->
                context.getSystemService(NotificationManager::class.java)
                    ?.isNotificationListenerAccessGranted(
                        DeftNotificationListener.component(context),
                    ) == true
            USAGE_ACCESS -> {
                @Suppress("DEPRECATION")
                val mode = context.getSystemService(AppOpsManager::class.java)
                    ?.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(),
                        pkg,
                    )
                // Only MODE_ALLOWED counts. MODE_DEFAULT, ignored, errored and a missing
                // AppOpsManager all read as false.
                mode == AppOpsManager.MODE_ALLOWED
            }
            DND_ACCESS ->
                context.getSystemService(NotificationManager::class.java)
                    ?.isNotificationPolicyAccessGranted == true
            // Background location is a runtime permission, so it is read from the permission check
            // rather than a settings value.
            BACKGROUND_LOCATION ->
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            // Role-backed grants returned above.
            ROLE_BROWSER, ROLE_ASSISTANT, CALL_SCREENING -> false
            IME -> DeftInputMethodService.isCurrent(context)
        }
    }

    companion object {
        /**
         * Where an ask lands — usually [forCapability], but [Capability.DND] goes to
         * Do Not Disturb access.
         */
        fun forAsk(cap: Capability): SystemAccess? =
            if (cap == Capability.DND) DND_ACCESS else forCapability(cap)

        /**
         * Capabilities not listed here, DND among them, map to null; forAsk sends DND to Do Not
         * Disturb access.
         */
        fun forCapability(cap: Capability): SystemAccess? = when (cap) {
            Capability.ACCESSIBILITY -> ACCESSIBILITY
            Capability.NOTIFICATIONS_LISTEN -> NOTIFICATION_LISTENER
            Capability.USAGE_READ -> USAGE_ACCESS
            Capability.LOCATION_BACKGROUND -> BACKGROUND_LOCATION
            Capability.ROLE_BROWSER -> ROLE_BROWSER
            Capability.ROLE_ASSISTANT -> ROLE_ASSISTANT
            Capability.DEVICE_ADMIN -> DEVICE_ADMIN
            Capability.WALLPAPER -> WALLPAPER
            Capability.IME -> IME
            Capability.CALLS_SCREEN -> CALL_SCREENING
            Capability.NFC_HCE_PAYMENT -> PAYMENT_DEFAULT
            else -> null
        }
    }
}
