package app.deft.roles

import app.deft.catalog.Capability

/**
 * Deft's own components that stand in for a held role or special access, each tied to the
 * capability whose exclusive group must be held for it to be enabled. The manifest declares every
 * one of them disabled; [RoleComponents.sync] turns on the ones whose group has a holder.
 */
enum class RoleComponent(val cap: Capability, val className: String) {
    /** Activity alias of RoleEntryActivity for http(s) links. */
    BROWSER_VIEW(Capability.ROLE_BROWSER, "app.deft.ui.roles.BrowserView"),

    /** Activity alias of RoleEntryActivity for the assist intent. */
    ASSIST_ENTRY(Capability.ROLE_ASSISTANT, "app.deft.ui.roles.AssistEntry"),
    VOICE_INTERACTION(Capability.ROLE_ASSISTANT, "app.deft.assist.DeftVoiceInteractionService"),
    KEYBOARD(Capability.IME, "app.deft.ime.DeftInputMethodService"),
    WALLPAPER(Capability.WALLPAPER, "app.deft.wallpaper.DeftWallpaperService"),
    CALL_SCREENING(Capability.CALLS_SCREEN, "app.deft.telephony.DeftCallScreeningService"),
    NOTIFICATION_LISTENER(Capability.NOTIFICATIONS_LISTEN, "app.deft.notifications.DeftNotificationListener"),
    ACCESSIBILITY(Capability.ACCESSIBILITY, "app.deft.a11y.DeftAccessibilityService"),
    HCE(Capability.NFC_HCE, "app.deft.nfc.DeftHostApduService"),
    HCE_PAYMENT(Capability.NFC_HCE_PAYMENT, "app.deft.nfc.DeftPaymentApduService");

    companion object {
        /** The entry for a launched component's class name; null for any other class. */
        fun forClassName(name: String?): RoleComponent? = entries.firstOrNull { it.className == name }
    }
}
