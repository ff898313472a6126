/*
 * @JvmOverloads lets Java call the constructor with zero to three arguments, leaving the rest
 * null.
 */
package flipboard.model

/** Per-item customisation from the server: a video URL and the customizations. */
class FeedItemCustomizer @JvmOverloads constructor(
    var url: String? = null,
    var customizations: Customizations? = null,
    var type: String? = null,
) {
    class Customizations {
        var title: String? = null
        var text: String? = null
        var itemRenderHints: CustomizationsRenderHints? = null
        var franchise: FeedItemRenderHints? = null
        var storyboardArrowHintDisabled: Boolean = false
    }
}
