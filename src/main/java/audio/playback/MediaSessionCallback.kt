package audio.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat

import f8.r2_2
import f8.t_2
import f8.x1_2

import ga.u_2

import ha.r0_2

import j9.q0_2

import l8.a_2

import resources.StringRes

/**
 * Loads a stream from a URI and publishes the metadata that came with the play request.
 */
class MediaSessionCallback(
    context: Context,
    private val player: t_2
) : a_2.i_2, a_2.h_2 {
    private val dataSourceFactory = u_2(
        context,
        r0_2.n0(
            context,
            context.getString(StringRes.app_name)
        )
    )
    private var currentMetadata: MediaMetadataCompat? = null

    /**
     * Advertises only URI-based prepare and play; the search and media-id actions are not offered.
     */
    override fun j(): Long {
        // ACTION_PREPARE_FROM_URI | ACTION_PLAY_FROM_URI
        return 139264L
    }

    override fun a(player: r2_2): MediaMetadataCompat {
        // An empty timeline or missing metadata yields an empty, non-null metadata object, since
        // this method must return one.
        return if (player.D().u() || currentMetadata == null) {
            EMPTY_METADATA
        } else {
            currentMetadata!!
        }
    }

    override fun l(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Replaced on every request; if the extras lack the key, the stored metadata becomes null
        // and the empty value is shown.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        val mediaItem = x1_2.c_2().i(uri).a()
        val mediaSource = q0_2.b_2(dataSourceFactory).c(mediaItem)
        // The source is set, then the two further player calls run in that order, after the source
        // is in place.
        player.T(mediaSource)
        player.f()
        player.g()
    }

    override fun u(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    override fun b(query: String, playWhenReady: Boolean, extras: Bundle?) {}

    /**
     * Returning false reports that no custom command was handled.
     */
    override fun m(player: r2_2, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        return false
    }

    override fun h(hasMedia: Boolean) {}

    override fun c(previousMetadata: MediaMetadataCompat?, currentMetadata: MediaMetadataCompat?) =
        super<a_2.h_2>.c(previousMetadata, currentMetadata)

    companion object {
        private val EMPTY_METADATA = MediaMetadataCompat.Builder().build()
    }
}
