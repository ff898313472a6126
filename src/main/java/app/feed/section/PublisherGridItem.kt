/*
 * Holds the section links shown in one publisher grid row.
 */
package app.feed.section

import app.feed.section.TvContentAdapter.ItemTypes.ItemType
import com.flipboard.data.models.ValidSectionLink

class PublisherGridItem(val sectionLinks: List<ValidSectionLink>) : HomeItem(ItemType.PUBLISHER_GRID_ROW)
