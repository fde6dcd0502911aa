/*
 * Draws a scrolling consent screen for one app and hands the user's choices to the owning
 * ConsentActivity. Fixed inputs come in through the constructor, while the MutableState and
 * SnapshotStateMap fields are shared with the caller and re-read on every recomposition.
 * Checkboxes write into enabled and embedTicked. The main button reads those maps, freezes the
 * lists on screen and launches activity.approveFlow on scope, passing along the live deps,
 * downloading and error states. All buttons except Cancel wait on depsChecked, and the main button
 * also waits on downloading.
 */
package app.deft.ui.consent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.deft.agent.ToolRunner
import app.deft.catalog.Capability
import app.deft.catalog.CapabilityKind
import app.deft.registry.ConsentPayload
import app.deft.registry.DeftDependency
import app.deft.registry.DeftTool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type taking PaddingValues, so an instance can be passed
 * wherever such a content lambda is expected. The plain constructor values stay fixed for the life
 * of the instance, and only the state holders change what is drawn.
 */
internal class ConsentScreenContent(
    private val onlyDeps: Boolean,
    private val name: String,
    private val onlyTools: Boolean,
    private val onlyNetwork: Boolean,
    private val newCapsOnly: Boolean,
    private val origin: String,
    private val http: Boolean,
    private val normalCaps: List<Capability>,
    private val specialCaps: List<Capability>,
    private val scope: CoroutineScope,
    private val depsAppId: String?,
    private val activity: ConsentActivity,
    private val slug: String?,
    private val skipLaunch: Boolean,
    private val startUrl: String,
    private val manifestUrl: String,
    private val allCaps: List<Capability>,
    private val caps: List<Capability>,
    private val bundledId: String?,
    private val payload: ConsentPayload,
    private val enabled: SnapshotStateMap<String, Boolean>,
    private val passkeySites: MutableState<List<String>>,
    private val replaces: MutableState<Map<String, String>>,
    private val reasons: MutableState<Map<String, String>>,
    private val deps: MutableState<List<DeftDependency>>,
    private val origins: MutableState<List<String>>,
    private val embeds: MutableState<List<String>>,
    private val embedTicked: SnapshotStateMap<String, Boolean>,
    private val tools: MutableState<List<DeftTool>>,
    private val error: MutableState<String?>,
    private val downloading: MutableState<Boolean>,
    private val depsChecked: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
            // The caller's insets are applied first and the 16dp margin inside them.
            // verticalScroll keeps long capability, library or tool lists reachable.
            Column(
                modifier =
                    Modifier
                        .padding(pad)
                        .padding(16.dp)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The heading comes from the first true flag in this order. For example, with both
                // onlyDeps and onlyTools true, it reads "Download libraries for" the name.
                Text(
                    when {
                        onlyDeps -> "Download libraries for $name"
                        onlyTools -> "Allow agent tools for $name"
                        onlyNetwork -> "Allow network access for $name"
                        newCapsOnly -> "Allow new access for $name"
                        else -> "Install $name"
                    },
                    style = MaterialTheme.typography.headlineSmall,
                )
                // The origin is shown as given, under the heading.
                Text(origin, style = MaterialTheme.typography.bodySmall)
                // The http flag only adds these two red warnings. It does not disable any control
                // or change what approveFlow receives.
                if (http) {
                    Text(
                        "This origin is HTTP. On a local network someone else could impersonate " +
                            "this address and use any capabilities you grant.",
                        color = MaterialTheme.colorScheme.error,
                    )
                    Text(
                        "Location, camera, and microphone will not work on HTTP. Chromium blocks " +
                            "those APIs on insecure origins. Use HTTPS or a *.localhost URL to " +
                            "test them.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // This general warning appears once, above the list, when there is at least one
                // normal capability.
                if (normalCaps.isNotEmpty()) {
                    Text(
                        "This is not a normal browser install. Bridge capabilities can read " +
                            "SMS, contacts, or files.",
                    )
                }
                // Each normal capability gets a checkbox keyed by cap.id in enabled. A missing key
                // draws as unticked, because null == true is false.
                normalCaps.forEach { cap ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = enabled[cap.id] == true,
                            onCheckedChange = { enabled[cap.id] = it },
                        )
                        Column {
                            // Only BRIDGE gets the bridge label. Every other kind is shown as a
                            // standard web API.
                            val tag =
                                if (cap.kind == CapabilityKind.BRIDGE) {
                                    "Launcher bridge"
                                } else {
                                    "Standard web API"
                                }
                            Text("${cap.title} ($tag)", style = MaterialTheme.typography.titleSmall)
                            Text(cap.description, style = MaterialTheme.typography.bodySmall)
                            // The passkey site list appears only under the WEBAUTHN row, and only
                            // when passkeySites has entries.
                            if (cap == Capability.WEBAUTHN && passkeySites.value.isNotEmpty()) {
                                Text(
                                    "Websites: ${passkeySites.value.joinToString()}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // A replace warning appears only when replaces holds an entry for this
                            // capability's id.
                            replaces.value[cap.id]?.let { warning ->
                                Text(
                                    warning,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // Special capabilities get no checkbox. They never enter the chosen list sent by
                // the main button, and approveFlow only sees them through allCaps or caps if they
                // are included there.
                if (specialCaps.isNotEmpty()) {
                    Text("Asks later", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Special permissions are not given now. If you want the app to have one, " +
                            "allow it later from the app's card in Settings.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    specialCaps.forEach { cap ->
                        Column {
                            Text(cap.title, style = MaterialTheme.typography.titleSmall)
                            // The app's own reason, falling back to the capability description.
                            Text(
                                reasons.value[cap.id] ?: cap.description,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Capabilities whose available flag is false still appear, with an
                            // extra muted note.
                            if (!cap.available) {
                                Text(
                                    "Not available yet.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // Libraries are listed by host and path only, with no checkbox. The whole deps
                // state is passed to approveFlow.
                if (deps.value.isNotEmpty()) {
                    Text("Libraries", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Downloaded once, checked against their hash, then served from this " +
                            "phone. The app never contacts these sites itself, and library " +
                            "code runs with this app's permissions.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    deps.value.forEach { dep ->
                        Column {
                            Text(dep.host, style = MaterialTheme.typography.titleSmall)
                            Text(dep.path, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Network origins cannot be unticked here. The full list goes to approveFlow as
                // shownOrigins.
                if (origins.value.isNotEmpty()) {
                    Text("Network", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "This app wants to connect to these sites. It can send them " +
                            "anything it can read, including data from the capabilities above.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    origins.value.forEach { o ->
                        Text(o, style = MaterialTheme.typography.titleSmall)
                    }
                }
                if (embeds.value.isNotEmpty()) {
                    Text("Code from other sites", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "This app wants to run code from these sites, for example a payment " +
                            "form. That code runs inside the app with every permission you give " +
                            "it, and can see and send anything the app can. Untick any site you " +
                            "do not trust.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each embedded host gets a checkbox keyed by the host string in embedTicked.
                    // A host with no entry counts as unticked, both when drawn and when filtered
                    // on click.
                    embeds.value.forEach { host ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = embedTicked[host] == true,
                                onCheckedChange = { embedTicked[host] = it },
                            )
                            Text(host, style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
                // The heading joins tool names with the default ", " separator, so two tools named
                // a and b read "a, b".
                if (tools.value.isNotEmpty()) {
                    Text(
                        "Tools the agent can call: ${tools.value.joinToString { it.name }}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "The agent in the launcher can run these without asking each time. They " +
                            "run with this app's permissions, and what they return goes to the " +
                            "agent as untrusted data. You can switch them off from the app's card " +
                            "in Settings.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    tools.value.forEach { t ->
                        Column {
                            Text(t.name, style = MaterialTheme.typography.titleSmall)
                            Text(t.description, style = MaterialTheme.typography.bodySmall)
                            // Only isolate tools get a note. The text depends on
                            // ToolRunner.isolateSupported() at composition time, the same check
                            // the click handler uses to filter tools.
                            if (t.isolate) {
                                val note =
                                    if (ToolRunner.isolateSupported()) {
                                        "Pure computation: no permissions, no network."
                                    } else {
                                        "Not available: this device has no isolated JavaScript " +
                                            "engine."
                                    }
                                Text(
                                    note,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // Shows the current error, whether it was set by the selection check below or
                // through the error state passed to approveFlow.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (downloading.value) {
                    Text("Downloading libraries…", style = MaterialTheme.typography.bodySmall)
                }
                // The main button stays disabled until depsChecked is true and no download is
                // running. With depsChecked false it is disabled whatever downloading holds.
                val blocked = !depsChecked.value || downloading.value
                Button(
                    enabled = !blocked,
                    onClick = {
                        val chosen = normalCaps.filter { enabled[it.id] == true }
                        // Freeze what was shown, and which embedded sites stay ticked.
                        val netOrigins = origins.value
                        val embedOrigins = embeds.value
                        val embedChecked = embeds.value.filter { embedTicked[it] == true }
                        // Isolated tools only count where the device can run them.
                        val agentTools = tools.value.filter {
                            // Non-isolate tools are always kept, and isolate tools only where
                            // supported. For example, tools [a (isolate), b] on a device without
                            // support give [b], so a is never sent as shown.
                            !it.isolate || ToolRunner.isolateSupported()
                        }
                        // An empty selection is only accepted when there is nothing to tick
                        // or only new access is being asked for.
                        if (chosen.isEmpty() && normalCaps.isNotEmpty() && !newCapsOnly) {
                            // Returns before anything is launched, so approveFlow is not called.
                            // For example, two normal capabilities with none ticked and
                            // newCapsOnly false stop here, while the same case with newCapsOnly
                            // true goes on with an empty selected list.
                            error.value = "Select at least one capability, or cancel."
                            return@Button
                        }
                        scope.launch {
                            // Receives the frozen lists taken at click time together with the live
                            // deps, downloading and error state holders. Any changes that
                            // approveFlow makes to those holders show up on this screen.
                            activity.approveFlow(
                                depsAppId = depsAppId,
                                skipLaunch = skipLaunch,
                                name = name,
                                startUrl = startUrl,
                                origin = origin,
                                manifestUrl = manifestUrl,
                                allCaps = allCaps,
                                caps = caps,
                                selected = chosen,
                                slug = slug,
                                bundledId = bundledId,
                                payload = payload,
                                shownOrigins = netOrigins,
                                shownEmbeds = embedOrigins,
                                tickedEmbeds = embedChecked,
                                shownTools = agentTools,
                                depsState = deps,
                                downloading = downloading,
                                error = error,
                            )
                        }
                    },
                ) {
                    // The label uses the same flag order as the heading, then adds "Download and
                    // install" when libraries are listed and no flag applies.
                    Text(
                        when {
                            onlyDeps -> "Download"
                            onlyTools -> "Allow tools"
                            onlyNetwork -> "Allow network"
                            newCapsOnly -> "Update locks"
                            deps.value.isNotEmpty() -> "Download and install"
                            else -> "Install"
                        },
                    )
                }

                // Opened from a point-of-use request: two alternative actions; otherwise a
                // plain cancel.
                if (activity.pointOfUseToken != null) {
                    // The point-of-use buttons wait only on depsChecked. Unlike the main button,
                    // they stay enabled while a download runs.
                    val held = !depsChecked.value
                    // Continue calls the flagged refusal and Not now calls the plain one. Both run
                    // on scope and pass the same slug, bundledId and caps.
                    TextButton(
                        enabled = !held,
                        onClick = { scope.launch { activity.refuseConsentFlaggedAndFinish(slug, bundledId, caps) } },
                    ) {
                        Text("Continue")
                    }
                    TextButton(
                        enabled = !held,
                        onClick = { scope.launch { activity.refuseConsentAndFinish(slug, bundledId, caps) } },
                    ) {
                        Text("Not now")
                    }
                } else {
                    // Cancel is always enabled and calls finish directly, without launching on
                    // scope or passing any choices.
                    TextButton(onClick = { activity.finish() }) {
                        Text("Cancel")
                    }
                }
            }
    }
}
