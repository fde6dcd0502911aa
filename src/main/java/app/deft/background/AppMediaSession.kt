/*
 * Keeps one MediaSessionCompat per web app. setMetadata and setState store their values and
 * publish them, and applyState rebuilds the playback state from the stored state, position, rate
 * and allowed actions. Transport presses arrive on the main looper. They are filtered against the
 * allowed actions and handed to onAction as a JSON event. The session is active from construction
 * until release.
 */
package app.deft.background

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.deft.bridge.MediaSessionSpec
import app.deft.bridge.MediaSessionSpec.Action
import app.deft.bridge.MediaSessionSpec.State

/**
 * Media session for one web app: publishes its metadata and playback state through a
 * [MediaSessionCompat], and routes the user's transport presses back as [MediaSessionSpec] action events.
 */
class AppMediaSession(
    context: Context,
    val webAppId: String,
    sessionActivity: PendingIntent,
    private val onAction: (webAppId: String, eventJson: String) -> Unit,
) {
    /**
     * The tag comes from the id's hash, so it stays short for any id length, though distinct ids
     * can share a tag.
     */
    private val session = MediaSessionCompat(context.applicationContext, "deft-media-${webAppId.hashCode()}")

    var title: String? = null
        private set
    var artist: String? = null
        private set
    private var album: String? = null
    private var durationMs: Long? = null
    var artUrl: String? = null
        private set
    var art: Bitmap? = null
        private set
    var state: State = State.NONE
        private set
    private var positionMs: Long? = null
    /**
     * Reset to 1 whenever setState receives a null rate.
     */
    private var rate: Float = 1f
    var actions: Set<Action> = emptySet()
        private set

    /** Inbound transport presses → bridge event for the owning app. */
    private val callback = object : MediaSessionCompat.Callback() {
        // Every press goes through press, so a controller sending an action outside actions is
        // ignored.
        override fun onPlay() = press(Action.PLAY)
        override fun onPause() = press(Action.PAUSE)
        override fun onStop() = press(Action.STOP)
        override fun onSkipToNext() = press(Action.NEXT)
        override fun onSkipToPrevious() = press(Action.PREVIOUS)
        override fun onFastForward() = press(Action.SEEK_FORWARD)
        override fun onRewind() = press(Action.SEEK_BACKWARD)
        override fun onSeekTo(pos: Long) = press(Action.SEEK_TO, pos)
    }

    init {
        // Callbacks run on the main thread, so onAction is called there too.
        session.setCallback(callback, Handler(Looper.getMainLooper()))
        session.setSessionActivity(sessionActivity)
        // The first published state has State.NONE, an unknown position and an empty action set,
        // because nothing has been set yet.
        applyState()
        session.isActive = true
    }

    val token: MediaSessionCompat.Token get() = session.sessionToken

    fun getAlbum() = album
    fun getDurationMs() = durationMs

    fun press(action: Action, seekMs: Long? = null) {
        if (action !in actions) return
        onAction(webAppId, MediaSessionSpec.actionEvent(action, seekMs))
    }

    fun setActions(actions: Set<Action>) {
        this.actions = actions
        // Allowed actions live in the playback state, so changing them requires republishing it.
        applyState()
    }

    fun setMetadata(
        title: String,
        artist: String?,
        album: String?,
        durationMs: Long?,
        artUrl: String?,
        art: Bitmap?,
    ) {
        this.title = title
        this.artist = artist
        this.album = album
        this.durationMs = durationMs
        this.artUrl = artUrl
        this.art = art
        // A fresh builder is used on every call, so a null artist, album, duration or art leaves
        // that field absent rather than keeping an earlier value.
        val b = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
        artist?.let {
            b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, it)
            b.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
        }
        album?.let { b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, it) }
        durationMs?.let { b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it) }
        art?.let { b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) }
        session.setMetadata(b.build())
    }

    fun setState(state: State, positionMs: Long?, rate: Float?) {
        this.state = state
        this.positionMs = positionMs
        this.rate = rate ?: 1f
        applyState()
    }

    private fun applyState() {
        // A null position is reported as unknown.
        val pos = positionMs ?: PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(MediaSessionSpec.playbackActions(actions))
                .setState(
                    state.code,
                    pos,
                    if (state == State.PLAYING) rate else 0f,
                    SystemClock.elapsedRealtime(),
                )
                .build(),
        )
    }

    /**
     * Deactivates before releasing, so controllers drop the session.
     */
    fun release() {
        session.isActive = false
        session.release()
    }
}
