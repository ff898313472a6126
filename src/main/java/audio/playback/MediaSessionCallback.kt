/*
 * Serves a MediaSessionConnector by preparing the ExoPlayer for URI requests and supplying the
 * metadata shown for the session. onPrepareFromUri keeps the metadata passed in the extras, builds
 * a progressive source from the URI and starts the player. getMetadata then returns that metadata
 * while the timeline has content. Search, media-id and plain prepare requests do nothing, and
 * custom commands are reported as unhandled.
 */
package audio.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import com.google.android.exoplayer2.util.Util

import com.google.android.exoplayer2.source.ProgressiveMediaSource

import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import app.R.string as StringRes

class MediaSessionCallback(
    context: Context,
    private val player: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {
    /**
     * One factory, with a user agent built from the app name, is shared by every source this class
     * creates.
     */
    private val dataSourceFactory = DefaultDataSourceFactory(
        context,
        Util.getUserAgent(
            context,
            context.getString(StringRes.app_name)
        )
    )
    /**
     * Replaced on each URI request, and null when the extras carry no metadata.
     */
    private var currentMetadata: MediaMetadataCompat? = null

    override fun getSupportedPrepareActions(): Long {
        // ACTION_PREPARE_FROM_URI | ACTION_PLAY_FROM_URI
        return 139264L
    }

    override fun getMetadata(player: Player): MediaMetadataCompat {
        // An empty timeline or missing metadata yields a shared empty metadata object rather than
        // stale data.
        return if (player.currentTimeline.isEmpty || currentMetadata == null) {
            EMPTY_METADATA
        } else {
            currentMetadata!!
        }
    }

    /**
     * Calls play() whatever playWhenReady says.
     */
    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Stored before the new source is set, so getMetadata describes the item about to play.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        val mediaItem = MediaItem.Builder().setUri(uri).build()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        // Replaces any earlier source, so only one item is queued at a time.
        player.setMediaSource(mediaSource)
        player.prepare()
        player.play()
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    override fun onPrepareFromMediaId(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    /**
     * Returning false tells the connector the command was not handled here.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        return false
    }

    override fun onPrepare(hasMedia: Boolean) {}

    /**
     * Delegates to the interface's default comparison.
     */
    override fun sameAs(previousMetadata: MediaMetadataCompat, currentMetadata: MediaMetadataCompat) =
        super<MediaSessionConnector.MediaMetadataProvider>.sameAs(previousMetadata, currentMetadata)

    companion object {
        private val EMPTY_METADATA = MediaMetadataCompat.Builder().build()
    }
}
