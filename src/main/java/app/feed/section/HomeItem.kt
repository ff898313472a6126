/*
 * Sealed base of home list entries, each carrying its view type.
 */
package app.feed.section

import app.feed.section.TvContentAdapter.ItemTypes.ItemType

sealed class HomeItem(val viewType: ItemType)
