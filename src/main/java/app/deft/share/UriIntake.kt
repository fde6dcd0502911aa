package app.deft.share

/**
 * Pure allow/deny gate for shared intent attachments.
 */
object UriIntake {
    fun allowed(scheme: String?, provider: Provider?, ownPackage: String, granted: Boolean): Boolean {
        if (scheme != "content") return false
        // This is checked before the grant, so even a granted URI from this package is refused.
        if (provider?.packageName == ownPackage) return false // never import from our own provider
        if (granted) return true                              // caller holds a read grant
        if (provider == null) return false                    // ungranted URI with no provider disclosed → deny
        // Without a grant, only exported, unprotected, non-system providers pass.
        return provider.exported && !provider.readProtected && !provider.system
    }
    data class Provider(val packageName: String, val exported: Boolean, val readProtected: Boolean, val system: Boolean)
}
