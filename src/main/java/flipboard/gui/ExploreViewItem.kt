/*
 * Bundles a title and group id with a list of content drawer items.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(val title: String, val groupId: String, val itemList: List<ContentDrawerListItem>)
