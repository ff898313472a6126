/*
 * A list entry holding the current video's item, tagged CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import app.feed.item.VideoItem
import flipboard.model.FeedItem

class VideoInfoItem(val videoItem: VideoItem<FeedItem>) : ListItem(ViewType.CURRENT_VIDEO_INFO) {

    val item: VideoItem<FeedItem>
        get() = videoItem

}
