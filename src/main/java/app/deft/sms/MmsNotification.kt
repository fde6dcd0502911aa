package app.deft.sms

/** Header fields of an MMS notification, including where to download the message. */
data class MmsNotification(
    val from: String,
    val subject: String,
    val contentLocation: String,
)
