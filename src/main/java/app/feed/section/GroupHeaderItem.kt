/*
 * Holds a group header's title and an optional link behind "view all".
 */
package app.feed.section

import app.feed.section.TvContentAdapter.ItemTypes.ItemType
import com.flipboard.data.models.ValidSectionLink

class GroupHeaderItem(val title: String, val sectionLink: ValidSectionLink? = null) : HomeItem(ItemType.GROUP_HEADER)
