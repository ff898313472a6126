/*
 * A text view that shows a feed item's attribution text, with a leading icon when the item's
 * content quality is "high". bind stores the section and item, and updateText builds the text from
 * them. setInverted then reuses the stored pair to rebuild the text in either the inverted color
 * or the theme's attribution color.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.util.getColor
import app.util.getThemeData

class AttributionPublisher(
        ctx: Context, attrs: AttributeSet
) : FLTextView(ctx, attrs), Attributable {

    private val highContentQualityIcon: Drawable? by lazy {
        // The icon is loaded only when first needed, on the first high-quality bind, and later
        // binds reuse that same drawable.
        PublisherIconLoader(this).invoke()
    }

    init {
        compoundDrawablePadding = resources.getDimensionPixelSize(DimenRes.attribution_publisher_drawable_padding)
    }

    private var feedItem: FeedItem? = null
    private var section: Section? = null

    private fun updateText(
    ) {
        // The chosen color is used for the view's text color and is also passed to
        // buildAttributionText.
        val color = if (inverted) getColor(context, ColorRes.text_inverted) else getThemeData(context, AttrRes.textAttribution)
        setTextColor(color)
        setText(
                FeedItemUtils.buildAttributionText(
                context, section, feedItem, color, true, true, true
        ))
    }

    override fun bind(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section

        // Any other quality value clears the start drawable, which matters when the view is
        // rebound to a different item.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
                if (feedItem.contentQuality == "high") highContentQualityIcon else null, null, null, null)

        updateText()
    }

    private var inverted = false

    override fun setInverted(inverted: Boolean) {
        // The text is rebuilt only when the value actually changes.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
