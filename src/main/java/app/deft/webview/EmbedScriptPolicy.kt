package app.deft.webview

/**
 * Builds a script that installs a Trusted Types default policy allowing
 * script URLs only from the declared embed origins (HTTPS, no credentials,
 * exact host or "*." suffix match). Returns an empty string when there are
 * no safe embeds; the script is a silent no-op when Trusted Types is absent
 * or a default policy already exists.
 */
object EmbedScriptPolicy {
    fun js(embedOrigins: List<String>): String {
        // Only entries accepted by CspBuilder.safeEmbeds are allowed.
        val safe = CspBuilder.safeEmbeds(embedOrigins)
        if (safe.isEmpty()) return ""
        val list = safe.joinToString(",") { "\"${it.removePrefix("https://")}\"" }
        return """
(function(){
  try {
    if (!window.trustedTypes || trustedTypes.defaultPolicy) return;
    var allowed = [$list];
    var ok = function (u) {
      var x;
      try { x = new URL(String(u), location.href); } catch (e) { return false; }
      if (x.protocol !== 'https:' || x.username || x.password) return false;
      for (var i = 0; i < allowed.length; i++) {
        var a = allowed[i];
        if (a.indexOf('*.') === 0) {
          var tail = a.slice(1);
          if (x.host.length > tail.length && x.host.slice(-tail.length) === tail) return true;
        } else if (x.host === a) return true;
      }
      return false;
    };
    trustedTypes.createPolicy('default', {
      createScriptURL: function (u) { return ok(u) ? String(u) : null; }
    });
  } catch (e) {}
})();
"""
    }
}
