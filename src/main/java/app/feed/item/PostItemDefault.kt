/*
 * Concrete PostItem that passes its arguments through in PostItem's order.
 */
package app.feed.item

class PostItemDefault<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    postItemCore: PostItemCore<T>,
    sourceUrl: String) : PostItem<T>(core, sourceUrl, author, postItemCore)
