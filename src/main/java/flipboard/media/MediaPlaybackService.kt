/*
 * Hosts one ExoPlayer behind one media session that clients reach through
 * MediaBrowserServiceCompat. onCreate builds the player and the session, publishes the session
 * token, and lets a MediaSessionConnector carry session commands to the player.
 * MediaSessionCallback prepares playback and supplies the metadata. onDestroy tears these down in
 * reverse order.
 */
package flipboard.media

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import audio.playback.MediaSessionCallback
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * The audio player that MediaPlaybackController connects to: one media session whose player
 * plays the URI of each play request ([MediaSessionCallback]) and publishes the metadata sent with it.
 */
class MediaPlaybackService : MediaBrowserServiceCompat() {
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var connector: MediaSessionConnector

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        // The session is activated at once so controllers can send commands as soon as they
        // connect.
        mediaSession = MediaSessionCompat(this, "MediaPlaybackService").apply { isActive = true }
        // MediaBrowserServiceCompat needs the token before clients connect, so it is assigned here
        // in onCreate.
        sessionToken = mediaSession.sessionToken
        val callback = MediaSessionCallback(this, player)
        connector = MediaSessionConnector(mediaSession).apply {
            setPlayer(player)
            setPlaybackPreparer(callback)
            setMediaMetadataProvider(callback)
        }
    }

    /**
     * Every client gets the same root, with no check on the caller's package or uid.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(ROOT_ID, null)

    /** Items are played by URI, not browsed: the root has no children. */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    override fun onDestroy() {
        // The player is detached from the connector before the session and the player are
        // released, so the connector no longer drives a released player.
        connector.setPlayer(null)
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    private companion object {
        const val ROOT_ID = "root"
    }
}
