package flipboard.activities

/**
 * viewType selects which view holder the list creates for the item.
 */
sealed class ListItem(val viewType: ViewType)

/** The row kinds of the video list; VideoListAdapter uses the ordinal as the RecyclerView view type. */
enum class ViewType { CURRENT_VIDEO_INFO, HEADER, VIDEO_ITEM, NO_MORE_VIDEOS }

/** The row shown in place of the videos when the list has none. */
class NoMoreVideosListItem : ListItem(ViewType.NO_MORE_VIDEOS)
