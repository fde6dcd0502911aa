package app.deft.bluetooth

import java.util.Locale

/**
 * Normalizes an address for bridge identity use: uppercased with [Locale.US].
 */
internal fun bleMac(address: String): String = address.uppercase(Locale.US)
