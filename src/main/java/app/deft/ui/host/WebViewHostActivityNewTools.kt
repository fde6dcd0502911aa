package app.deft.ui.host

import app.deft.registry.DeftTool

internal class WebViewHostActivityNewTools(private val installed: app.deft.data.InstalledWebApp, private val slug: String) {
    suspend operator fun invoke(): List<DeftTool> {
        // runCatching also catches CancellationException, so a cancelled lookup still returns the
        // empty list here.
        val all = runCatching { app.deft.DeftApp.instance.repository.unconsentedTools(installed.id, slug) }
            .getOrDefault(emptyList())
        // Any failure yields no tools; isolate-only tools are hidden where isolation isn't supported.
        return all.filter { !it.isolate || app.deft.agent.ToolRunner.isolateSupported() }
    }
}
