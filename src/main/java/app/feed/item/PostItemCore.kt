/*
 * Carries post fields that PostItem exposes, except the videos, which stay private.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage

class PostItemCore<T>(
        val title: String,
        val excerpt: String?,
        val ampUrl: String?,
        val images: List<ValidImage>?,
        private val videos: List<VideoItem<T>>?)
