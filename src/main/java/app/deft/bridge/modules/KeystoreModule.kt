package app.deft.bridge.modules

private const val AES_GCM = "AES/GCM/NoPadding"
private const val ANDROID_KEYSTORE = "AndroidKeyStore"
/**
 * 120,000 ms is 2 minutes.
 */
private const val AUTH_TIMEOUT_MS = 120_000L
/**
 * 128 bits is the full 16-byte GCM tag.
 */
private const val GCM_TAG_BITS = 128
private const val SIGN_ALGORITHM = "SHA256withECDSA"
