/*
 * Builds a square tile that reads dimensionConstrained from XML to choose between a height-based
 * and a width-based layout. It inflates that layout into itself and assigns the inherited image,
 * title and subtitle views from it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.R

/**
 * A square tile whose size follows either its height or its width, depending on XML configuration.
 */
class StandardSquareTile @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleRes: Int = 0) :
        SectionTileView(context, attrs, defStyleRes) {

    private lateinit var dimensionConstrained: DimensionConstrained

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.StandardSquareTile, 0, 0)
        // A missing attribute defaults to -1, and getOrNull turns that or any out-of-range index
        // into null, which selects HEIGHT.
        dimensionConstrained = DimensionConstrained.values().getOrNull(
                typedArray.getInt(R.styleable.StandardSquareTile_dimensionConstrained, -1))
            ?: DimensionConstrained.HEIGHT
        typedArray.recycle()

        // The when covers both DimensionConstrained values, so a layout is always chosen.
        val tileLayoutRes = when (dimensionConstrained) {
            DimensionConstrained.HEIGHT -> R.layout.standard_square_tile_height
            DimensionConstrained.WIDTH -> R.layout.standard_square_tile_width
        }

        View.inflate(context, tileLayoutRes, this)
        // The same four lookups run for either layout, so both layouts are expected to provide
        // these ids.
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
