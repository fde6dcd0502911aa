package app.deft.agent

import app.deft.webview.DeftLintEngine
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs the lint ([DeftLintEngine]) and [verify] concurrently and returns both;
 * a failed lint yields `null`.
 */
suspend fun AgentTools.lintThenVerify(
    files: Map<String, String>,
    profile: String,
    verify: suspend () -> String,
): Pair<String?, String> = coroutineScope {
    // Started before verify so both overlap; any lint exception becomes null instead of failing
    // the whole result.
    val lint = async { runCatching { DeftLintEngine.run(context, files, profile) }.getOrNull() }
    val run = verify()
    Pair(lint.await(), run)
}
