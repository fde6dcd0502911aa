package app.deft.bridge

/**
 * What a picker handed back: the URI's string form and its MIME type.
 */
data class MediaPickResult(val uri: String?, val mime: String?)
