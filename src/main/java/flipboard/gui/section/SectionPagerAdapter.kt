/*
 * Supplies the ViewPager of a section's flip feed with pages built from the paginator's groups.
 * Setting groups triggers a data-set change, after which getItemPosition matches each live page to
 * its group in the new list by equality, keeping it at the new index or dropping it.
 * instantiateItem builds a page in createPage and wraps it in a FlippingContainer; destroyItem
 * reports groups holding web-view ads through onGroupAction, and setPrimaryItem reports each page
 * change after the first through onFlip.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import app.model.SectionCover
import app.R.layout as LayoutRes
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.NativeAdItemView2
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.StatusItemComposeView
import flipboard.gui.section.item.StoryBoardView
import flipboard.model.FeedItem
import flipboard.service.Section
import quaravan.QuaraVanView

/**
 * The pages of the flip feed: one page per [Group] of the paginator, each wrapped in a
 * [FlippingContainer] that knows its position. Loading and empty groups get the no-content page,
 * ad groups an [AdPage], every other group a [SectionPageView] holding one item view per item.
 */
class SectionPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: QuaraVanView.ParcelableHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val itemClickListener: View.OnClickListener,
    private val menuListener: Toolbar.OnMenuItemClickListener,
    private val onScrollToTopClick: (View?) -> Unit,
    private val onSwitchClick: (View?) -> Unit,
    private val onFlip: () -> Unit,
    private val navFrom: String,
    private val showToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val usageTracker: SectionViewUsageTracker,
    private val inHomeCarousel: Boolean,
    private val onGroupAction: (Group) -> Unit,
) : PagerAdapter() {

    /** What every item view of this feed may do. */
    class ItemViewFlags(val allowAutoPlay: Boolean, val canShowTopicTag: Boolean)

    /**
     * Fixed for the adapter's life: autoplay is off when the feed was launched from another app,
     * and topic tags are hidden inside the home carousel.
     */
    private val itemViewFlags = ItemViewFlags(allowAutoPlay = !launchedFromOtherApp, canShowTopicTag = !inHomeCarousel)
    /**
     * -1 means no page has been primary yet, so the first one is not counted as a flip.
     */
    private var primaryPosition = -1

    var groups: List<Group> = emptyList()
        set(value) {
            field = value
            // Makes the pager call getItemPosition for each live page, so a new list must be
            // assigned for the pager to hear of a change.
            notifyDataSetChanged()
        }

    override fun getCount() = groups.size

    /**
     * The object instantiateItem returns is the container view itself, so identity is the match.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getItemPosition(obj: Any): Int {
        val container = obj as FlippingContainer
        // Every page createPage builds is a SectionPageView, so its group is the key; a group no
        // longer in the list gives -1.
        val group = (container.getChildAt(0) as? SectionPageView)?.group
        val index = groups.indexOf(group)
        if (index < 0) {
            return POSITION_NONE
        }
        // A kept page learns its new index: a group moved from 3 to 5 gets position 5 and stays
        // without being rebuilt.
        container.position = index
        return index
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = createPage(groups[position], position)
        val flippingContainer = FlippingContainer(activity)
        flippingContainer.position = position
        flippingContainer.addView(page)
        container.addView(flippingContainer)
        return flippingContainer
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val flippingContainer = obj as FlippingContainer
        container.removeView(flippingContainer)
        // A web-view ad page flipped away from is handed back (the paginator drops it once passed),
        // after the pager has finished laying out its pages.
        val group = (flippingContainer.getChildAt(0) as? SectionPageView)?.group
        if (group != null && group.items.any { it.isAdWithWebView }) {
            container.post { onGroupAction(group) }
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        // A new primary page after the first is a flip, and is counted.
        if (position != primaryPosition) {
            // The pager calls this on every update, so only a change of position counts: primary
            // 0, 0, 1, 1, 2 fires onFlip twice, at 1 and at 2.
            if (primaryPosition >= 0) {
                onFlip()
            }
            primaryPosition = position
        }
    }

    private fun createPage(group: Group, position: Int): SectionPageView {
        val placedAd = group.ad
        val page = when {
            // Loading and empty pages return at once and get no item views, template layout or
            // toolbar header from the rest of this method.
            group.pageType == Group.PageType.LOADING || group.pageType == Group.PageType.NO_CONTENT ->
                return SectionNoContentView(activity, section, parentSection, navFrom, hideHeader = !showToolbar).apply {
                    // the no-content page says why the section is empty; the loading page keeps its spinner
                    if (group.pageType == Group.PageType.NO_CONTENT) clearLoadingState()
                }
            // An AD group whose ad is null falls through to a regular page.
            group.pageType == Group.PageType.AD && placedAd != null -> {
                val adPage = AdPage(activity, group, section, parentSection, navFrom, placedAd.ad)
                // The ad page holds exactly one item view, filled from the placed ad, and also
                // returns before the shared setup below.
                val adItemView = View.inflate(activity, LayoutRes.ad_item_view, null) as AdItemView
                adItemView.setPlacedAd(section, placedAd)
                adPage.addItemViewHolder(adItemView)
                adPage.refreshItems()
                return adPage
            }
            else -> SectionPageView(activity, group, section, parentSection, usageTracker, navFrom)
        }
        // Areas are indexed like group.items; the first area decides whether the page as a whole
        // is full-bleed.
        val areas = group.template.getAreas(false)
        // Full-bleed only with a single item whose area allows portrait full bleed; a group of two
        // items is never full-bleed here.
        page.fullBleed = group.items.size == 1 && areas.firstOrNull()?.fullBleedPortrait == true
        page.setFirstPageInFeed(position == 0)
        page.setAudioPage(group.items.any { it.isAudio })
        val inflater = LayoutInflater.from(activity)
        group.items.forEachIndexed { i, item ->
            val canFullBleed = areas.getOrNull(i)?.fullBleedPortrait == true
            val itemView = createItemView(inflater, page, section, parentSection, item, item.isAlbum, itemViewFlags,
                canFullBleed, canFullBleed && group.items.size == 1, itemClickListener,
                isFullBleed = page.fullBleed, sectionViewUsageTracker = usageTracker)
            // the click listener (SectionView.onClick) reads the tapped item from the view's tag
            itemView.view.tag = item
            itemView.view.setOnClickListener(itemClickListener)
            page.addItemViewHolder(itemView)
        }
        page.refreshItems()
        // Only the page at position 0 is told it is first; subsections and their bar state go to
        // every page's header.
        if (showToolbar) {
            page.setupHeader(
                { v -> onScrollToTopClick(v) }, menuListener, { v -> onSwitchClick(v) }, position == 0, followButtonEnabled,
                subsectionsBarState, subsections, null, onSubsectionSelected
            )
        } else {
            page.hideTitle()
        }
        return page
    }

    companion object {
        /** The item view for one feed item: section covers, storyboards, status posts, native ads and videos have their own views, the rest a [FeedItemView]. */
        fun createItemView(
            inflater: LayoutInflater,
            parent: ViewGroup,
            section: Section,
            parentSection: Section?,
            item: FeedItem,
            isGalleryPost: Boolean,
            flags: ItemViewFlags,
            canFullBleed: Boolean,
            mustFullBleed: Boolean,
            clickListener: View.OnClickListener,
            isFullBleed: Boolean,
            sectionViewUsageTracker: SectionViewUsageTracker?,
        ): SectionItemView {
            val context = inflater.context
            // The first matching case wins, so an item that is both a storyboard and a video gets
            // the storyboard view, and a video gets the autoplay view only when autoplay is
            // allowed, otherwise falling to FeedItemView.
            return when {
                item.isSectionCover -> SectionCoverItem(SectionCover(context).apply { bind(section, section, item) })
                item.isStoryBoard -> StoryBoardView(context).apply {
                    setViewFlags(flags)
                    this.sectionViewUsageTracker = sectionViewUsageTracker
                    // Each flip inside a storyboard adds to the tracker's flipCount when a tracker
                    // was passed.
                    setStoryBoardListeners(clickListener) { sectionViewUsageTracker?.let { it.flipCount++ } }
                }
                item.isStatus -> StatusItemComposeView(context)
                item.isNativeAd -> NativeAdItemView2(context, item.dfpUnifiedNativeAd != null)
                item.isAudio -> (View.inflate(context, LayoutRes.audio_item_view, null) as AudioView).apply { setFullBleed(isFullBleed, false) }
                item.isVideo && flags.allowAutoPlay -> AutoPlayVideoItemView(context)
                else -> FeedItemView(context).apply {
                    setAllowAutoPlay(flags.allowAutoPlay)
                    setCanShowTopicTag(flags.canShowTopicTag)
                    setIsGalleryPost(isGalleryPost)
                    // A full-bleed page lets the item view bleed even when its own area does not
                    // allow it.
                    setCanFullBleed(canFullBleed || isFullBleed)
                    setMustFullBleed(mustFullBleed)
                }
            }
        }
    }
}
