package app.deft.webview

/** Scan the live DOM for `deft-widget`/`fl-widget` hosts that failed.
 *  A host counts as bad when it contains a quiet node (`.deft-widget-quiet` or
 *  `.fl-widget-quiet`) that is not marked as setup, or when it has no quiet
 *  node and its text says "Widget unavailable". Returns a comma-separated list
 *  of each bad host's `app` attribute, stripped to `[a-zA-Z0-9:._-]`, or `_` when
 *  stripping leaves nothing. A blank
 *  return means no bad host was found.
 */
suspend fun findBadWidgets(session: AppVerifier.Session): String {
    val wv = session.view
    // Because && binds before ||, a host is bad for either stated reason. Stripping keeps commas
    // out of names, so hosts 'a b' and 'c,d' give 'ab,cd'.
    return AppVerifier.evalString(
        wv,
        "(function(){var o=[];document.querySelectorAll('deft-widget,fl-widget').forEach(function(w){" +
            "var q=w.querySelector('.deft-widget-quiet,.fl-widget-quiet');" +
            "if(q&&!q.classList.contains('deft-widget-setup')&&!q.classList.contains('fl-widget-setup')||(!q&&/Widget unavailable/.test(w.textContent||'')))o.push(String(w.getAttribute('app')||'').replace(/[^a-zA-Z0-9:._-]/g,'')||'_')});return o.join(',')})()"
    )
}
