/*
 * Holds the section links for one SECTION_GRID_ROW home item.
 */
package app.feed.section

import com.flipboard.data.models.ValidSectionLink

class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : HomeItem(ItemType.SECTION_GRID_ROW)
