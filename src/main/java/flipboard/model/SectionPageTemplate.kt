/*
 * Holds one page template: size bounds, a frequency cap, portrait areas with optional landscape
 * ones, and first-page flags. The layout engine queries it through fits, getAreas and
 * isAllowedAsFirstPage, and each Area gives its own position for either orientation. For example,
 * a minimum of 320 x 480 with no maximum accepts a 600 x 900 page, while a maximum width of 500
 * rejects it.
 */
package flipboard.model

/**
 * A page layout: the areas items are placed in, as fractions of the page, for portrait and (when
 * given) landscape, and the rules for when the layout engine may pick it.
 */
class SectionPageTemplate(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int,
    val minHeightDp: Int,
    val maxWidthDp: Int,
    val maxHeightDp: Int,
    val maxFrequency: Float,
    private val areas: List<Area>,
    private val areasLandscape: List<Area>?,
    private val allowedAsFirstPage: Boolean,
    private val allowedAsFirstPageForNytimes: Boolean,
    private val tweetList: Boolean,
    val numbered: Boolean
) {
    /**
     * Counted from the portrait areas only.
     */
    val numberOfItems: Int get() = areas.size

    /**
     * Landscape falls back to the portrait areas when areasLandscape is null.
     */
    @JvmOverloads
    fun getAreas(portrait: Boolean = true): List<Area> = if (portrait) areas else areasLandscape ?: areas

    fun getTweetList(): Boolean = tweetList

    /**
     * The flag selects which of the two first-page permissions applies.
     */
    fun isAllowedAsFirstPage(nytimesLayoutsFlavor: Boolean): Boolean =
        if (nytimesLayoutsFlavor) allowedAsFirstPageForNytimes else allowedAsFirstPage

    /** True when a page of this size in dp (0 for no bound) can hold this template. */
    fun fits(widthDp: Int, heightDp: Int): Boolean =
        widthDp >= minWidthDp && heightDp >= minHeightDp &&
            (maxWidthDp <= 0 || widthDp <= maxWidthDp) && (maxHeightDp <= 0 || heightDp <= maxHeightDp)

    /**
     * Prints the template as its name alone.
     */
    override fun toString(): String = name

    /** One item's place on the page; x, y, width and height are fractions of the page size. */
    class Area @JvmOverloads constructor(
        private val x: Float,
        private val y: Float,
        private val width: Float,
        private val height: Float,
        val fullBleedPortrait: Boolean,
        val fullBleedLandscape: Boolean,
        val imageOnly: Boolean,
        private val xLandscape: Float = x,
        private val yLandscape: Float = y,
        private val widthLandscape: Float = width,
        private val heightLandscape: Float = height
    ) {
        @JvmOverloads fun getX(portrait: Boolean = true): Float = if (portrait) x else xLandscape
        @JvmOverloads fun getY(portrait: Boolean = true): Float = if (portrait) y else yLandscape
        @JvmOverloads fun getWidth(portrait: Boolean = true): Float = if (portrait) width else widthLandscape
        @JvmOverloads fun getHeight(portrait: Boolean = true): Float = if (portrait) height else heightLandscape
    }
}
