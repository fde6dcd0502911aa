package app.deft.bridge

/**
 * Pure checks and naming for the `wifi` bridge module.
 */
internal object WifiSpec {
    /** The SSID without the quotes Android puts around it; "" when it is hidden or unknown. */
    fun ssid(raw: String?): String {
        if (raw == null || raw == "<unknown ssid>") return ""
        return if (raw.length >= 2 && raw.startsWith('"') && raw.endsWith('"')) raw.substring(1, raw.length - 1) else raw
    }

    /** The BSSID, or null when Android hides it behind its placeholder address. */
    fun bssid(raw: String?): String? = raw?.takeUnless { it == "02:00:00:00:00:00" }

    /** An SSID is 1 to 32 bytes of UTF-8. */
    fun ssidValid(ssid: String): Boolean = ssid.toByteArray(Charsets.UTF_8).size in 1..32

    /** A WPA2 passphrase is 8 to 63 printable ASCII characters. */
    fun passphraseValid(passphrase: String): Boolean =
        passphrase.length in 8..63 && passphrase.all { it in ' '..'~' }

    /** The band of a channel frequency in MHz. */
    fun band(frequencyMhz: Int): String = when (frequencyMhz) {
        in 2400..2500 -> "2.4GHz"
        in 4900..5899 -> "5GHz"
        in 5925..7125 -> "6GHz"
        in 58000..71000 -> "60GHz"
        else -> "unknown"
    }

    /** The strongest security scheme named in a scan result's capabilities string. */
    fun security(capabilities: String?): String {
        val caps = capabilities.orEmpty()
        return when {
            "EAP" in caps -> "enterprise"
            "SAE" in caps -> "wpa3"
            "OWE" in caps -> "owe"
            "WPA2" in caps || "RSN" in caps -> "wpa2"
            "WPA" in caps -> "wpa"
            "WEP" in caps -> "wep"
            else -> "open"
        }
    }
}
