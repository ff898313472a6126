/*
 * A "post" URL item whose author fields delegate to the AuthorCore; title, excerpt, AMP URL and
 * images are read through from the PostItemCore.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage

open class PostItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    author: AuthorCore,
    private val postItemCore: PostItemCore<T>) : UrlItem<T>("post", core, sourceUrl), AuthorItem by author {

    open val ampUrl: String?
        get() = postItemCore.ampUrl
    open val excerpt: String?
        get() = postItemCore.excerpt
    open val images: List<ValidImage>?
        get() = postItemCore.images
    open val title: String
        get() = postItemCore.title
}
