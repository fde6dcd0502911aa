package app.deft.device

/**
 * Device-profile tier, derived from device capability (RAM, CPU, API level, measured frame time).
 */
enum class DeviceTier(val cssName: String) {
    LOW("low"),
    MID("mid"),
    HIGH("high");

    /** One tier down; LOW stays LOW. */
    fun lower(): DeviceTier = when (this) {
        HIGH -> MID
        MID, LOW -> LOW
    }

    /**
     * Matches enum names, not cssName, so "High" gives HIGH; a null or unknown string gives null.
     */
    companion object {
        /** Matches by name, ignoring case. Null on anything unrecognized. */
        fun parse(raw: String?): DeviceTier? =
            DeviceTier.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
    }
}
