/*
 * Builds a vertical list of playable videos that come after the current item in a section, and
 * keeps that list in step with the section's item events. The constructor picks the section to
 * read, either the more-videos section when given or the origin section, and wires the list, its
 * spacing decoration and its adapter. subscribe() listens to that section's event bus on the main
 * thread, then fills the list from items already loaded or asks for a feed update.
 * setCurrentItem() moves the starting point and scrolls back to the top, and tapping an entry
 * starts that video.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.ContentItem as ValidItem
import app.feed.item.VideoItemRef
import app.feed.ItemNavigator
import app.feed.SectionActions
import app.feed.VideoSourceResolver
import app.feed.bindToView
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.string as StringRes
import app.util.StringFormatter
import app.util.getThemeData
import app.util.nullIfBlank
import app.util.observeOnMainThread
import io.reactivex.rxjava3.disposables.Disposable

internal class MoreVideosView(
    private val activity: FlipboardActivity,
    private val originSection: Section,
    private val moreVideosSection: Section?,
    private val navFrom: String,
    private var currentFeedItem: FeedItem?) {

    private val adapter: VideoListAdapter

    val recyclerView: RecyclerView
    private val section: Section
    private val mediaPlayer: SectionActions
    /**
     * Set by subscribe() and disposed by unsubscribe(); null until subscribe() has run.
     */
    private var subscription: Disposable? = null

    init {
        recyclerView = RecyclerView(activity).apply {
            setLayoutParams(LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT))
            setBackgroundColor(getThemeData(activity, ColorRes.list_background))
            setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
            addItemDecoration(VideoItemDecoration())
        }

        // Entries come from this section, while click navigation still passes the ids of both the
        // origin section and the more-videos section.
        section = if (moreVideosSection != null) moreVideosSection else originSection
        mediaPlayer = SectionActions(activity, null, section, null, null, null, recyclerView, null, "media_player", null)
        adapter = VideoListAdapter(mediaPlayer, ::onClickVideo)

        recyclerView.setAdapter(adapter)
    }

    private fun onClickVideo(v: ValidItem<FeedItem>) {
        ItemNavigator.startVideo(activity, originSection.remoteId, moreVideosSection?.remoteId, v.slug, v.value,
                v.value?.videoUrl, navFrom, true, true, UsageEvent.PlaybackStartMethodData.item.name)
    }

    private fun handleSectionEvent(event: Section.ItemsEvent) {
        when (event) {
            is Section.SectionItemEvent.ItemLoaded -> {
                // Only items appended by a load-more are added one by one; muted items and the
                // item now playing are kept out.
                if (event.loadMore) {
                    val item = event.item
                    if (!section.isMuted(item) && item != currentFeedItem) {
                        // An item that has children contributes its children instead of itself, so
                        // a group of three adds up to three entries.
                        val iterable = item.items ?: listOf(item)
                        for (feedItem in iterable) {
                            // Entries that are not supported videos are dropped here and are not
                            // added.
                            val videoItem = toVideoItem(feedItem)
                            if (videoItem != null) {
                                adapter.addItem(videoItem)
                            }
                        }
                    }
                }
            }
            is Section.SectionItemEvent.MiddleMarker -> {
                // A marker that did not come from load-more marks a fresh load, so the whole list
                // is rebuilt instead of appended to.
                if (!event.loadMore) {
                    populateAdapter()
                }
            }
        }
    }

    private fun populateAdapter() {
        val allItems = ArrayList<FeedItem>()
        for (sectionItem in section.items) {
            val iterable = sectionItem.items ?: listOf(sectionItem)
            allItems.addAll(iterable)
        }

        // Exclude all items up to and including the current item.
        val remainingItems = allItems.subList(allItems.indexOf(currentFeedItem) + 1, allItems.size)
                .mapNotNullTo(ArrayList()) { if (!section.isMuted(it)) toVideoItem(it) else null }

        // Uses the section's title in the header format when it is not blank, otherwise the
        // generic more-videos text.
        val headerTitle = section.displayTitle?.nullIfBlank()?.let {
            StringFormatter.format(activity.getString(StringRes.section_header_format), it)
        } ?: activity.getString(StringRes.more_videos)

        adapter.setItems(currentFeedItem, remainingItems, headerTitle)
    }

    private fun toVideoItem(item: FeedItem): VideoItemRef<FeedItem>? {
        // The safe cast yields null for anything that is not a VideoItemRef.
        val videoItem = item.toVideoItem(false) as? VideoItemRef<FeedItem>
        // Rejects entries named "youtube.com" and any URL and type pair that the resolver does not
        // support.
        return if (videoItem != null
                && videoItem.name != "youtube.com"
                && VideoSourceResolver.isSupportedVideo(Uri.parse(videoItem.videoUrl), videoItem.videoType)) {
            videoItem
        } else {
            null
        }
    }

    private fun refreshItems() {
        // Reuses loaded items when there are any; otherwise the requested update reports back
        // through the subscription, and handleSectionEvent fills the list.
        if (section.items.isNotEmpty()) {
            populateAdapter()
        } else {
            FeedUpdater.updateSectionWithOptions(section, false, false)
        }
    }

    fun subscribe() {
        subscription =
                section.itemEventBus.events().observeOnMainThread()
                        .doOnNext(::handleSectionEvent)
                        .bindToView(recyclerView)
                        .subscribeWith(ResultSubscriber())
        // Runs after the subscription exists so that events from an update it triggers are not
        // missed.
        refreshItems()
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    fun setCurrentItem(item: FeedItem?) {
        currentFeedItem = item
        refreshItems()
        // The list now starts just after a different item, so the view returns to the top.
        recyclerView.scrollToPosition(0)
    }

    /**
     * Leaves a gap of item_spacing above every entry except the first and paints each gap in the
     * theme's divider colour.
     */
    inner class VideoItemDecoration : RecyclerView.ItemDecoration() {
        private val spacing: Int = activity.resources.getDimensionPixelSize(DimenRes.item_spacing)
        private val dividerPaint: Paint = Paint().apply { setColor(getThemeData(activity, ColorRes.divider)) }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Position 0 gets no top offset, and every later entry is pushed down by spacing
            // pixels.
            val spacing = if (position == 0) 0 else spacing // don't add space above the first item
            outRect.set(0, spacing, 0, 0)
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.getChildCount()
            for (i in 0..childCount - 1) {
                val child = parent.getChildAt(i)
                // Matches the offset rule: only entries with a gap above them get a divider, and
                // position 0 and unknown positions (-1) are skipped.
                if (parent.getChildAdapterPosition(child) > 0) {
                    val right = parent.getWidth().toFloat()
                    // The gap begins spacing pixels above the child's top margin, so a full-width
                    // rect spacing pixels high fills exactly the space that getItemOffsets
                    // reserved.
                    val top = child.getTop() - (child.getLayoutParams() as ViewGroup.MarginLayoutParams).topMargin - spacing.toFloat()
                    canvas.drawRect(0f, top, right, top + spacing, dividerPaint)
                }
            }
        }
    }
}
