package app.deft.device

/** The platform signals the tier classifier reads. */
data class DeviceSignals(
    val lowRamDevice: Boolean,
    val totalRamBytes: Long,
    val cores: Int,
    /** Max CPU frequency, kHz. */
    val maxFreqKhz: Long,
    val sdkInt: Int,
)
