/*
 * Renders one video row in the feed list. The constructor inflates the row layout and looks up its
 * views once. A click on the row passes the most recently bound video item to the onClickVideo
 * callback. bind fills in the image, title and publisher name, and sets the duration, avatar and
 * timestamp, hiding them when data is missing.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.item.ContentItem
import app.feed.item.VideoItemRef
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import kj.ImageLoader
import app.R
import app.time.formatTimestamp
import app.util.setTextOrHide

internal class VideoItemViewHolder(parent: ViewGroup, onClickVideo: (ContentItem<FeedItem>) -> Unit) : FeedItemViewHolder(
	LayoutInflater.from(parent.context).inflate(R.layout.video_item_row, parent, false)
) {
	private val mediaView = itemView.findViewById<FLMediaView>(R.id.feed_video_image)
	private val titleView = itemView.findViewById<TextView>(R.id.feed_video_title)
	private val durationView = itemView.findViewById<TextView>(R.id.feed_video_duration)
	private val publisherView = itemView.findViewById<TextView>(R.id.feed_video_publisher)
	private val avatarView = itemView.findViewById<FLMediaView>(R.id.feed_video_avatar)
	private val timestampView = itemView.findViewById<TextView>(R.id.feed_video_time_stamp)
	/**
	 * Set only by bind, so bind must run before the row can be clicked.
	 */
	private lateinit var videoItem: VideoItemRef<FeedItem>

	init {
		itemView.setOnClickListener {
			onClickVideo(videoItem)
		}
	}

	override fun bind(item: ListItem) {
		// Assumes the item is a VideoListItem; any other ListItem throws ClassCastException.
		videoItem = (item as VideoListItem).videoItem
		val context = itemView.context
		ImageLoader.newRequestBuilder(context).fromValidImage(videoItem.image).into(mediaView)
		titleView.text = videoItem.title
		publisherView.text = videoItem.publisherLink?.title

		// The duration is treated as seconds, so 125 formats as "02:05". A null duration hides the
		// view.
		durationView.setTextOrHide(videoItem.duration?.toLong()?.let { DateUtils.formatElapsedTime(it) })

		// Visibility is set on both branches because a recycled holder may still show a previous
		// row's avatar.
		if (videoItem.publisherLink?.image != null) {
			avatarView.visibility = View.VISIBLE
			ImageLoader.newRequestBuilder(context).circleCrop().fromValidImage(videoItem.publisherLink?.image).into(avatarView)
		} else {
			avatarView.visibility = View.GONE
		}
		// A null creation date hides the timestamp view.
		timestampView.setTextOrHide(videoItem.dateCreated?.formatTimestamp(context, false))
	}
}
