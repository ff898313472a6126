/*
 * A VIDEO_ITEM list row wrapping one video feed item reference.
 */
package flipboard.activities

import flipboard.model.FeedItem
import app.feed.item.VideoItemRef

class VideoListItem(val videoItem: VideoItemRef<FeedItem>) : ListItem(ViewType.VIDEO_ITEM)
