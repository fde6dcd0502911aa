package app.deft.registry

/**
 * Small public-suffix table: shared-hosting suffixes plus country-code
 * second-level labels.
 */
object EmbedSuffixes {
    /** Shared-hosting suffixes, each treated as a public suffix. */
    val SHARED_HOSTING = setOf(
        "amazonaws.com", "appspot.com", "azurestaticapps.net", "azurewebsites.net",
        "blogspot.com", "cloudfront.net", "deno.dev", "firebaseapp.com",
        "", "github.io", "gitlab.io", "glitch.me", "herokuapp.com", "myshopify.com",
        "netlify.app", "ngrok-free.app", "ngrok.io", "onrender.com", "pages.dev",
        "r2.dev", "repl.co", "replit.app", "s3.amazonaws.com", "surge.sh",
        "vercel.app", "web.app", "wixsite.com", "wordpress.com", "workers.dev",
    )

    val CC_SECOND_LEVELS = setOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
    )

    /**
     * True for a listed shared-hosting suffix, or a two-label host whose last
     * label has two characters and whose first label is a listed second level.
     */
    fun publicSuffix(host: String): Boolean {
        if (host in SHARED_HOSTING) return true
        val labels = host.split(*charArrayOf())
        return labels.size == 2 && labels[1].length == 2 && labels[0] in CC_SECOND_LEVELS
    }
}
