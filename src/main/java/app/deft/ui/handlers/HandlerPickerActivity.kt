package app.deft.ui.handlers

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.deft.DeftApp
import app.deft.catalog.Capability
import app.deft.data.InstalledWebApp
import app.deft.registry.DeftHandles
import app.deft.roles.RoleSpec
import app.deft.share.InboxDelivery
import app.deft.ui.OverlayGuard
import app.deft.ui.host.WebViewHostActivity
import app.deft.ui.theme.AppDeftTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Target of the handler activity-aliases ([HandlerAlias]): a file or link another app hands to
 * Deft goes to the installed web app that handles it, as `intents.viewReceived`. The alias's
 * remembered default is used at once; otherwise the user picks among the candidates.
 */
class HandlerPickerActivity : ComponentActivity() {

    /** What was handed over: file copies for a MIME alias, a link for a scheme alias. */
    sealed class Request {
        data class Files(val uris: List<Uri>, val mime: String) : Request()
        data class Link(val url: String) : Request()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayGuard.protect(this)
        val alias = HandlerAlias.forClassName(intent.component?.className.orEmpty())
        val request = alias?.let { requestFor(it) }
        if (alias == null || request == null) {
            finish()
            return
        }
        val repo = DeftApp.instance.repository
        val defaults = HandlerDefaults(this)
        lifecycleScope.launch {
            val apps = withContext(Dispatchers.IO) {
                repo.allApps().filter { app ->
                    HandlerAliases.effectiveHandles(repo, app)?.let { handles(it, request, alias) } == true
                }
            }
            if (apps.isEmpty()) {
                Toast.makeText(this@HandlerPickerActivity, "No app here opens ${alias.label}.", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            val remembered = HandlerMatch.rememberedChoice(defaults.get(alias), apps.map { it.id })
            val chosen = apps.firstOrNull { it.id == remembered }
            if (chosen != null) {
                pick(request, chosen, alias, true)
                return@launch
            }
            setContent {
                AppDeftTheme {
                    Surface {
                        HandlerPickerContent(request, apps, defaults, alias, this@HandlerPickerActivity, remember { mutableStateOf(false) })
                    }
                }
            }
        }
    }

    private fun requestFor(alias: HandlerAlias): Request? {
        alias.scheme?.let { scheme ->
            val url = intent.dataString
            return if (HandlerMatch.validLinkUrl(url, scheme)) Request.Link(url!!) else null
        }
        val uris = buildList {
            intent.data?.let(::add)
            intent.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let(::add) }
        }.distinct()
        if (uris.isEmpty()) return null
        return Request.Files(uris, intent.type ?: alias.mime ?: "application/octet-stream")
    }

    private fun handles(handles: DeftHandles, request: Request, alias: HandlerAlias): Boolean = when (request) {
        is Request.Files -> HandlerMatch.handlesMime(handles, request.mime)
        is Request.Link -> alias.scheme?.let { HandlerMatch.handlesScheme(handles, it) } == true
    }

    /**
     * Hands [request] to [app] and opens it; with [always] the app becomes the alias's default.
     */
    internal fun pick(request: Request, app: InstalledWebApp, alias: HandlerAlias, always: Boolean) {
        if (always) HandlerDefaults(this).set(alias, app.id)
        lifecycleScope.launch {
            val payload = when (request) {
                is Request.Link -> RoleSpec.browserPayload(request.url)
                is Request.Files -> {
                    InboxDelivery.fullMessage(this@HandlerPickerActivity, app.id, app.name)?.let {
                        Toast.makeText(this@HandlerPickerActivity, it, Toast.LENGTH_LONG).show()
                        finish()
                        return@launch
                    }
                    val items = InboxDelivery.copy(this@HandlerPickerActivity, app.id, request.uris, request.mime)
                    if (items.isEmpty()) {
                        Toast.makeText(this@HandlerPickerActivity, "The file could not be read.", Toast.LENGTH_SHORT).show()
                        finish()
                        return@launch
                    }
                    buildJsonObject {
                        put("type", JsonPrimitive("files"))
                        put("items", InboxDelivery.itemsJson(items))
                    }.toString()
                }
            }
            withContext(Dispatchers.IO) {
                DeftApp.instance.repository.log(app.id, "inbound", Capability.SHARE_RECEIVE.id, EVENT, "ok")
            }
            InboxDelivery.emit(app.id, EVENT, payload)
            startActivity(WebViewHostActivity.intent(this@HandlerPickerActivity, app.id))
            finish()
        }
    }

    private companion object {
        const val EVENT = "intents.viewReceived"
    }
}

/** One installed app in a list: its name and origin, with [trailing] at the end. */
@Composable
internal fun WebAppListRow(app: InstalledWebApp, onClick: () -> Unit, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(app.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                app.origin,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        trailing()
    }
}
