package app.feed.item

/** A post that comes with similar stories (a round-up). */
class SimilarPostItem<T>(
    core: ItemCore<T>,
    author: AuthorCore,
    postItemCore: PostItemCore<T>,
    sourceUrl: String,
) : PostItem<T>(core, sourceUrl, author, postItemCore)
