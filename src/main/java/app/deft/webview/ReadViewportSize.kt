/*
 * Evaluates a script in the session's view, returning JSON where w and h are the window's inner
 * size and sw and sh are the content's scroll size.
 */
package app.deft.webview

/** Viewport and content size as JSON. */
suspend fun readViewportSize(session: AppVerifier.Session): String {
    val wv = session.view
    // Each content dimension takes the larger of the scrolling root's and body's scroll extent,
    // and a missing body counts as 0.
    return AppVerifier.evalString(
        wv, """
        (function(){
          var e = document.scrollingElement || document.documentElement, b = document.body;
          return JSON.stringify({
            w: window.innerWidth, h: window.innerHeight,
            sw: Math.max(e.scrollWidth, b ? b.scrollWidth : 0),
            sh: Math.max(e.scrollHeight, b ? b.scrollHeight : 0)
          });
        })()
    """
    )
}
