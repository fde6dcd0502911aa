package app.deft.registry

/** A dependency this library needs, identified by its URL. */
data class DeftDependency(
    /** `https://<host>/<path>` — the fetch URL. */
    val url: String,
    /** The expected integrity value of the dependency, if any. */
    val integrity: String?,
    /** The name the dependency is known by inside this library, if any. */
    val alias: String? = null,
) {
    /** The host part of [url], without the `https://` prefix. */
    val host: String get() = url.removePrefix("https://").substringBefore('/')

    /** The part of [url] after the host, or empty when there is none. */
    val path: String get() = url.removePrefix("https://").substringAfter('/', "")
}
