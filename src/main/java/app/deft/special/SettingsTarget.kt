package app.deft.special

/**
 * One settings screen the system offers, as plain data.
 */
data class SettingsTarget(
    val action: String,
    val packageData: Boolean = false,
    val extraKey: String? = null,
    val extraValue: String? = null,
    val moreExtras: List<Pair<String, String>> = emptyList(),
)
