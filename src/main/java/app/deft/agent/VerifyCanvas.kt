package app.deft.agent

import app.deft.ui.home.CanvasWidgetServer
import app.deft.ui.home.HomeCanvasStore
import app.deft.webview.AppVerifier

/**
 * Render-verify the Home canvas. Policy, findings and request interception
 * all come from [canvas]'s [CanvasWidgetServer].
 */
suspend fun AgentTools.verifyCanvas(): String {
    // One server instance supplies the policy, the findings and the interceptor, so verification
    // reports through the same object that handles its requests.
    val server = CanvasWidgetServer(canvas)
    return AppVerifier.verify(
        context = context,
        slug = "home-canvas",
        dir = canvas.dir(),
        startUrlRel = "./",
        origin = "https://home.app.deft.internal",
        policy = server.canvasPolicy(),
        extra = server.findings(),
        intercept = server::intercept,
    )
}

/** The canvas.verify runtime pass over [canvas], for [AgentTools.lintThenVerify]. */
internal fun AgentTools.canvasVerifier(canvas: HomeCanvasStore): suspend () -> String = { verifyCanvas() }
