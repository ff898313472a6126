/*
 * Plays audio items through a media browser connection and reports to listeners which media id is
 * current and whether it is playing. playWithFilter logs a usage event for each newly played item.
 * If connected, it drives the transport controls at once; otherwise it stores the item and
 * connects, and ConnectionCallback.onConnected builds the controller and starts the stored item.
 * Each playback-state change runs updatePlaybackState, which refreshes currentMediaId, notifies
 * every listener and disconnects once metadata is cleared and the state is NONE. mediaController
 * exists only after onConnected, so public members check isConnected before touching it.
 */
package audio.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import app.util.StringFormatter

import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import tracking.UsageTracker

import app.feed.item.AudioItem
import app.feed.urlForSize

import app.R.string as StringRes

class MediaPlaybackController(private val context: Context) {

    /**
     * Created unconnected; playWithFilter connects it on demand and updatePlaybackState
     * disconnects it, after which the next play reconnects and onConnected builds a fresh
     * controller.
     */
    private val mediaBrowser = MediaBrowserCompat(
        context,
        ComponentName(context, MediaPlaybackService::class.java),
        ConnectionCallback(),
        null
    )

    private val playbackListeners = mutableListOf<(mediaId: String?, isPlaying: Boolean) -> Unit>()
    /**
     * Assigned only in onConnected; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat
    /**
     * Item requested while disconnected; a second request before the connection completes replaces
     * it, so only the latest one starts.
     */
    private var pendingItem: AudioItem<FeedItem>? = null

    // The last item we play.
    private var lastPlayedId: String? = null

    // The currently playing/paused/stopped item.
    private var currentMediaId: String? = null

    /**
     * Example: currentMediaId is "a", metadata now has no id and the state is NONE, so the browser
     * disconnects, currentMediaId becomes null and listeners receive (null, false).
     */
    private fun updatePlaybackState() {
        val metadataId = mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        if (currentMediaId != null && metadataId == null) {
            // The metadata is gone while an item was current; once playback has fully stopped,
            // disconnect from the service.
            val playbackState = mediaController.playbackState
            // A null playbackState compares as not true here, so it never triggers a disconnect.
            if (playbackState?.let { it.state == PlaybackStateCompat.STATE_NONE } == true) {
                mediaBrowser.disconnect()
            }
        }
        // Update current state.
        currentMediaId = metadataId
        val playbackState = mediaController.playbackState
        // Buffering counts as playing, so listeners see true while the stream loads.
        val isPlaying = playbackState?.let {
            it.state == PlaybackStateCompat.STATE_PLAYING ||
                    it.state == PlaybackStateCompat.STATE_BUFFERING
        } == true
        playbackListeners.forEach { it.invoke(currentMediaId, isPlaying) }
    }

    /**
     * Needs mediaController to exist; it is called only when connected or from onConnected.
     */
    private fun startOrTogglePlayback(audioItem: AudioItem<FeedItem>) {
        if (audioItem.id == currentMediaId) {
            // Resume playback of the current item.
            mediaController.transportControls.play()
        } else {
            // Play new item.
            val extras = Bundle().apply {
                // MediaSessionCallback.onPrepareFromUri reads this same key, so both strings must
                // match.
                putParcelable(
                    "flipboard.media.EXTRA_MEDIA_METADATA",
                    createMetadata(audioItem, context)
                )
            }
            mediaController.transportControls.playFromUri(
                Uri.parse(audioItem.mediaUrl),
                extras
            )
        }
    }

    /**
     * Returns false whenever disconnected or when another item is current, whatever the session is
     * doing.
     */
    fun isPlaying(audioItem: AudioItem<FeedItem>): Boolean {
        return if (mediaBrowser.isConnected && audioItem.id == currentMediaId) {
            mediaController.playbackState.let {
                it != null && (it.state == PlaybackStateCompat.STATE_PLAYING ||
                        it.state == PlaybackStateCompat.STATE_BUFFERING)
            }
        } else {
            false
        }
    }

    /**
     * Does nothing while disconnected and leaves pendingItem alone, so an item waiting for a
     * connection still starts.
     */
    fun pause() {
        if (mediaBrowser.isConnected) {
            mediaController.transportControls.pause()
        }
    }

    fun play(audioItem: AudioItem<FeedItem>, section: Section) = playWithFilter(audioItem, section)

    fun playWithFilter(audioItem: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter? = null) {
        // lastPlayedId is never reset, so playing A, A, B, A logs three events and resuming the
        // same item logs none.
        if (audioItem.id != lastPlayedId) {
            val usageEvent = UsageTracker.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.playback,
                section,
                audioItem.itemId,
                audioItem.itemType
            )
            if (filter != null) {
                usageEvent.set(UsageEvent.CommonEventData.filter, filter)
            }
            usageEvent.submit()
            lastPlayedId = audioItem.id
        }
        if (mediaBrowser.isConnected) {
            startOrTogglePlayback(audioItem)
        } else {
            pendingItem = audioItem
            // Connect, then auto play.
            mediaBrowser.connect()
        }
    }

    /**
     * Calls the new listener immediately with the current state, using the same playing rule as
     * isPlaying.
     */
    fun addPlaybackListener(onPlaybackStateChanged: (mediaId: String?, isPlaying: Boolean) -> Unit) {
        playbackListeners += onPlaybackStateChanged
        onPlaybackStateChanged(currentMediaId, if (mediaBrowser.isConnected) {
            mediaController.playbackState.let {
                it != null && (it.state == PlaybackStateCompat.STATE_PLAYING ||
                        it.state == PlaybackStateCompat.STATE_BUFFERING)
            }
        } else {
            false
        })
    }

    /**
     * Removes by equality, so the caller must pass the same lambda instance it added.
     */
    fun removePlaybackListener(onPlaybackStateChanged: (mediaId: String?, isPlaying: Boolean) -> Unit) {
        playbackListeners -= onPlaybackStateChanged
    }

    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(object : MediaControllerCompat.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                        updatePlaybackState()
                    }
                })
            }
            // The callback is registered before the pending item starts, so its first state
            // changes reach updatePlaybackState.
            pendingItem?.let { startOrTogglePlayback(it) }
            // Cleared so a later reconnect does not replay an old request.
            pendingItem = null
        }
    }

    companion object {
        /**
         * Each optional field is written only when non-null, so missing values leave their keys
         * absent.
         */
        private fun createMetadata(audioItem: AudioItem<FeedItem>, context: Context): MediaMetadataCompat {
            return MediaMetadataCompat.Builder().apply {
                // MEDIA_ID identifies the item.
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioItem.id)
                // MEDIA_URI is the URL of the item's media.
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioItem.mediaUrl)
                // DISPLAY_TITLE: the item's title.
                audioItem.title?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it)
                }
                // DISPLAY_SUBTITLE: the item's subtitle, else a formatted one built from the author.
                (audioItem.subtitle ?: audioItem.authorDisplayName?.let {
                    StringFormatter.format(
                        context.getString(StringRes.subtitle_format),
                        it
                    )
                })?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it) }
                // DISPLAY_DESCRIPTION: the item's description.
                audioItem.description?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it)
                }
                // ALBUM_ART_URI: the item's image, sized for the screen density.
                audioItem.image?.let {
                    val metrics = context.resources.displayMetrics
                    // Asks for a 500x500 image; if urlForSize returns null, no album art key is
                    // set.
                    it.urlForSize(500, 500, metrics.xdpi, metrics.ydpi)?.let { imageUrl ->
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                    }
                }
            }.build()
        }
    }
}
