package app.deft.bridge.modules

// MMS address types for the sender and the recipients.
internal const val MMS_ADDR_TYPE_FROM = 137

/**
 * Each address row carries one of these two types to mark its role.
 */
internal const val MMS_ADDR_TYPE_TO = 151
