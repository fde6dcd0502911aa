package app.deft.data

import android.net.Uri
import app.deft.catalog.Capability
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

private val capsJson = Json { ignoreUnknownKeys = true }

/** Capability ids an app declared, mapped to the known set (unknown ids dropped). */
fun WebAppEntity.declaredCapabilities(): List<Capability> {
    // Malformed JSON, a non-array value or a non-primitive element yields an empty list instead of
    // throwing.
    val ids = runCatching {
        capsJson.parseToJsonElement(requiredCapabilitiesJson).jsonArray
            .map { it.jsonPrimitive.content }
    }.getOrDefault(emptyList())
    return ids.mapNotNull { Capability.fromId(it) }
}

/** Scheme + authority origin of a URL, or "" when either part is missing. */
fun originOf(url: String): String {
    val u = Uri.parse(url)
    val scheme = u.scheme ?: return ""
    // Authority keeps any user info and port exactly as written, unlike canonicalOrigin.
    val host = u.authority ?: return ""
    return "$scheme://$host"
}

/**
 * Canonical form of an origin for comparison: scheme + host lowercased, with the port kept only
 * when it isn't the scheme's default. So `https://W3.org:443` compares equal to `https://w3.org`.
 */
fun canonicalOrigin(url: String): String {
    val u = Uri.parse(url)
    // Without a scheme or host this falls back to the plain origin, which may be empty.
    val scheme = u.scheme?.lowercase() ?: return originOf(url).lowercase()
    val host = u.host?.lowercase() ?: return originOf(url).lowercase()
    val port = u.port
    val defaultPort = (scheme == "https" && port == 443) || (scheme == "http" && port == 80)
    return if (port <= 0 || defaultPort) "$scheme://$host" else "$scheme://$host:$port"
}

/** True if both URLs have the same canonical origin. */
fun originMatches(promptOrigin: String, installedOrigin: String): Boolean =
    canonicalOrigin(promptOrigin) == canonicalOrigin(installedOrigin)
