/*
 * The composer's states form a closed set, so a when over UiState can cover every case without an
 * else. The plain states are singletons compared by identity; the others are data classes compared
 * field by field.
 */
package app.state

import android.graphics.drawable.Drawable

/** What the flip composer shows: idle, loading, an image upload, or a preview of what is flipped. */
sealed class UiState {
    object Idle : UiState()
    object Loading : UiState()
    object Error : UiState()
    object UploadingImage : UiState()
    object UploadFailed : UiState()

    /**
     * Equality compares the Drawable by reference, so the same url with a new drawable makes a
     * different state.
     */
    data class ImageUploaded(val imageUrl: String, val drawable: Drawable) : UiState()

    /**
     * timestamp is part of equality, so otherwise equal previews made at different times differ.
     */
    data class FlipArticle(
        val link: String?,
        val name: String?,
        val category: String?,
        val publication: String?,
        val imageUrl: String?,
        val excerpt: String?,
        val realUrl: String?,
        val timestamp: Long,
    ) : UiState()

    data class StatusPreview(
        val title: String?,
        val imageUrl: String?,
        val hasImage: Boolean,
        val category: String?,
        val publication: String?,
        val realUrl: String?,
        val name: String?,
        val previewUrl: String?,
        val timestamp: Long,
    ) : UiState()

    data class ArticlePreview(
        val link: String?,
        val title: String?,
        val imageUrl: String?,
        val category: String?,
        val publication: String?,
        val excerpt: String?,
        val name: String?,
        val realUrl: String?,
        val timestamp: Long,
    ) : UiState()
}
