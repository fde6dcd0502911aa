package app.deft.ui.home

import app.deft.data.WebAppEntity

/**
 * A launchable shown in the drawer: either a native app
 * (label + package + activity) or a web app.
 */
sealed class Launchable {
    abstract val label: String
    abstract val subtitle: String?
    abstract val key: String

    data class Native(val app: NativeApp) : Launchable() {
        override val label get() = app.label
        override val subtitle: String? = null
        /**
         * One package can expose several launcher activities, so the activity name keeps each
         * entry's key distinct.
         */
        override val key get() = "native:${app.packageName}/${app.activityName}"
    }

    data class Web(val app: WebAppEntity) : Launchable() {
        override val label get() = app.name
        override val subtitle get() = app.origin
        /**
         * The "web:" prefix keeps these keys apart from native ones.
         */
        override val key get() = "web:${app.id}"
    }
}
