/*
 * Renders an editable settings form seeded from the given DeftConfig, with one text field per
 * shell, home, limits and agent value. Each section's button passes only that section's current
 * strings to its own save helper, so unsaved edits in other sections stay in the form. The API key
 * goes to AgentKeyStore, not the config store. A raw editor reads and writes any named file
 * through the same ConfigStore, and Section only stacks a title above each group.
 */
package app.deft.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.deft.agent.AgentKeyStore
import app.deft.config.ConfigStore
import app.deft.config.DeftConfig
import app.deft.ui.theme.toCssHex

// Each save writes one settings file; fields that don't parse fall back to the defaults.
// A repeat of DashboardConfigTab (DashboardConfigTab.kt) grouped in sections; the dashboard shows that one.
@Composable
private fun DashboardConfigSections(config: DeftConfig) {
    val context = LocalContext.current
    // Built once and shared by every save button and the raw editor; remember keeps it from being
    // recreated on each recomposition.
    val store = remember { ConfigStore(context) }
    // Every field holds text and is seeded only on first composition. remember has no key, so a
    // later config with new values does not refresh what the user sees. Keeping numbers as text
    // lets partial input such as "0." be typed before any parsing.
    var dockRadius by remember { mutableStateOf(config.shell.dockRadius.toString()) }
    var dockAlpha by remember { mutableStateOf(config.shell.dockAlpha.toString()) }
    var searchCenter by remember { mutableStateOf(config.shell.searchCenter.toString()) }
    var wallpaper by remember { mutableStateOf(config.shell.wallpaper.toCssHex()) }
    var typeScale by remember { mutableStateOf(config.shell.typeScale.toString()) }
    var recentsCount by remember { mutableStateOf(config.shell.recentsCount.toString()) }
    var searchOpenDp by remember { mutableStateOf(config.home.searchOpenDp.toString()) }
    var searchSnap by remember { mutableStateOf(config.home.searchSnap.toString()) }
    var agentOpenDp by remember { mutableStateOf(config.home.agentOpenDp.toString()) }
    var agentSnap by remember { mutableStateOf(config.home.agentSnap.toString()) }
    var maxText by remember { mutableStateOf(config.limits.maxTextBytes.toString()) }
    var maxBinary by remember { mutableStateOf(config.limits.maxBinaryBytes.toString()) }
    var maxFiles by remember { mutableStateOf(config.limits.maxFiles.toString()) }
    var maxPackage by remember { mutableStateOf(config.limits.maxPackageBytes.toString()) }
    var apiBase by remember { mutableStateOf(config.agent.apiBase) }
    var model by remember { mutableStateOf(config.agent.model) }
    var maxTokens by remember { mutableStateOf(config.agent.maxTokens.toString()) }
    var contextWindow by remember { mutableStateOf(config.agent.contextWindow.toString()) }
    // The key field always starts empty; the stored key is never read back into the form, only
    // whether one exists.
    var apiKey by remember { mutableStateOf("") }
    // Read once from AgentKeyStore and afterwards only flipped to true by Save key; nothing here
    // sets it back to false.
    var hasKey by remember { mutableStateOf(AgentKeyStore.hasKey(context)) }
    var rawOpen by remember { mutableStateOf(false) }
    // The file is read only when the editor opens, so changing this path while it is open does not
    // reload the contents. Save file still writes to whatever path is current.
    var rawPath by remember { mutableStateOf("placements.toml") }
    var rawBody by remember { mutableStateOf("") }
    // Only the Save key button sets or clears this; the section save buttons do not report into
    // it.
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Section("Shell") {
            Field("Dock corner radius (dp)", dockRadius) { dockRadius = it }
            Field("Dock opacity (0-1)", dockAlpha) { dockAlpha = it }
            Field("Search field starts centered (true/false)", searchCenter) {
                searchCenter = it
            }
            Field("Wallpaper file (blank = none)", wallpaper) { wallpaper = it }
            Field("Type scale", typeScale) { typeScale = it }
            Field("Recents panel count (1-10)", recentsCount) { recentsCount = it }
            // Passes the six shell strings exactly as typed; a dock opacity of "abc", for example,
            // is not rejected here.
            Button(onClick = {
                saveShell(store, dockRadius, dockAlpha, searchCenter, wallpaper, typeScale, recentsCount)
            }) { Text("Save shell") }
        }

        Section("Home gestures") {
            Field("Pull-down distance to open search (dp)", searchOpenDp) {
                searchOpenDp = it
            }
            Field("Search snap point (0-1)", searchSnap) { searchSnap = it }
            Field("Swipe-up distance to open the agent (dp)", agentOpenDp) {
                agentOpenDp = it
            }
            Field("Agent snap point (0-1)", agentSnap) { agentSnap = it }
            Button(onClick = {
                saveHome(store, searchOpenDp, searchSnap, agentOpenDp, agentSnap)
            }) { Text("Save home") }
        }

        Section("Limits") {
            Text("Per-file byte caps and the whole-package cap." + " The agent's context budget is set by context_window below.")
            Field("Max text file bytes", maxText) { maxText = it }
            Field("Max binary asset bytes", maxBinary) { maxBinary = it }
            Field("Max file count", maxFiles) { maxFiles = it }
            Field("Max whole-package bytes", maxPackage) { maxPackage = it }
            Button(onClick = {
                saveLimits(store, maxText, maxBinary, maxFiles, maxPackage)
            }) { Text("Save limits") }
        }

        Section("Agent") {
            Field("API base URL", apiBase) { apiBase = it }
            Field("Model", model) { model = it }
            Field("Max output tokens", maxTokens) { maxTokens = it }
            Field("Context window (tokens)", contextWindow) {
                contextWindow = it
            }

            Spacer(Modifier.height(8.dp))
            Text(text = if (hasKey) "API key is set." else "No API key yet — the agent can't run without one.")
            Field("API key (stored encrypted; never written to a file here)", apiKey) {
                apiKey = it
            }

            Spacer(Modifier.height(6.dp))
            Row {
                Text("Allow web reads")
                Spacer(Modifier.width(8.dp))
                // The position comes from the config parameter rather than local state, and a
                // toggle saves at once without Save agent. The switch therefore shows the new
                // position only once the caller passes in an updated config.
                Switch(
                    checked = config.agent.webRead,
                    onCheckedChange = { on -> saveAgentWebRead(store, config, on) },
                )
            }

            Row {
                // Receives the original config alongside the four edited agent strings.
                Button(onClick = {
                    saveAgent(store, config, apiBase, model, maxTokens, contextWindow)
                }) { Text("Save agent") }
                Spacer(Modifier.width(8.dp))
                Button(onClick = {
                    if (apiKey.isBlank()) {
                        error = "Enter a key first."
                    } else {
                        AgentKeyStore.set(context, apiKey)
                        // Clearing the field after storing keeps the key out of the form's state,
                        // and hasKey switches the status line to "set".
                        apiKey = ""
                        hasKey = true
                        error = null
                    }
                }) { Text("Save key") }
            }
        }

        // Placed after the Agent section because only the key button produces errors.
        error?.let { Text(text = "Error: " + it) }
        Spacer(Modifier.height(16.dp))

        Section("Raw config file") {
            Button(onClick = {
                rawOpen = !rawOpen
                if (rawOpen) {
                    // A missing or unreadable file opens as an empty editor.
                    rawBody = runCatching { store.read(rawPath) }.getOrDefault("")
                }
            }) {
                Text(if (rawOpen) "Hide raw editor" else "Edit a raw file")
            }
            if (rawOpen) {
                Field("File path", rawPath) { rawPath = it }
                // Multi-line field for the whole file text. The ASCII keyboard type only hints the
                // soft keyboard and does not filter pasted characters.
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
                    value = rawBody,
                    onValueChange = { rawBody = it },
                    label = { Text("Contents") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                    singleLine = false,
                )
                Row {
                    // Writes rawBody to the current rawPath; no check is made that the text was
                    // loaded from that same path.
                    Button(onClick = { saveRaw(store, rawPath, rawBody) }) { Text("Save file") }
                }
            }
        }
    }
}

/**
 * Groups a titled block: the title in titleMedium, then the caller's content, with 8 dp vertical
 * padding separating sections.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}
