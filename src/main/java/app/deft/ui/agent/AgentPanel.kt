package app.deft.ui.agent

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.deft.DeftApp
import app.deft.agent.AgentAttachment
import app.deft.agent.AgentAttachments
import app.deft.agent.AgentLine
import app.deft.agent.AgentSession
import app.deft.agent.AgentTabView
import app.deft.agent.AgentTools
import app.deft.agent.PendingTool
import app.deft.agent.ToolKind
import app.deft.bridge.modules.SpeechModule
import app.deft.workspace.AgentWorkspace
import kotlinx.coroutines.launch

/**
 * The agent panel the home screen shows: the open tabs, the selected tab's transcript, its
 * pending Apply/Reject or question, a suggested prompt, the my-app Preview and the input.
 *
 * [open] says the panel is on screen (its tab stops posting "done" notifications, Preview may
 * open); [focusInput] asks once for the input's focus, and [onFocusHandled] reports it taken;
 * [startListen] asks once for dictation into the draft, and [onListenHandled] reports it taken.
 * Without [hasApiKey] the panel points at [onOpenSettings]. [reveal] (0..1) fades the panel in with
 * the home's reveal; [previewHeightDp] is the Preview pane's height.
 */
@Composable
fun AgentPanel(
    open: Boolean,
    focusInput: Boolean,
    hasApiKey: Boolean,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
    onFocusHandled: (Boolean) -> Unit,
    onPreviewShown: (Boolean) -> Unit = {},
    reveal: Float = 1f,
    previewHeightDp: Float = 320f,
    onNewTab: () -> Unit = AgentSession::openEmpty,
    onSelectTab: (String) -> Unit = AgentSession::select,
    onCloseTab: (String) -> Unit = AgentSession::close,
    onBindProject: (String) -> Unit = { AgentSession.bind(AgentSession.selectedId.value, it) },
    modifier: Modifier = Modifier,
    startListen: Boolean = false,
    onListenHandled: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabs by AgentSession.tabs.collectAsState()
    val selectedId by AgentSession.selectedId.collectAsState()
    val tab = tabs.firstOrNull { it.id == selectedId } ?: tabs.first()
    val slug = tab.workspaceId?.takeUnless { AgentWorkspace.isHomeSlug(it) }
    var draft by remember { mutableStateOf("") }
    val attachments = remember { mutableStateListOf<AgentAttachment>() }
    var notice by remember { mutableStateOf("") }
    var previewShown by remember { mutableStateOf(false) }
    val answers = remember(tab.id, tab.pendingTools) { mutableStateListOf<String>() }
    val ask by PreviewLink.ask.collectAsState()
    var askInput by remember(ask) { mutableStateOf("") }
    val openRequest by PreviewLink.openRequest.collectAsState()

    // The session learns whether the user can see the panel, Preview which tab it shows.
    DisposableEffect(open, slug) {
        AgentSession.setPanelVisible(open)
        PreviewLink.panelShows(if (open) slug else null)
        PreviewEmptyDisposableA()
    }
    DisposableEffect(Unit) {
        onDispose {
            AgentSession.setPanelVisible(false)
            PreviewLink.panelShows(null)
        }
    }
    // Dictation: the words recognized land in the draft, for the user to edit and send.
    val recognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }
    val onWords: (String) -> Unit = { words -> draft = "$draft $words".trim() }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recognizer.value = dictate(context, recognizer.value, onWords)
    }
    LaunchedEffect(startListen) {
        if (!startListen) return@LaunchedEffect
        onListenHandled(false)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recognizer.value = dictate(context, recognizer.value, onWords)
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    DisposableEffect(Unit) { onDispose { recognizer.value?.destroy() } }
    // apps.preview asks for this tab's Preview.
    LaunchedEffect(openRequest, slug) { if (slug != null && openRequest == slug) previewShown = true }
    LaunchedEffect(previewShown && slug != null) { onPreviewShown(previewShown && slug != null) }

    val onSend = {
        AgentSession.send(context, draft.trim(), tab.id, attachments.toList())
        draft = ""
        attachments.clear()
    }
    val projects = remember(tab.id, tab.empty) {
        if (tab.empty) DeftApp.instance.myApps.listProjects().map { it.slug } else emptyList()
    }
    AgentPanelContent(
        busy = tab.busy,
        title = tab.title,
        onDraftChange = { draft = it },
        onSend = onSend,
        attachments = attachments,
        draft = draft,
        onRemoveAttachment = { id -> attachments.removeAll { it.id == id } },
        focusInput = focusInput,
        lines = tab.lines,
        error = tab.error?.display().orEmpty(),
        canPreview = slug != null,
        onApply = { AgentSession.apply(context) },
        onReject = { AgentSession.reject(context) },
        pending = tab.pendingTools,
        onChoose = { choice ->
            answers += choice
            if (answers.size >= tab.pendingTools.size) AgentSession.answer(context, answers.toList())
        },
        onFocusHandled = onFocusHandled,
        onStop = AgentSession::stop,
        onSendProposal = { AgentSession.sendProposal(context, tab.id) },
        onRemoveProposal = { AgentSession.dismissProposal(tab.id) },
        onTogglePreview = { previewShown = !previewShown },
        tabs = tabs,
        selectedId = tab.id,
        onPicked = { uris ->
            scope.launch {
                for (uri in uris.take(AgentAttachments.MAX_ATTACHMENTS - attachments.size)) {
                    when (val r = AgentAttachments.load(context, uri)) {
                        is AgentAttachments.Result.Ok -> attachments += r.attachment
                        is AgentAttachments.Result.Rejected -> notice = r.reason
                    }
                }
            }
        },
        onAskAnswer = { answer -> ask?.answer?.complete(answer) },
        onClose = onClose,
        previewShown = previewShown && slug != null,
        projects = projects,
        answers = answers,
        onInputKey = SendOnEnterKey(draft, attachments.toList(), tab.busy, onSend),
        proposal = tab.proposal.orEmpty(),
        onOpenSettings = onOpenSettings,
        onDismissNotice = { notice = "" },
        notice = notice,
        askInput = askInput,
        onAskInputChange = { askInput = it },
        onRetry = { text -> AgentSession.send(context, text, tab.id) },
        onCopy = { text ->
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("agent", text))
        },
        hasApiKey = hasApiKey,
        reveal = reveal,
        previewHeightDp = previewHeightDp,
        onNewTab = onNewTab,
        onSelectTab = onSelectTab,
        onCloseTab = onCloseTab,
        onBindProject = onBindProject,
        modifier = modifier,
    )
}

/**
 * Listens once, in place of [previous], and hands the best transcript to [onWords]. The recognizer
 * is returned so the panel can release it when it leaves.
 */
private fun dictate(context: Context, previous: SpeechRecognizer?, onWords: (String) -> Unit): SpeechRecognizer {
    previous?.destroy()
    val speech = SpeechModule(context)
    val recognizer = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer.setRecognitionListener(object : RecognitionListener {
        override fun onResults(results: Bundle?) { speech.firstResult(results)?.let(onWords) }
        override fun onError(error: Int) = Unit
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onPartialResults(partialResults: Bundle?) = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    })
    recognizer.startListening(speech.recognizerIntent(null, false))
    return recognizer
}

/** The panel's content for the selected tab; all state comes in through the parameters. */
@Composable
internal fun AgentPanelContent(
    busy: Boolean,
    title: String,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    attachments: List<AgentAttachment>,
    draft: String,
    onRemoveAttachment: (Long) -> Unit,
    focusInput: Boolean,
    lines: List<AgentLine>,
    error: String,
    canPreview: Boolean,
    onApply: () -> Unit,
    onReject: () -> Unit,
    pending: List<PendingTool>,
    onChoose: (String) -> Unit,
    onFocusHandled: (Boolean) -> Unit,
    onStop: () -> Unit,
    onSendProposal: () -> Unit,
    onRemoveProposal: () -> Unit,
    onTogglePreview: () -> Unit,
    tabs: List<AgentTabView>,
    selectedId: String,
    onPicked: (List<Uri>) -> Unit,
    onAskAnswer: (AskAnswer) -> Unit,
    onClose: () -> Unit,
    previewShown: Boolean,
    projects: List<String>,
    answers: List<String>,
    onInputKey: (KeyEvent) -> Boolean,
    proposal: String,
    onOpenSettings: () -> Unit,
    onDismissNotice: () -> Unit,
    notice: String,
    askInput: String,
    onAskInputChange: (String) -> Unit,
    onRetry: (String) -> Unit,
    onCopy: (String) -> Unit,
    hasApiKey: Boolean,
    reveal: Float,
    previewHeightDp: Float,
    onNewTab: () -> Unit,
    onSelectTab: (String) -> Unit,
    onCloseTab: (String) -> Unit,
    onBindProject: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tab = tabs.firstOrNull { it.id == selectedId }
    val listState = rememberLazyListState()
    LaunchedEffect(lines.size, lines.lastOrNull()?.text?.length) { scrollToLastLine(lines, listState) }
    Surface(modifier.fillMaxSize().alpha(reveal.coerceIn(0f, 1f)), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AgentTabStrip(tabs, tabs.none { it.empty }, onSelectTab, onNewTab)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (tab != null && !AgentWorkspace.isHomeSlug(tab.id)) {
                    TextButton(onClick = { onCloseTab(tab.id) }) { Text("Close tab") }
                }
                AgentPanelHeader(busy, canPreview, previewShown, onStop, onTogglePreview, onClose)
            }
            if (!hasApiKey) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("No model API key is stored.", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                }
            }
            if (previewShown && tab?.workspaceId != null) {
                PreviewAsk(askInput, onAskInputChange, onAskAnswer)
                AgentMyAppPreview(tab.workspaceId, Modifier.fillMaxWidth().height(previewHeightDp.dp))
            }
            if (projects.isNotEmpty() || tab?.empty == true) {
                Text("Pick a my-app for this tab", style = MaterialTheme.typography.labelMedium)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    projects.forEach { p -> AssistChip(onClick = { onBindProject(p) }, label = { Text(p) }) }
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(lines, key = { it.id }) { line -> LineRow(line, onCopy) }
            }
            if (error.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    val lastUser = lines.lastOrNull { it.role == "user" }?.text
                    if (lastUser != null && !busy) TextButton(onClick = { onRetry(lastUser) }) { Text("Retry") }
                }
            }
            PendingCard(pending, answers, busy, onApply, onReject, onChoose)
            if (proposal.isNotBlank()) ProposalContent(proposal, onSendProposal, busy, pending, onRemoveProposal)()
            if (notice.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(notice, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onDismissNotice) { Text("OK") }
                }
            }
            AgentInput(draft, onDraftChange, attachments, onRemoveAttachment, busy, pending.isEmpty(), onSend, onInputKey, onPicked, focusInput, onFocusHandled)
        }
    }
}

/** Stop (while busy), the Preview switch (on a my-app tab) and Close. */
@Composable
internal fun AgentPanelHeader(
    busy: Boolean,
    canPreview: Boolean,
    previewShown: Boolean,
    onStop: () -> Unit,
    onTogglePreview: () -> Unit,
    onClose: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (busy) OutlinedButton(onClick = onStop) { Text("Stop") }
        if (canPreview) FilterChip(selected = previewShown, onClick = onTogglePreview, label = { Text("Preview") })
        TextButton(onClick = onClose) { Text("Close") }
    }
}

/** One chip a tab, the selected one marked; [canAdd] offers a new empty tab. */
@Composable
internal fun AgentTabStrip(
    tabs: List<AgentTabView>,
    canAdd: Boolean,
    onSelect: (String) -> Unit,
    onNewTab: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected by AgentSession.selectedId.collectAsState()
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { t ->
            val mark = when (t.state) { "working" -> " …"; "needs_apply" -> " •"; else -> "" }
            FilterChip(selected = t.id == selected, onClick = { onSelect(t.id) }, label = { Text(t.title + mark) })
        }
        if (canAdd) AssistChip(onClick = onNewTab, label = { Text("+") })
    }
}

@Composable
private fun LineRow(line: AgentLine, onCopy: (String) -> Unit) {
    val style = MaterialTheme.typography
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val mod = Modifier.fillMaxWidth().clickable { onCopy(line.text) }
    when (line.role) {
        "user" -> Column(mod, horizontalAlignment = Alignment.End) {
            Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = MaterialTheme.shapes.medium) {
                Text(line.text, Modifier.padding(8.dp), style = style.bodyMedium)
            }
            line.attachments.forEach { Text(it.name, style = style.labelSmall, color = muted) }
        }
        "tool" -> Text(line.text, mod, style = style.labelSmall, fontFamily = FontFamily.Monospace, color = muted)
        "reasoning" -> Text(line.text, mod, style = style.bodySmall, fontStyle = FontStyle.Italic, color = muted)
        else -> Text(line.text, mod, style = style.bodyMedium)
    }
}

/** Apply/Reject for writes waiting for the user; the options of the next open question. */
@Composable
private fun PendingCard(
    pending: List<PendingTool>,
    answers: List<String>,
    busy: Boolean,
    onApply: () -> Unit,
    onReject: () -> Unit,
    onChoose: (String) -> Unit,
) {
    if (pending.isEmpty()) return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val question = pending.getOrNull(answers.size)?.takeIf { it.kind == ToolKind.QUESTION }
            if (question != null) {
                val q = AgentTools.parseQuestion(question.call.function.arguments)
                if (q.header.isNotBlank()) Text(q.header, style = MaterialTheme.typography.labelMedium)
                Text(q.prompt)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    q.options.forEach { o -> OutlinedButton(onClick = { onChoose(o) }, enabled = !busy) { Text(o) } }
                }
            } else if (pending.none { it.kind == ToolKind.QUESTION }) {
                pending.forEach { p ->
                    Text(p.call.function.name, style = MaterialTheme.typography.labelMedium)
                    Text(p.preview.take(600), style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onApply, enabled = !busy) { Text("Apply") }
                    TextButton(onClick = onReject, enabled = !busy) { Text("Reject") }
                }
            }
        }
    }
}

/** The guided ask of an apps.preview run: Done, one of its options, a typed answer, or Skip. */
@Composable
private fun PreviewAsk(input: String, onInputChange: (String) -> Unit, onAnswer: (AskAnswer) -> Unit) {
    val ask by PreviewLink.ask.collectAsState()
    val current = ask ?: return
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(current.text)
            val spec = current.spec
            if (spec.input != null) {
                OutlinedTextField(input, onInputChange, Modifier.fillMaxWidth(), singleLine = true)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                spec.options.forEach { o -> OutlinedButton(onClick = { onAnswer(AskAnswer.Answered(o)) }) { Text(o) } }
                when {
                    spec.input != null -> Button(onClick = { onAnswer(AskAnswer.Answered(input)) }, enabled = input.isNotBlank()) { Text("Send") }
                    spec.options.isEmpty() -> Button(onClick = { onAnswer(AskAnswer.Done) }) { Text("Done") }
                }
                TextButton(onClick = { onAnswer(AskAnswer.Skipped(input.ifBlank { null })) }) { Text("Skip") }
            }
        }
    }
}

/** The draft, its attachments, the attach menu and Send. */
@Composable
private fun AgentInput(
    draft: String,
    onDraftChange: (String) -> Unit,
    attachments: List<AgentAttachment>,
    onRemoveAttachment: (Long) -> Unit,
    busy: Boolean,
    idle: Boolean,
    onSend: () -> Unit,
    onInputKey: (KeyEvent) -> Boolean,
    onPicked: (List<Uri>) -> Unit,
    focusInput: Boolean,
    onFocusHandled: (Boolean) -> Unit,
) {
    val room = AgentAttachments.MAX_ATTACHMENTS - attachments.size
    val imagesOnly = remember { PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly) }
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { onPicked(listOf(it)) } }
    val pickMany = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(room.coerceAtLeast(2))) { onPicked(it) }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { onPicked(it) }
    val attachMenu = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(focusInput) {
        if (focusInput) {
            runCatching { focus.requestFocus() }
            onFocusHandled(false)
        }
    }
    if (attachments.isNotEmpty()) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            attachments.forEach { a -> AssistChip(onClick = RemoveAttachmentClick(onRemoveAttachment, a), label = { Text("${a.name} ✕") }) }
        }
    }
    val canSend = !busy && idle && (draft.isNotBlank() || attachments.isNotEmpty())
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box {
            TextButton(onClick = { attachMenu.value = true }, enabled = room > 0) { Text("+") }
            DropdownMenu(expanded = attachMenu.value, onDismissRequest = { attachMenu.value = false }) {
                @Suppress("UNCHECKED_CAST")
                val files = pickFiles as ManagedActivityResultLauncher<Array<out String>, List<Uri>>
                AttachMenuItems(room, pickOne, imagesOnly, pickMany, files, attachMenu)(this)
            }
        }
        OutlinedTextField(
            draft, onDraftChange,
            Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent(onInputKey),
            placeholder = { Text("Ask the agent") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
            maxLines = 5,
        )
        Button(onClick = onSend, enabled = canSend) { Text("Send") }
    }
}

// The restart entry points of the composables above, each called with its captured arguments
// (see AgentPanelLambda18/27/41/64), the composer, and the captured change flags.

@Suppress("UNCHECKED_CAST")
private fun restart(composer: Composer, content: @Composable () -> Unit): Any? {
    (content as (Composer, Int) -> Unit)(composer, 1)
    return Unit
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun agentPanelLambda18(
    open: Boolean, focusInput: Boolean, hasApiKey: Boolean, onClose: () -> Any?, onOpenSettings: () -> Any?,
    onFocusHandled: (Any?) -> Any?, onPreviewShown: (Any?) -> Any?, reveal: Float, previewHeightDp: Float,
    onNewTab: () -> Any?, onSelectTab: (Any?) -> Any?, onCloseTab: (Any?) -> Any?, onBindProject: (Any?) -> Any?,
    modifier: Modifier, changed: Int, changed1: Int, default: Int, composer: Composer, ignored: Int,
): Any? = restart(composer) {
    AgentPanel(
        open, focusInput, hasApiKey, { onClose() }, { onOpenSettings() }, onFocusHandled as (Boolean) -> Unit,
        onPreviewShown as (Boolean) -> Unit, reveal, previewHeightDp, { onNewTab() }, onSelectTab as (String) -> Unit,
        onCloseTab as (String) -> Unit, onBindProject as (String) -> Unit, modifier,
    )
}

@Suppress("UNUSED_PARAMETER")
internal fun agentPanelLambda27(
    busy: Boolean, canPreview: Boolean, previewShown: Boolean, onStop: () -> Any?, onTogglePreview: () -> Any?,
    onClose: () -> Any?, changed: Int, composer: Composer, ignored: Int,
): Any? = restart(composer) {
    AgentPanelHeader(busy, canPreview, previewShown, { onStop() }, { onTogglePreview() }, { onClose() })
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun agentPanelLambda41(
    tabs: List<*>, canAdd: Boolean, onSelect: (Any?) -> Any?, onNewTab: () -> Any?, modifier: Modifier,
    changed: Int, default: Int, composer: Composer, ignored: Int,
): Any? = restart(composer) {
    AgentTabStrip(tabs as List<AgentTabView>, canAdd, onSelect as (String) -> Unit, { onNewTab() }, modifier)
}

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun agentPanelLambda64(
    busy: Boolean, title: String, onDraftChange: (Any?) -> Any?, onSend: () -> Any?, attachments: List<*>, draft: String,
    onRemoveAttachment: (Any?) -> Any?, focusInput: Boolean, lines: List<*>, error: String, canPreview: Boolean,
    onApply: () -> Any?, onReject: () -> Any?, pending: List<*>, onChoose: (Any?) -> Any?, onFocusHandled: (Any?) -> Any?,
    onStop: () -> Any?, onSendProposal: () -> Any?, onRemoveProposal: () -> Any?, onTogglePreview: () -> Any?,
    tabs: List<*>, selectedId: String, onPicked: (Any?) -> Any?, onAskAnswer: (Any?) -> Any?, onClose: () -> Any?,
    previewShown: Boolean, projects: List<*>, answers: List<*>, onInputKey: (Any?) -> Any?, proposal: String,
    onOpenSettings: () -> Any?, onDismissNotice: () -> Any?, notice: String, askInput: String,
    onAskInputChange: (Any?) -> Any?, onRetry: (Any?) -> Any?, onCopy: (Any?) -> Any?, hasApiKey: Boolean,
    reveal: Float, previewHeightDp: Float, onNewTab: () -> Any?, onSelectTab: (Any?) -> Any?, onCloseTab: (Any?) -> Any?,
    onBindProject: (Any?) -> Any?, modifier: Modifier, changed: Int, changed1: Int, changed2: Int, changed3: Int,
    changed4: Int, default: Int, default1: Int, composer: Composer, ignored: Int,
): Any? = restart(composer) {
    AgentPanelContent(
        busy, title, onDraftChange as (String) -> Unit, { onSend() }, attachments as List<AgentAttachment>, draft,
        onRemoveAttachment as (Long) -> Unit, focusInput, lines as List<AgentLine>, error, canPreview, { onApply() },
        { onReject() }, pending as List<PendingTool>, onChoose as (String) -> Unit, onFocusHandled as (Boolean) -> Unit,
        { onStop() }, { onSendProposal() }, { onRemoveProposal() }, { onTogglePreview() }, tabs as List<AgentTabView>,
        selectedId, onPicked as (List<Uri>) -> Unit, onAskAnswer as (AskAnswer) -> Unit, { onClose() }, previewShown,
        projects as List<String>, answers as List<String>, onInputKey as (KeyEvent) -> Boolean, proposal,
        { onOpenSettings() }, { onDismissNotice() }, notice, askInput, onAskInputChange as (String) -> Unit,
        onRetry as (String) -> Unit, onCopy as (String) -> Unit, hasApiKey, reveal, previewHeightDp, { onNewTab() },
        onSelectTab as (String) -> Unit, onCloseTab as (String) -> Unit, onBindProject as (String) -> Unit, modifier,
    )
}
