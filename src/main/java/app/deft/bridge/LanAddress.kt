package app.deft.bridge

import java.net.InetAddress

/**
 * "Is this a LAN address?" Refuse-by-default: anything not recognised as a local
 * network address is classified as INTERNET or REFUSED.
 */
object LanAddress {

    fun isLan(address: InetAddress): Boolean = classify(address) == Class.LAN

    /** INTERNET and REFUSED stay distinct. */
    fun classify(address: InetAddress): Class {
        val b = plain(address.address)
        // Any length other than 4 or 16 bytes is refused rather than guessed at.
        return when (b.size) {
            4 -> classifyV4(b)
            16 -> classifyV6(b)
            else -> Class.REFUSED
        }
    }

    /** Whether [address] is one of [own], comparing embedded IPv4 forms as plain IPv4. */
    fun isOwn(address: InetAddress, own: Collection<InetAddress>): Boolean {
        val b = plain(address.address)
        return own.any { plain(it.address).contentEquals(b) }
    }

    enum class Class { LAN, INTERNET, REFUSED }

    private fun plain(raw: ByteArray): ByteArray =
        if (raw.size == 16 && (isMapped(raw) || isNat64(raw) || isCompatible(raw))) raw.copyOfRange(12, 16) else raw

    private fun classifyV4(b: ByteArray): Class {
        val hi = b[0].toInt() and 0xff
        val hi2 = b[1].toInt() and 0xff
        if (hi == 0) return Class.REFUSED
        if (hi == 127) return Class.REFUSED
        if (hi in 224..239) return Class.REFUSED
        // The limited broadcast address.
        if (hi == 255 && b.all { it == 0xff.toByte() }) return Class.REFUSED
        if (hi == 10) return Class.LAN
        if (hi == 172 && (hi2 and 0xf0) == 16) return Class.LAN
        if (hi == 192 && hi2 == 168) return Class.LAN
        if (hi == 169 && hi2 == 254) return Class.LAN
        return Class.INTERNET
    }

    private fun classifyV6(b: ByteArray): Class {
        if (b.all { it == 0.toByte() }) return Class.REFUSED
        if (b.take(15).all { it == 0.toByte() } && b[15] == 1.toByte()) return Class.REFUSED
        val hi = b[0].toInt() and 0xff
        val hi2 = b[1].toInt() and 0xff
        if (hi == 0xff) return Class.REFUSED
        // Infix and binds tighter than ==, so this tests fc00::/7 unique local addresses.
        if (hi and 0xfe == 0xfc) return Class.LAN
        // fe80::/10 link-local: the top two bits of the second byte are 10.
        if (hi == 0xfe && hi2 and 0xc0 == 0x80) return Class.LAN
        return Class.INTERNET
    }

    /** 64:ff9b::/96. */
    private fun isNat64(b: ByteArray): Boolean =
        b[0] == 0.toByte() && b[1] == 0x64.toByte() && b[2] == 0xff.toByte() && b[3] == 0x9B.toByte() &&
            (4 until 12).all { b[it] == 0.toByte() }

    /** ::a.b.c.d: twelve zero bytes, then the IPv4 address. */
    private fun isCompatible(b: ByteArray): Boolean = (0 until 12).all { b[it] == 0.toByte() }

    /** ::ffff:a.b.c.d. */
    private fun isMapped(b: ByteArray): Boolean =
        (0 until 10).all { b[it] == 0.toByte() } && b[10] == 0xff.toByte() && b[11] == 0xff.toByte()
}
