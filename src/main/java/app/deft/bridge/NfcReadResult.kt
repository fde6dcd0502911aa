package app.deft.bridge

/** Result of an NFC read: the tag id as hex and, if present, the NDEF text. */
data class NfcReadResult(val idHex: String, val ndefText: String?)
