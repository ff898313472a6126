/*
 * Builds the fixed set of page templates as shared singletons. area and template fill the Area and
 * SectionPageTemplate constructors with fixed values. The constants hold each arrangement in
 * portrait, and in landscape where one is given; allTemplates lists them in order, and
 * templatesForSize filters that list for the layout engine. Each area is x, y, width and height as
 * fractions of the page, so each arrangement's areas tile the unit square.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates built into the app. Area geometry is in fractions of the page; landscape
 * areas are given where the portrait arrangement would not suit a wide page.
 */
object LayoutTemplates {
    /**
     * Passes fullBleed for two of Area's flags and false for the last; SingleItem is the only
     * template here that sets fullBleed.
     */
    private fun area(x: Float, y: Float, w: Float, h: Float, fullBleed: Boolean = false) =
        Area(x, y, w, h, fullBleed, fullBleed, false)

    /**
     * type is wrapped in a one-element list, and the remaining numeric arguments are always 0.
     */
    private fun template(
        name: String,
        description: String,
        type: String,
        areas: List<Area>,
        areasLandscape: List<Area>? = null,
        minWidthDp: Int = 0,
        numbered: Boolean = false
    ) = SectionPageTemplate(name, description, listOf(type), minWidthDp, 0, 0, 0, 0f, areas, areasLandscape, true, true, false, numbered)

    @JvmField
    val SINGLE_ITEM = template("SingleItem", "One item filling the page", "single", listOf(area(0f, 0f, 1f, 1f, fullBleed = true)))

    /**
     * Portrait stacks the halves top and bottom; landscape sets them side by side.
     */
    @JvmField
    val TWO_UP = template(
        "TwoUp", "Two items, one above the other", "stack",
        listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 1f, 0.5f)),
        listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f))
    )

    @JvmField
    val THREE_UP_COVER = template(
        "ThreeUpCover", "A cover item over two side-by-side items", "cover",
        listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f)),
        listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))
    )

    /**
     * 1f / 3 is float division, so the offsets are 0, 0.333 and 0.667, and the heights add up to 1
     * within rounding.
     */
    @JvmField
    val EQUAL_STACK = template(
        "EqualStack", "Three items of equal size, stacked", "stack",
        listOf(area(0f, 0f, 1f, 1f / 3), area(0f, 1f / 3, 1f, 1f / 3), area(0f, 2f / 3, 1f, 1f / 3)),
        listOf(area(0f, 0f, 1f / 3, 1f), area(1f / 3, 0f, 1f / 3, 1f), area(2f / 3, 0f, 1f / 3, 1f))
    )

    /**
     * Gives no landscape areas, only the portrait 2 by 2 grid.
     */
    @JvmField
    val fourUpGrid = template(
        "FourUpGrid", "Four items in a two by two grid", "grid",
        listOf(area(0f, 0f, 0.5f, 0.5f), area(0.5f, 0f, 0.5f, 0.5f), area(0f, 0.5f, 0.5f, 0.5f), area(0.5f, 0.5f, 0.5f, 0.5f))
    )

    /**
     * it / 5f gives tops of 0, 0.2, 0.4, 0.6 and 0.8, each 0.2 high.
     */
    @JvmField
    val NUMBERED = template(
        "Numbered", "A numbered list of five items", "numbered",
        (0 until 5).map { area(0f, it / 5f, 1f, 0.2f) },
        numbered = true
    )

    /**
     * it / 3 is integer division, so items fill the left column first: index 4 lands in column 1
     * (x 0.5) and row 4 % 3 = 1 (y 1/3). minWidthDp 600 is the only width floor among these
     * templates.
     */
    @JvmField
    val NUMBERED_TWO_COLUMN = template(
        "NumberedTwoColumn", "A numbered list of six items in two columns", "numbered",
        (0 until 6).map { area((it / 3) * 0.5f, (it % 3) / 3f, 0.5f, 1f / 3) },
        minWidthDp = 600,
        numbered = true
    )

    /** Every template, including ones this device cannot paginate. */
    @JvmField
    val allTemplates: List<SectionPageTemplate> =
        listOf(SINGLE_ITEM, TWO_UP, THREE_UP_COVER, EQUAL_STACK, fourUpGrid, NUMBERED, NUMBERED_TWO_COLUMN)

    /** The page template used when no other one is chosen. */
    fun defaultTemplate(): SectionPageTemplate = SINGLE_ITEM

    /** The templates the layout engine may pick for a page of this size in dp; numbered ones are only forced. */
    fun templatesForSize(widthDp: Int, heightDp: Int): List<SectionPageTemplate> =
        allTemplates.filter { !it.numbered && it.fits(widthDp, heightDp) }
}
