package app.deft.bridge.modules

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.deft.DeftApp
import app.deft.background.AppForegroundService
import app.deft.bridge.BridgeModule
import app.deft.bridge.BridgeOutcome
import app.deft.bridge.BridgeRequest
import app.deft.bridge.MediaSessionSpec
import app.deft.bridge.jsonArg
import app.deft.webview.LocalOriginPathHandler
import app.deft.workspace.BundledApps
import app.deft.workspace.DepStore
import app.deft.workspace.OverlayStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * `media.*`: lets an app set the metadata, playback state and actions of
 * its media session. The session is hosted by
 * [app.deft.background.AppForegroundService]; these methods only mutate it,
 * and always resolve against the session of the calling app, keyed by the
 * webAppId the request carries.
 */
class MediaSessionModule(private val context: Context) : BridgeModule {

    override suspend fun invoke(request: BridgeRequest): BridgeOutcome =
        when (request.method) {
            "media.setMetadata" -> setMetadata(request)
            "media.setState" -> setState(request)
            "media.setActions" -> setActions(request)
            "media.release" -> withContext(Dispatchers.Main) {
                AppForegroundService.releaseMedia(request.webAppId)
                BridgeOutcome.Ok()
            }
            else -> BridgeOutcome.Err("unsupported", request.method)
        }

    /**
     * Title, artist, album, duration, and artwork. The artwork is loaded and
     * decoded off the main thread first, then committed together with the
     * other fields in one main-thread step. A failed load still commits the
     * other fields, just without art.
     */
    private suspend fun setMetadata(request: BridgeRequest): BridgeOutcome {
        // Title is the only required field; every other field is optional.
        val title = text(request, "title") ?: return BridgeOutcome.Err("invalid_args", "title required")
        val artist = text(request, "artist")
        val album = text(request, "album")
        // Omitted durationMs stays null; a present value that millis rejects fails the whole call.
        val durationMs: Long? = jsonArg(request.args, "durationMs")
            ?.let { json -> MediaSessionSpec.millis(json) ?: return BridgeOutcome.Err("invalid_args", "durationMs must be 0 or more") }
        // A blank artworkUrl is treated the same as an omitted one.
        val artworkUrl: String? = jsonArg(request.args, "artworkUrl")
            ?.trim()?.takeIf { it.isNotEmpty() }
        val artwork = artworkUrl?.let { MediaSessionSpec.artwork(it, request.origin) }
        // Bad artwork input is rejected before anything is fetched.
        if (artwork == MediaSessionSpec.Artwork.Rejected) {
            return BridgeOutcome.Err("invalid_args", "artworkUrl must be on the app's own origin or a data: image")
        }
        if (artwork == MediaSessionSpec.Artwork.TooLarge) {
            return BridgeOutcome.Err("invalid_args", "artwork is larger than 512 KiB")
        }
        // Re-setting the same URL reuses the art already on the session
        // instead of fetching it again. Null here means there is no session.
        val previousArtUrl = withContext(Dispatchers.Main) {
            // A missing artUrl becomes "" so the block is null only when there is no session.
            // artworkUrl is trimmed and non-empty, so it never matches "".
            AppForegroundService.media(context, request.webAppId)?.let { it.artUrl.orEmpty() }
        } ?: return noSession()
        // Reuse needs an exact match with the URL recorded on the session. A changed URL or no URL
        // at all does not reuse.
        val reuseArtwork = artworkUrl != null && artworkUrl == previousArtUrl
        val bitmap = when {
            // With no artworkUrl, nothing is loaded and the metadata is committed without art.
            reuseArtwork || artwork == null -> null
            else -> withContext(Dispatchers.IO) { load(request, artwork) }
        }
        return withContext(Dispatchers.Main) {
            // Looked up again because the session may have been released while the artwork loaded
            // off the main thread.
            val media = AppForegroundService.media(context, request.webAppId)
                ?: return@withContext noSession()
            val art = if (reuseArtwork) media.art else bitmap
            // artUrl is stored only when art is actually set. Otherwise a failed load would record
            // the URL, and a later call with the same URL would reuse art that was never loaded.
            media.setMetadata(
                title = title,
                artist = artist,
                album = album,
                durationMs = durationMs,
                artUrl = if (art != null) artworkUrl else null,
                art = art,
            )
            AppForegroundService.mediaChanged()
            BridgeOutcome.Ok(buildJsonObject { put("artwork", art != null) })
        }
    }

    /**
     * Playback state plus position/rate.
     */
    private suspend fun setState(request: BridgeRequest): BridgeOutcome {
        // A missing or unknown state id gives null and is rejected.
        val state = jsonArg(request.args, "state")?.let(MediaSessionSpec.State::fromId)
            ?: return BridgeOutcome.Err(
                "invalid_args",
                "state must be one of ${MediaSessionSpec.State.entries.joinToString { it.id }}",
            )
        // Omitted position or rate is passed on as null; only a present but out-of-range value is
        // an error.
        val position = jsonArg(request.args, "positionMs")
            ?.let { MediaSessionSpec.millis(it) ?: return BridgeOutcome.Err("invalid_args", "positionMs must be 0 or more") }
        val rate = jsonArg(request.args, "rate")
            ?.let { MediaSessionSpec.rate(it) ?: return BridgeOutcome.Err("invalid_args", "rate must be more than 0 and at most 16") }
        return withContext(Dispatchers.Main) {
            val media = AppForegroundService.media(context, request.webAppId)
                ?: return@withContext noSession()
            // Only a change of state refreshes the notification; position
            // and rate updates alone do not.
            val moved = media.state != state
            media.setState(state, positionMs = position, rate = rate)
            if (moved) AppForegroundService.mediaChanged()
            BridgeOutcome.Ok()
        }
    }

    /**
     * The media actions the app supports.
     */
    private suspend fun setActions(request: BridgeRequest): BridgeOutcome {
        val array = request.args["actions"] as? JsonArray
            ?: return BridgeOutcome.Err("invalid_args", "actions must be an array")
        // Non-string entries map to "", no known action, and a null from actionsFrom is reported
        // as an invalid action list.
        val actions = MediaSessionSpec.actionsFrom(array.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() })
            ?: return BridgeOutcome.Err(
                "invalid_args",
                "actions must be from ${MediaSessionSpec.Action.entries.joinToString { it.id }}",
            )
        return withContext(Dispatchers.Main) {
            val media = AppForegroundService.media(context, request.webAppId)
                ?: return@withContext noSession()
            // As with state, only an actual change in the action set refreshes the notification.
            val moved = media.actions != actions
            media.setActions(actions)
            if (moved) AppForegroundService.mediaChanged()
            BridgeOutcome.Ok()
        }
    }

    private fun noSession(): BridgeOutcome.Err =
        BridgeOutcome.Err("unsupported", "start fgs type mediaPlayback first")

    /**
     * Trims the value and keeps at most 256 characters. A blank result counts as missing.
     */
    private fun text(request: BridgeRequest, key: String): String? =
        jsonArg(request.args, key)?.trim()?.take(256)?.takeIf { it.isNotEmpty() }

    /**
     * Loads and decodes the artwork.
     *
     * * `data:` artwork carries its bytes already.
     * * Same-origin artwork is fetched, bounded by [FETCH_TIMEOUT_MS].
     *
     * Any failure (no app, missing file, timeout, undecodable image) yields
     * null.
     */
    internal suspend fun load(request: BridgeRequest, artwork: MediaSessionSpec.Artwork): Bitmap? {
        val bytes = when (artwork) {
            is MediaSessionSpec.Artwork.Data -> artwork.bytes
            is MediaSessionSpec.Artwork.SameOrigin ->
                withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                    // Any thrown failure becomes null. withTimeoutOrNull also yields null on
                    // timeout, and the elvis below turns both into "no artwork".
                    runCatching { fetchSameOrigin(request, artwork.url) }.getOrNull()
                }
            else -> null
        } ?: return null
        return runCatching { decode(bytes) }.getOrNull()
    }

    /**
     * Reads same-origin artwork through the app's local origin handler when
     * the app has a workspace or bundled directory, and over HTTP otherwise.
     */
    internal suspend fun fetchSameOrigin(request: BridgeRequest, url: String): ByteArray? {
        val repository = DeftApp.instance.repository
        val app = repository.getApp(request.webAppId) ?: return null
        // A workspace slug takes precedence over a bundled directory. With neither, the URL is
        // fetched over HTTP.
        val workspace = app.workspaceSlug?.let { DeftApp.instance.myApps.projectDir(it) }
            ?: BundledApps.idFromWebAppId(app.id)?.let { bundled -> BundledApps.dir(context, bundled) }
        if (workspace != null) {
            val loader = LocalOriginPathHandler.loader(
                dir = workspace,
                host = LocalOriginPathHandler.hostOfOrigin(app.origin),
                overlay = OverlayStore.dir(context, app.id),
                depStore = DepStore.root(context),
            )
            val response = loader.shouldInterceptRequest(Uri.parse(url)) ?: return null
            // Only a 200 response with an image/ MIME type is accepted; anything else counts as no
            // artwork.
            if (response.statusCode != 200 || response.mimeType?.startsWith("image/") != true) {
                response.data?.close()
                return null
            }
            return response.data?.use { readCapped(it) }
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false // stay on the vetted URL
            // Cancellation from withTimeoutOrNull does not interrupt a blocking socket read, so
            // the socket's own timeouts bound the fetch as well.
            connection.connectTimeout = FETCH_TIMEOUT_MS.toInt()
            connection.readTimeout = FETCH_TIMEOUT_MS.toInt()
            if (connection.responseCode != 200) return null
            val type = connection.contentType ?: return null
            if (!type.startsWith("image/")) return null
            return connection.inputStream.use(::readCapped)
        } finally {
            connection.disconnect()
        }
    }

    /** Reads a stream, giving up as soon as it is past the 512 KiB cap. */
    private fun readCapped(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return out.toByteArray()
            out.write(buffer, 0, n)
            // The size is checked after each 16 KiB write, so at most one buffer beyond the cap is
            // held. With 600 KiB the 33rd read brings it to 528 KiB and the read gives up. A
            // stream of exactly 512 KiB is accepted.
            if (out.size() > 512 * 1024) return null
        }
    }

    /**
     * Decodes at the sample size [MediaSessionSpec.sampleSize] picks for the
     * image's bounds, so a small file cannot expand into a huge bitmap.
     */
    private fun decode(bytes: ByteArray): Bitmap? {
        // The first pass only reads the dimensions, so no pixels are allocated before the sample
        // size is known.
        val bounds = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Non-positive bounds mean the bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().also {
                it.inSampleSize = MediaSessionSpec.sampleSize(bounds.outWidth, bounds.outHeight)
            },
        )
    }

    companion object {
        /**
         * Must list the same methods that invoke handles; any other method gets "unsupported".
         */
        val METHODS: Set<String> = setOf(
            "media.setMetadata",
            "media.setState",
            "media.setActions",
            "media.release",
        )

        /** Timeout for fetching the artwork an app named. */
        private const val FETCH_TIMEOUT_MS = 5_000L
    }
}
