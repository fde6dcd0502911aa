package app.deft.webview

/**
 * Lay the view out at 360×780 and install the smoke harness.
 */
internal fun smokeLayout(s: AppVerifier.Session) {
    // The fixed size is applied before the harness script is evaluated.
    s.view.layout(0, 0, 360, 780)
    s.view.evaluateJavascript(AppVerifier.SMOKE_JS, null)
}
