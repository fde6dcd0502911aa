package app.deft.webview

/** Widget state of the loaded page: '' when there are no widget hosts, 'ok' when
 *  the element is defined and some host has child elements, otherwise 'dead'. */
suspend fun readStartWidgetState(session: AppVerifier.Session): String {
    val wv = session.view
    // 'ok' needs just one host with children, so three hosts with child counts 0, 0 and 2 give
    // 'ok'.
    return AppVerifier.evalString(
        wv,
        "(function(){var n=document.querySelectorAll('deft-widget,fl-widget');" +
            "if(!n.length)return '';if(!customElements.get(n[0].localName))return 'dead';" +
            "for(var i=0;i<n.length;i++)if(n[i].childElementCount>0)return 'ok';return 'dead'})()"
    )
}
