/*
 * Only subtitle and headerImage are @JvmField; Java reaches preferredLayoutStyle through its
 * getter.
 */
package flipboard.model

/** How a group (franchise, storyboard, promoted collection) wants to be shown. */
class FeedItemRenderHints {
    var preferredLayoutStyle: String? = null
    @JvmField var subtitle: String? = null
    @JvmField var headerImage: Image? = null
}
