package flipboard.model

/** How a group (franchise, storyboard, promoted collection) wants to be shown. */
class FeedItemRenderHints {
    var preferredLayoutStyle: String? = null
    var subtitle: String? = null
    var headerImage: Image? = null
}
