package app.deft.bridge

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Stable per-origin pseudonym: HMAC-SHA256 of the origin under the secret, as [LENGTH] hex characters. */
object DeviceIdSpec {
    const val LENGTH = 32

    fun derive(secret: ByteArray, origin: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }
        // 32 hex characters are the first 16 of the digest's 32 bytes. "%02x" gives two digits
        // even for negative bytes.
        return mac.doFinal(origin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(LENGTH)
    }
}
