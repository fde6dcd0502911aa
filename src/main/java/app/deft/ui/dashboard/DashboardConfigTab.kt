/*
 * Renders a settings screen that edits the app's TOML configuration through the shared
 * ConfigStore. It has sections for appearance, shell, home, limits, agent, API key, resets and a
 * raw file editor. Text fields hold string copies of config values in remembered state, and these
 * are re-seeded whenever a new DeftConfig arrives. Save buttons pass those strings to the
 * top-level helpers at the bottom, which parse them with fallback defaults, encode them with Toml
 * and write a whole file. Every store write goes through runWrite, which moves the call to the IO
 * dispatcher and puts any failure into one shared error line at the top. Chips and switches read
 * their checked state straight from config, so they show a change only after the caller passes in
 * a newer config.
 */
package app.deft.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.deft.DeftApp
import app.deft.agent.AgentKeyStore
import app.deft.agent.AgentWeb
import app.deft.config.ConfigStore
import app.deft.config.DeftConfig
import app.deft.config.ThemeSettings
import app.deft.config.Toml
import app.deft.device.DeviceTierProbe
import app.deft.device.DeviceTierStore
import app.deft.ui.theme.DeftTheme
import app.deft.ui.theme.toCssHex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the config as a read-only snapshot. Nothing here changes it locally, so every write
 * becomes visible only when the caller recomposes this tab with a newer DeftConfig.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardConfigTab(config: DeftConfig) {
    // The one store instance used for every read, write, reset and reload on this screen.
    val store = DeftApp.instance.configStore
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single message shared by all writes and by the key buttons; null hides the red line at the
    // top of the column.
    var error by remember { mutableStateOf<String?>(null) }

    // Runs a config write off the main thread and shows its failure, if any.
    fun runWrite(write: () -> Unit) {
        // The coroutine lives in the composition's scope, so it is cancelled if the tab leaves
        // composition. Clearing the error first means a message still showing belongs to a write
        // made since the last launch.
        scope.launch {
            error = null
            // exceptionOrNull yields whatever the write threw. A thrown exception with a null
            // message still produces the fixed fallback text, so a failure is never silent.
            runCatching { withContext(Dispatchers.IO) { write() } }.exceptionOrNull()?.let {
                error = it.message ?: "Could not write configuration"
            }
        }
    }

    // Values are kept as raw strings so partial input such as "0." or an empty field can be typed
    // freely; they are parsed only when a Save button runs.
    var accent by remember { mutableStateOf(config.theme.accent) }
    var dockRadius by remember { mutableStateOf(config.shell.dockRadius.toString()) }
    var dockAlpha by remember { mutableStateOf(config.shell.dockAlpha.toString()) }
    var searchCenter by remember { mutableStateOf(config.shell.searchCenter.toString()) }
    // The wallpaper colour is edited in its CSS hex form, and saveShell writes the trimmed text
    // back unchanged.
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
    var maxPackage by remember {
        mutableStateOf(config.limits.maxPackageBytes.toString())
    }

    var apiBase by remember { mutableStateOf(config.agent.apiBase) }
    var model by remember { mutableStateOf(config.agent.model) }
    var maxTokens by remember { mutableStateOf(config.agent.maxTokens.toString()) }
    var contextWindow by remember {
        mutableStateOf(config.agent.contextWindow.toString())
    }
    // Never seeded from storage, so the stored key itself is never shown; only hasKey reports
    // whether one exists.
    var apiKey by remember { mutableStateOf("") }
    // Read once on first composition and afterwards changed only by the Store and Clear buttons
    // below.
    var hasKey by remember { mutableStateOf(AgentKeyStore.get(context) != null) }

    // Raw editor state. rawBody is loaded only when the panel opens or a file chip is picked, not
    // on every recomposition.
    var rawOpen by remember { mutableStateOf(false) }
    var rawPath by remember { mutableStateOf("theme.toml") }
    var rawBody by remember { mutableStateOf("") }
    // The file list is read once and remembered, so files added later appear only after the tab
    // re-enters composition.
    val files = remember { store.listFiles() }

    // Re-sync the editable fields whenever a new config arrives.
    LaunchedEffect(config) {
        // This effect restarts whenever the config key changes and overwrites any unsaved typing
        // in these fields. The API key and raw editor state are left untouched.
        accent = config.theme.accent
        dockRadius = config.shell.dockRadius.toString()
        dockAlpha = config.shell.dockAlpha.toString()
        searchCenter = config.shell.searchCenter.toString()
        wallpaper = config.shell.wallpaper.toCssHex()
        typeScale = config.shell.typeScale.toString()
        recentsCount = config.shell.recentsCount.toString()
        searchOpenDp = config.home.searchOpenDp.toString()
        searchSnap = config.home.searchSnap.toString()
        agentOpenDp = config.home.agentOpenDp.toString()
        agentSnap = config.home.agentSnap.toString()
        maxText = config.limits.maxTextBytes.toString()
        maxBinary = config.limits.maxBinaryBytes.toString()
        maxFiles = config.limits.maxFiles.toString()
        maxPackage = config.limits.maxPackageBytes.toString()
        apiBase = config.agent.apiBase
        model = config.agent.model
        maxTokens = config.agent.maxTokens.toString()
        contextWindow = config.agent.contextWindow.toString()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text("Appearance", style = MaterialTheme.typography.titleLarge)
        Text(
            "Accent: ${config.theme.accent}",
            style = MaterialTheme.typography.bodySmall
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each preset is a name and value pair. A chip counts as selected only when the stored
            // accent equals its value exactly, and clicking it writes only the accent.
            ThemeSettings.PRESETS.forEach { (name, value) ->
                FilterChip(
                    selected = config.theme.accent == value,
                    onClick = {
                        runWrite {
                            store.setTheme(value)
                        }
                    },
                    label = { Text(name) }
                )
            }
            // "wallpaper" is passed to setTheme as the accent value itself, alongside the preset
            // values.
            FilterChip(
                selected = config.theme.accent == "wallpaper",
                onClick = {
                    runWrite {
                        store.setTheme("wallpaper")
                    }
                },
                label = { Text("wallpaper") }
            )
        }
        // Free text with no checks in this file; anything setTheme rejects by throwing appears in
        // the error line.
        Field("custom accent (#hex or oklch)", accent) { accent = it }
        Button(
            onClick = {
                runWrite {
                    store.setTheme(accent)
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = DeftTheme.colors.accent,
                contentColor = DeftTheme.colors.onAccent
            )
        ) { Text("Apply accent") }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Reduce transparency",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            // Checked comes from config rather than local state, so the switch flips visually only
            // after a newer config arrives.
            Switch(
                checked = config.theme.reduceTransparency,
                onCheckedChange = {
                    runWrite {
                        store.setReduceTransparency(it)
                    }
                }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Monochrome icons (Android 13+ themed layer, label colour)",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = config.theme.monochromeIcons,
                onCheckedChange = {
                    runWrite {
                        store.setMonochromeIcons(it)
                    }
                }
            )
        }
        Text(
            "Appearance: ${config.theme.appearance}",
            style = MaterialTheme.typography.bodySmall
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ThemeSettings.APPEARANCES.forEach { name ->
                FilterChip(
                    selected = config.theme.appearance == name,
                    onClick = {
                        runWrite {
                            // Passes the accent from config, not the edited accent field, so
                            // changing appearance keeps the saved accent and ignores unsaved
                            // accent typing.
                            store.setTheme(config.theme.accent, name)
                        }
                    },
                    label = { Text(name) }
                )
            }
        }

        Text("Shell", style = MaterialTheme.typography.titleLarge)
        Field("dock_radius", dockRadius) { dockRadius = it }
        Field("dock_alpha", dockAlpha) { dockAlpha = it }
        Field("search_center", searchCenter) { searchCenter = it }
        Field("wallpaper", wallpaper) { wallpaper = it }
        Field("type_scale", typeScale) { typeScale = it }
        Field("recents_count", recentsCount) { recentsCount = it }
        // The strings are captured at click time, and the parsing inside saveShell runs on the IO
        // dispatcher.
        Button(onClick = {
            runWrite {
                saveShell(
                    store,
                    dockRadius,
                    dockAlpha,
                    searchCenter,
                    wallpaper,
                    typeScale,
                    recentsCount
                )
            }
        }) { Text("Save shell") }

        Text("Home", style = MaterialTheme.typography.titleLarge)
        Field("search_open_dp", searchOpenDp) { searchOpenDp = it }
        Field("search_snap", searchSnap) { searchSnap = it }
        Field("agent_open_dp", agentOpenDp) { agentOpenDp = it }
        Field("agent_snap", agentSnap) { agentSnap = it }
        Button(onClick = {
            runWrite {
                saveHome(store, searchOpenDp, searchSnap, agentOpenDp, agentSnap)
            }
        }) { Text("Save home") }

        Text("App limits", style = MaterialTheme.typography.titleLarge)
        Text(
            "Clamped on save. Text 512 KiB–4 MiB, images 2–8 MiB, files 256–1024, package 10–64 MiB.",
            style = MaterialTheme.typography.bodySmall
        )
        Field("max_text_bytes", maxText) { maxText = it }
        Field("max_binary_bytes", maxBinary) { maxBinary = it }
        Field("max_files", maxFiles) { maxFiles = it }
        Field("max_package_bytes", maxPackage) { maxPackage = it }
        Button(onClick = {
            runWrite {
                saveLimits(store, maxText, maxBinary, maxFiles, maxPackage)
            }
        }) { Text("Save limits") }

        Text("Agent", style = MaterialTheme.typography.titleLarge)
        Field("api_base", apiBase) { apiBase = it }
        Field("model", model) { model = it }
        Field("max_tokens", maxTokens) { maxTokens = it }
        Field("context_window", contextWindow) { contextWindow = it }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Let the agent read the web", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Off: the agent asks before its first web.fetch. Pages it reads are untrusted.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Writes immediately and separately from Save agent paths, through AgentWeb rather
            // than a full agent.toml rewrite here.
            Switch(
                checked = config.agent.webRead,
                onCheckedChange = {
                    runWrite {
                        saveAgentWebRead(store, config, it)
                    }
                }
            )
        }
        // saveAgent copies web_read from the config snapshot, so saving the paths keeps the
        // current switch position.
        Button(onClick = {
            runWrite {
                saveAgent(store, config, apiBase, model, maxTokens, contextWindow)
            }
        }) { Text("Save agent paths") }

        Text("API key", style = MaterialTheme.typography.titleMedium)
        Text(
            if (hasKey) {
                "A key is stored on this device."
            } else {
                "No key stored."
            },
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            value = apiKey,
            onValueChange = { apiKey = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("new key") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Runs on the main thread without runWrite. A key that is empty after trimming does
            // nothing. Only a Stored outcome clears the field and sets hasKey; on either failure
            // the typed key stays so it can be retried, and the message replaces any earlier
            // error.
            Button(
                onClick = {
                    val trimmed = apiKey.trim()
                    if (trimmed.isEmpty()) return@Button
                    val outcome = AgentKeyStore.set(context, trimmed)
                    error = when (outcome) {
                        is AgentKeyStore.SetOutcome.Stored -> {
                            apiKey = ""
                            hasKey = true
                            null
                        }
                        AgentKeyStore.SetOutcome.FailedToPersist ->
                            "The key was not saved to this device's secure store."
                        AgentKeyStore.SetOutcome.InvalidKey ->
                            "That does not look like an API key."
                    }
                }
            ) { Text("Store key") }
            // Clears the stored key and the typed field at once, with no confirmation, and leaves
            // the error line as it is.
            TextButton(
                onClick = {
                    AgentKeyStore.clear(context)
                    apiKey = ""
                    hasKey = false
                }
            ) { Text("Clear key") }
        }

        Text("Reset", style = MaterialTheme.typography.titleLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These five names are the same files the save helpers and saveAgentWebRead write;
            // each button resets one file.
            TextButton(onClick = {
                runWrite { store.reset("theme.toml") }
            }) { Text("theme") }
            TextButton(onClick = {
                runWrite { store.reset("shell.toml") }
            }) { Text("shell") }
            TextButton(onClick = {
                runWrite { store.reset("home.toml") }
            }) { Text("home") }
            TextButton(onClick = {
                runWrite { store.reset("agent.toml") }
            }) { Text("agent") }
            TextButton(onClick = {
                runWrite { store.reset("limits.toml") }
            }) { Text("limits") }
        }
        // A null path is the store's whole-tree case, matching the All defaults label.
        TextButton(onClick = {
            runWrite { store.reset(null) }
        }) { Text("All defaults") }
        // Clears the stored tier and then reloads at once, so the config reflects the cleared tier
        // before the probe finishes. The callback reloads again once the probe's scheduled work
        // calls back.
        TextButton(onClick = {
            DeviceTierStore.reset(context)
            DeviceTierProbe.schedule(context) {
                runWrite { store.reload() }
            }
            runWrite { store.reload() }
        }) { Text("Re-detect device tier") }
        Text(
            "Reset copies the current tree to a backup under the app files directory first.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Loading happens only when the panel opens; a read failure leaves the editor empty rather
        // than showing an error.
        TextButton(onClick = {
            rawOpen = !rawOpen
            if (rawOpen) rawBody = runCatching { store.read(rawPath) }.getOrDefault("")
        }) {
            Text(if (rawOpen) "Hide TOML" else "Edit TOML")
        }
        if (rawOpen) {
            Text("Files", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching files replaces rawBody with the new file's contents, dropping unsaved
                // edits to the previous one.
                files.forEach { name ->
                    FilterChip(
                        selected = rawPath == name,
                        onClick = {
                            rawPath = name
                            rawBody = runCatching { store.read(name) }.getOrDefault("")
                        },
                        label = { Text(name) }
                    )
                }
            }
            OutlinedTextField(
                value = rawBody,
                onValueChange = { rawBody = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                label = { Text(rawPath) }
            )
            // Writes whatever is in the editor verbatim to the selected path; no TOML parsing
            // happens in this file.
            Button(onClick = {
                runWrite {
                    saveRaw(store, rawPath, rawBody)
                }
            }) { Text("Save file") }
        }
    }
}

/**
 * A single-line field with a plain text keyboard, so numeric settings accept any characters;
 * invalid numbers fall back to defaults only when saved.
 */
@Composable
internal fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        singleLine = true,
    )
}

/**
 * Each string is parsed, and anything unparsable falls back to a fixed default; for example
 * dockAlpha "0,5" gives null from toFloatOrNull and saves 0.35. searchCenter accepts only exactly
 * "true" or "false", so "True" saves true. The encoded six keys become the whole content of
 * shell.toml.
 */
internal fun saveShell(
    store: ConfigStore,
    dockRadius: String,
    dockAlpha: String,
    searchCenter: String,
    wallpaper: String,
    typeScale: String,
    recentsCount: String,
) {
    store.write(
        "shell.toml",
        Toml.encode(
            listOf(
                "dock_radius" to (dockRadius.toFloatOrNull() ?: 28f),
                "dock_alpha" to (dockAlpha.toFloatOrNull() ?: 0.35f),
                "search_center" to (searchCenter.toBooleanStrictOrNull() ?: true),
                "wallpaper" to wallpaper.trim(),
                "type_scale" to (typeScale.toFloatOrNull() ?: 1f),
                "recents_count" to (recentsCount.toIntOrNull() ?: 4),
            )
        )
    )
}

/**
 * Same parse-or-default scheme as saveShell; for example "240dp" fails toFloatOrNull and saves
 * 240, and an empty snap field saves 0.42.
 */
internal fun saveHome(store: ConfigStore, searchOpenDp: String, searchSnap: String, agentOpenDp: String, agentSnap: String) {
    store.write(
        "home.toml",
        Toml.encode(
            listOf(
                "search_open_dp" to (searchOpenDp.toFloatOrNull() ?: 240f),
                "search_snap" to (searchSnap.toFloatOrNull() ?: 0.42f),
                "agent_open_dp" to (agentOpenDp.toFloatOrNull() ?: 240f),
                "agent_snap" to (agentSnap.toFloatOrNull() ?: 0.42f),
            )
        )
    )
}

/**
 * Integer parsing with defaults of 512 KiB (524288), 2 MiB (2097152), 256 files and 25 MiB
 * (26214400). toIntOrNull also returns null past Int range, so "3000000000" for max_text_bytes
 * saves 524288. Nothing here clamps the values.
 */
internal fun saveLimits(store: ConfigStore, maxText: String, maxBinary: String, maxFiles: String, maxPackage: String) {
    store.write(
        "limits.toml",
        Toml.encode(
            listOf(
                "max_text_bytes" to (maxText.toIntOrNull() ?: 524288),
                "max_binary_bytes" to (maxBinary.toIntOrNull() ?: 2097152),
                "max_files" to (maxFiles.toIntOrNull() ?: 256),
                "max_package_bytes" to (maxPackage.toIntOrNull() ?: 26214400),
            )
        )
    )
}

/**
 * Rewrites the whole agent.toml from the edited strings. web_read is taken from config, so this
 * save never changes the web switch; unparsable numbers become 16384 tokens and a 128000 window.
 */
internal fun saveAgent(
    store: ConfigStore,
    config: DeftConfig,
    apiBase: String,
    model: String,
    maxTokens: String,
    contextWindow: String,
) {
    store.write(
        "agent.toml",
        Toml.encode(
            listOf(
                "api_base" to apiBase.trim(),
                "model" to model.trim(),
                "max_tokens" to (maxTokens.toIntOrNull() ?: 16384),
                "context_window" to (contextWindow.toIntOrNull() ?: 128000),
                "web_read" to config.agent.webRead,
            )
        )
    )
}

/**
 * Passes the current agent section along with the new flag, leaving the file format to
 * AgentWeb.writeSetting.
 */
internal fun saveAgentWebRead(store: ConfigStore, config: DeftConfig, on: Boolean) =
    AgentWeb.writeSetting(store, config.agent, on)

/**
 * A direct write of the editor text, used by the raw TOML panel.
 */
internal fun saveRaw(store: ConfigStore, rawPath: String, rawBody: String) = store.write(rawPath, rawBody)
