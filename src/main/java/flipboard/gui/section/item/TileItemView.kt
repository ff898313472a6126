package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

import app.R.id as IdRes
import app.R.layout as LayoutRes

/**
 * A [SectionTileView] that inflates its own layout and binds its image, title and subtitle views.
 */
class TileItemView(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0) : SectionTileView(context, attrs, defStyleRes) {

    /**
     * Inflates into this view, then hands the found child views to the base class for binding.
     */
    init {
        inflate(context, LayoutRes.tile_item_view, this)

        imageView = findViewById(IdRes.tile_image_view)
        titleView = findViewById(IdRes.tile_title_view)
        primarySubTitleView = findViewById(IdRes.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(IdRes.tile_secondary_subtitle_view)
    }
}
