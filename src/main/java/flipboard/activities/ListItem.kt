package flipboard.activities

/**
 * viewType selects which view holder the list creates for the item.
 */
sealed class ListItem(val viewType: ListItemType)
