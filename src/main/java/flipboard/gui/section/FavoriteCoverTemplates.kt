/*
 * Names the shared LayoutTemplates objects that favourite covers use; every access returns that
 * same template object, not a new one.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The templates of a favourite section's cover page (see SectionPaginator.createFavoriteCover):
 * one item, three items, or an article paired with a discovery module.
 */
object FavoriteCoverTemplates {
    val single: SectionPageTemplate
        get() = LayoutTemplates.SINGLE_ITEM

    val triple: SectionPageTemplate
        get() = LayoutTemplates.THREE_UP_COVER

    /** The article above, the discovery module below. */
    fun discoMod(): SectionPageTemplate = LayoutTemplates.TWO_UP
}
