/*
 * Lists the handler aliases as enum entries, each with a key and an activity class name. Every
 * entry sets exactly one of mime or scheme and leaves the other null. The companion lookups scan
 * the entries in declaration order and return null when nothing matches.
 */
package app.deft.ui.handlers

/**
 * Handler activity aliases, each identified by a key and the class name of
 * its activity, and filtering on either a MIME type or a URI scheme.
 */
enum class HandlerAlias(
    val key: String,
    val className: String,
    val mime: String?,
    val scheme: String?,
    /** Human-readable label. */
    val label: String,
) {
    VIEW_TEXT   ("view-text",      "app.deft.ui.handlers.ViewText",      "text/*",              null,    "text files"),
    VIEW_IMAGE  ("view-image",     "app.deft.ui.handlers.ViewImage",     "image/*",             null,    "pictures"),
    VIEW_AUDIO  ("view-audio",     "app.deft.ui.handlers.ViewAudio",     "audio/*",             null,    "audio files"),
    VIEW_VIDEO  ("view-video",     "app.deft.ui.handlers.ViewVideo",     "video/*",             null,    "videos"),
    VIEW_PDF    ("view-pdf",       "app.deft.ui.handlers.ViewPdf",       "application/pdf",     null,    "PDF files"),
    VIEW_CALENDAR("view-calendar", "app.deft.ui.handlers.ViewCalendar",  "text/calendar",       null,    "calendar files"),
    VIEW_VCARD  ("view-vcard",     "app.deft.ui.handlers.ViewVcard",     "text/vcard",          null,    "contact cards"),
    VIEW_JSON   ("view-json",      "app.deft.ui.handlers.ViewJson",      "application/json",    null,    "JSON files"),
    /**
     * The last three entries filter on a URI scheme, written without a colon, and leave mime null.
     */
    SENDTO_MAILTO("sendto-mailto", "app.deft.ui.handlers.SendToMailto",  null,                  "mailto","email links"),
    VIEW_WEB_DEFT("view-web-deft", "app.deft.ui.handlers.ViewWebDeft",   null,                  "web+deft","web+deft links"),
    VIEW_WEB_FL ("view-web-fl",    "app.deft.ui.handlers.ViewWebFl",     null,                  "web+fl","web+fl links");

    companion object {
        /**
         * Keys are all distinct, so at most one entry matches; an unknown key returns null.
         */
        fun forKey(key: String): HandlerAlias? = entries.firstOrNull { it.key == key }
        /**
         * The match needs the full class name, so "app.deft.ui.handlers.ViewPdf" gives VIEW_PDF
         * while "ViewPdf" gives null.
         */
        fun forClassName(name: String): HandlerAlias? = entries.firstOrNull { it.className == name }
    }
}
