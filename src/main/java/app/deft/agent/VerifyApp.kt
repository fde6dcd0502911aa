package app.deft.agent

import app.deft.data.InstalledWebApp
import app.deft.webview.AppVerifier
import app.deft.webview.CspPolicy
import app.deft.webview.VerifyScript
import app.deft.workspace.MergedAppTree
import app.deft.workspace.MyAppsStore
import app.deft.workspace.ParsedManifest
import kotlinx.serialization.json.JsonObject

/** Verifies an app with the bridge methods granted by its manifest and optional mocks. */
internal suspend fun AgentTools.verifyAppResult(
    slug: String,
    tree: MergedAppTree,
    parsed: ParsedManifest,
    row: InstalledWebApp?,
    policy: CspPolicy,
    netOrigins: List<String>,
    mocks: JsonObject?,
    steps: List<VerifyScript.Step>?,
): String = AppVerifier.verify(
    context = context,
    slug = slug,
    dir = tree.base,
    startUrlRel = parsed.startUrlRel,
    origin = row?.origin ?: MyAppsStore.origin(slug),
    overlay = tree.overlay,
    policy = policy,
    netOrigins = netOrigins,
    widget = parsed.widget,
    bridgeConfig = VerifyScript.bridgeConfigJs(
        AgentTools.grantedMethods(parsed.capabilities.map { it.id }),
        mocks,
    ),
    steps = steps,
    showCalls = mocks != null,
)
