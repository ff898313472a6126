/*
 * Abstract base for section tiles. It fixes the tile's layout params, background and outline
 * clipping. It also exposes its child views and the bound item and section as public properties
 * that subclasses and callers assign.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

import androidx.appcompat.content.res.AppCompatResources as CompatResources

import app.R.drawable as DrawableRes

abstract class SectionTileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyleRes) {
    /**
     * Subclasses must assign these before any read; reading an unassigned one throws.
     */
    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView

    var tileItem: FeedItem? = null
    var suggestedSection: Section? = null

    init {
        // Wraps the content width and fills the parent's height.
        layoutParams = ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        background = CompatResources.getDrawable(context, DrawableRes.section_tile_background)
        // Clips the children to the outline of the tile background.
        this.clipToOutline = true
    }
}
