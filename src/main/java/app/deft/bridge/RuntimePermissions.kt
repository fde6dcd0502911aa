package app.deft.bridge

/**
 * The pure rules of runtime permissions: when a web app may trigger an
 * Android permission prompt, what an answer means, and how it reads.
 *
 * Kept free of Android types so every rule can be checked without a
 * device. The caller computes "granted already" itself.
 */
object RuntimePermissions {
    /** What the user's answer to an Android prompt finally meant. */
    enum class Answer {
        /** Every requested permission is now granted. */
        GRANTED,

        /** Dismissed; a rationale may still be shown and the ask offered
         * again later. */
        DENIED,

        /** No rationale is due any more: the only remaining path is the
         * app's system settings. */
        BLOCKED,
    }

    /**
     * A prompt may be triggered only when at least one permission is
     * missing, every missing permission is declared, the host is visible,
     * and a recent tap backs it. Any `false` blocks the prompt.
     */
    fun canAsk(
        missing: List<String>,
        declared: Set<String>,
        hasVisibleHost: Boolean,
        recentTap: Boolean,
    ): Boolean =
        missing.isNotEmpty() && declared.containsAll(missing) && hasVisibleHost && recentTap

    /**
     * Reads the user's answer from the state after an Android prompt.
     */
    fun answerFor(allGranted: Boolean, rationaleStillShown: Boolean): Answer =
        when {
            // Checked first: a full grant reads as GRANTED whatever the rationale flag says.
            allGranted -> Answer.GRANTED
            // Some permission is still missing; if a rationale is still due the ask can be offered
            // again, otherwise only settings remain, hence BLOCKED.
            rationaleStillShown -> Answer.DENIED
            else -> Answer.BLOCKED
        }

    /**
     * Shapes a bridge error for the web app that asked: a denial says what
     * was refused; a block additionally points to Android's app settings.
     */
    fun refusalMessage(message: String, answer: Answer): String =
        if (answer == Answer.BLOCKED) "$message in Android's app settings" else message

    /**
     * A plain-language noun for a permission. Several manifest permissions
     * share one user-facing idea ("photos, videos and music", "contacts");
     * any permission not listed reads as "a phone permission".
     */
    fun friendlyName(permission: String): String =
        when (permission) {
            // Read and write permissions share one noun, so friendlyNames drops the repeat:
            // READ_CONTACTS with WRITE_CONTACTS reads as just "contacts".
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.WRITE_CONTACTS,
            -> "contacts"
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            -> "location"
            android.Manifest.permission.READ_CALENDAR,
            android.Manifest.permission.WRITE_CALENDAR,
            -> "calendar"
            android.Manifest.permission.CAMERA -> "camera"
            android.Manifest.permission.RECORD_AUDIO -> "microphone"
            // Phone state and phone calls get separate nouns, so asking for both reads "phone
            // state and phone calls".
            android.Manifest.permission.READ_PHONE_STATE -> "phone state"
            android.Manifest.permission.CALL_PHONE -> "phone calls"
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.WRITE_CALL_LOG,
            -> "call log"
            // The storage read and the three media reads share one noun, so asking for images and
            // video together reads "photos, videos and music" once.
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_AUDIO,
            -> "photos, videos and music"
            android.Manifest.permission.POST_NOTIFICATIONS -> "notifications"
            android.Manifest.permission.ACTIVITY_RECOGNITION -> "physical activity"
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            -> "Bluetooth"
            android.Manifest.permission.NEARBY_WIFI_DEVICES -> "nearby devices"
            else -> "a phone permission"
        }

    /**
     * The distinct plain-language nouns of the given permissions, joined
     * with " and ", e.g. "contacts and location".
     */
    fun friendlyNames(permissions: List<String>): String =
        permissions.map(::friendlyName).distinct().joinToString(" and ")
}
