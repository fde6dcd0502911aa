package app.deft.sms

/** One attachment/part of a retrieved MMS. */
data class MmsPart(val mime: String, val name: String, val bytes: ByteArray, val text: String?)
