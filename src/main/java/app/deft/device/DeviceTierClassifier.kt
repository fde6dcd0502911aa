package app.deft.device

/** Classifier thresholds. */
object DeviceTierClassifier {
    const val GIB = 1_073_741_824L

    /** Below this much RAM a device is LOW. */
    const val LOW_RAM_BYTES = 5 * GIB

    /** Below this SDK level a device is LOW. */
    const val MIN_BLUR_SDK = 29

    /** HIGH admission thresholds. */
    const val HIGH_RAM_BYTES = 7 * GIB
    const val HIGH_CORES = 8
    const val HIGH_MAX_FREQ_MHZ = 2200L

    /** HIGH additionally requires at least this SDK level. */
    const val HIGH_MIN_SDK = 31

    /**
     * Static tier from device signals: LOW for declared low-RAM devices, old SDKs or too little
     * RAM; HIGH when RAM, cores, max frequency and SDK all clear the HIGH thresholds; MID otherwise.
     */
    fun classify(s: DeviceSignals): DeviceTier {
        // Integer division truncates: 2_199_999 kHz becomes 2199 MHz, just short of
        // HIGH_MAX_FREQ_MHZ.
        val freqMhz = s.maxFreqKhz / 1000
        return when {
            // The LOW checks come first, so a declared low-RAM device stays LOW even with 8 GiB
            // and 8 cores.
            s.lowRamDevice -> DeviceTier.LOW
            s.sdkInt < MIN_BLUR_SDK -> DeviceTier.LOW
            s.totalRamBytes < LOW_RAM_BYTES -> DeviceTier.LOW
            s.totalRamBytes >= HIGH_RAM_BYTES &&
                s.cores >= HIGH_CORES &&
                freqMhz >= HIGH_MAX_FREQ_MHZ &&
                s.sdkInt >= HIGH_MIN_SDK -> DeviceTier.HIGH
            else -> {
                DeviceTier.MID
            }
        }
    }

    /** Lowers [base] by one tier when the measured average frame time exceeds the slow-frame line. */
    fun applyProbe(base: DeviceTier, avgFrameMs: Double): DeviceTier = when {
        // The test is strict, so an average of exactly 24.0 ms keeps base.
        avgFrameMs > 24.0 -> base.lower()
        else -> base
    }

    /** Average frame time, ms, above which a device counts as slow. */
    const val SLOW_FRAME_MS = 24.0
}
