package flipboard.activities

import flipboard.model.FeedItem
import video.VideoItemRef

/**
 * Wraps a feed video reference as a VIDEO_ITEM row.
 */
class VideoListItem(val videoItem: VideoItemRef<FeedItem>) : ListItem(ListItemType.VIDEO_ITEM)
