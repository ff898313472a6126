/*
 * Handles the user actions of one section feed screen: opening items, subsections and URLs,
 * showing menus, liking, sharing, audio playback and profile metrics. Most methods build a
 * SectionNavigation from the activity, the section and a nav context, then hand a target or sheet
 * config to the activity-scoped FeedActionsViewModel. Others launch screens directly through
 * SectionLauncher, AdLauncher or the board and magazine helpers. The optional model and callbacks
 * let the host record per-section view counts and flags and react to subsection picks or
 * muted-source changes. When they are null those steps are skipped.
 */
package app.feed

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.viewModels
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.LayoutSettingsActions
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipUiConfig
import flipboard.gui.section.ItemViewHolder
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.openItem
import flipboard.io.SectionPermissions
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import followers.FollowersListView
import rx.ResultSubscriber
import app.feed.item.AudioItem
import app.feed.item.ContentItem
import app.feed.item.FeedItemPage
import app.feed.item.SectionFeedItem
import app.R.color as ColorRes
import app.R.string as StringRes

class SectionActions(
        val activity: FlipboardActivity,
        // Used instead of `section` for the section overflow menu when set.
        private val parentSection: Section?,
        private val section: Section,
        // Invoked when the user selects a subsection.
        private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
        private val model: SectionHolder?,
        private val navFromItem: FeedItem?,
        private val contentView: View,
        private val notifyMutedSourcesChanged: (() -> Unit)?,
        val navContext: String,
        val similarArticleHandler: SimilarArticleHandler?
) {
    /**
     * Resolved lazily through the activity, so every SectionActions on the same activity shares
     * one FeedActionsViewModel. It must not be read before the activity is attached to its
     * application.
     */
    private val viewModel: FeedActionsViewModel by activity.viewModels<FeedActionsViewModel>()
    /**
     * Passed as the usage filter to navigation, item opening, subsection launches and audio
     * playback.
     */
    private var usageFilter: UsageEvent.Filter? = null

    /** Near the end of the scrolling feed: the next page (the NGL feed's load more). */
    fun subscribe() {
        FeedUpdater.loadMore(section, true)
    }

    fun likeItem(item: FeedItem) {
        // Uses the fixed nav context "layout_item" instead of navContext, and passes neither the
        // sponsored flag nor usageFilter.
        val navigation = SectionNavigation(activity, section, "layout_item")
        viewModel.handleCommentAction(navigation, SectionInputRequest.ItemRequest(item))
    }

    fun openLayoutSettings() {
        LayoutSettingsActions.showLayoutSettings(activity, section, "layout")
    }

    fun openMagazineCover() {
        AdLauncher.openMagazine(activity, section.remoteId, "magazine_cover")
    }

    fun showItemMenu(
        item: FeedItem,
        itemView: View
    ) {
        // The sponsored flag is false when there is no navFromItem.
        val navigation = SectionNavigation(
            activity,
            section,
            navContext,
            navFromItem?.isSponsoredStoryboard ?: false,
            usageFilter
        )
        // contentView serves as the backdrop behind the highlighted item.
        val action = FeedActionsListenerAlt.FeedItemTarget(item, itemView, backdropView = contentView, itemHighlightColorResId = ColorRes.actionTint)
        viewModel.handleFlipAction(navigation, action)
    }

    fun showSectionMenu(navFrom: String) {
        val navigation = SectionNavigation(
            activity,
            section,
            navFrom
        )
        val action = FeedActionsListenerAlt.SectionTarget(
            section = section,
            itemHighlightColorResId = ColorRes.actionTint
        )
        viewModel.handleFlipAction(navigation, action)
    }

    /** Shares the section (the share sheet of the action bar's share button). */
    fun share(navFrom: String) =
        viewModel.handleShareAction(SectionNavigation(activity, section, navFrom), SheetConfig.SectionSheetConfig(section))

    /** Flips the section into a magazine (the action bar's flip button). */
    fun flip(navFrom: String) = showSectionMenu(navFrom)

    fun openArticle(item: ContentItem<FeedItem>, itemView: View, navFrom: String) {
        // Counts the click on the section's view record when the model holds one. A missing model
        // or entry skips it.
        model?.sectionViews?.get(section)?.apply {
            itemClickCount += 1
        }

        // Only items that are not a SectionFeedItem set the section flag here. markRead sets the
        // same flag unconditionally.
        if (item !is SectionFeedItem) {
            model?.sectionFlags?.put(section, true)
        }

        // Opened with pagesSinceLastAd 0 and wasPreselected false. itemView is the view the open
        // animation starts from.
        openItem(
            item = item,
            section = section,
            pagesSinceLastAd = 0,
            activity = activity,
            wasPreselected = false,
            viewToAnimateFrom = itemView,
            navFrom = navFrom,
            isItemPromoted = navFromItem?.isSponsoredStoryboard ?: false,
            filter = usageFilter
        )

        // Runs after openItem, so the similar-article insertion is scheduled for the item just
        // opened.
        similarArticleHandler?.scheduleSimilarInsertion(item.data)
    }

    fun handleLike(item: FeedItem, itemView: View) {
        val navigation = SectionNavigation(
                activity,
                section,
                navContext,
                navFromItem?.isSponsoredStoryboard ?: false,
                usageFilter
        )
        viewModel.handleLikeAction(navigation, ItemViewHolder.FeedItemViewHolder(item, itemView))
    }

    /**
     * navFrom defaults to the screen's navContext.
     */
    fun openSubsection(link: ValidSectionLink, navFrom: String = navContext) {
        SectionLauncher.factory.fromValidLink(link).launch(activity, navFrom, filter = usageFilter)
    }

    fun openMutedSources() {
        val intent = Intent(activity, MuteActivity::class.java)
        // The listener ignores its three arguments, so the callback runs whenever the listener is
        // called, whatever the result.
        activity.startActivityForResultWithListener(intent, 23423) { _, _, _ ->
            notifyMutedSourcesChanged?.invoke()
        }
    }

    fun onMetricClicked(metricType: String) {
        // Any metricType not listed here does nothing.
        when (metricType) {
            "magazineCount" -> {
                AdLauncher.openMagazineList(activity, section, "profile")
            }

            "follower" -> {
                val list = BottomSheetDialog(activity)
                val contentView = FollowersListView(activity, section.userId!!, section.authorName)
                list.setContentView(contentView.contentView)
                list.show()
            }

            "favorite" -> {
                AdLauncher.openFavorites(activity, section.userId, "profile")
            }

            "packageCount" -> {
                section.userId?.let {
                    // For a userId of 123 the remote id is flipboard/list%2Fpackage%2F123. When
                    // userId is null nothing is launched.
                    val remoteId = "flipboard/list%2Fpackage%2F$it"
                    SectionLauncher.factory.fromSectionIdWithUsage(remoteId).launch(
                        context = activity,
                        navFrom = "profile"
                    )
                }
            }

            "videos" -> {
                section.userId?.let {
                    // Same form as packageCount, with videos in place of package.
                    val remoteId = "flipboard/list%2Fvideos%2F$it"
                    SectionLauncher.factory.fromSectionIdWithUsage(remoteId).launch(activity, "profile")
                }
            }
        }
    }

    fun onOptOut(groupItem: FeedItemPage<FeedItem>) {
        val navFrom = groupItem.title
        val optOutLink = groupItem.data.optOutSectionLink
        // The group title doubles as navFrom, so a group without a title or without an opt-out
        // link shows nothing.
        if (navFrom != null && optOutLink != null) {
            BoardSectionActions.showFranchiseOptOut(
                activity,
                section,
                groupItem.data,
                optOutLink,
                navFrom
            )
        }
    }

    fun showOverflowMenu(
        item: FeedItem,
        overflowButton: View,
        itemView: View,
        allowLike: Boolean,
        allowFlip: Boolean,
        allowShare: Boolean
    ) {
        val navigation = SectionNavigation(
                activity,
                section,
                navContext,
                navFromItem?.isSponsoredStoryboard ?: false,
                usageFilter,
                true
        )
        // The allow flags decide which of flip, like and share the menu offers.
        val config = FlipUiConfig.ItemFlipUiConfig(
            item,
            overflowButton,
            itemView,
            contentView,
            ColorRes.actionTint,
            showFlip = allowFlip,
            showLike = allowLike,
            showShare = allowShare
        )
        viewModel.handleOpenItemAction(navigation, config)
    }

    fun toggleAudio(audioItem: AudioItem<FeedItem>) {
        val mediaPlaybackController = FlipboardManager.instance.mediaPlaybackController
        // One call both starts and stops playback: a playing item is paused, and any other item
        // starts playing within this section.
        if (mediaPlaybackController.isPlaying(audioItem)) {
            mediaPlaybackController.pause()
        } else {
            mediaPlaybackController.playWithFilter(audioItem, section, usageFilter)
        }
    }

    fun showSectionOverflow(anchorView: View, navFrom: String) {
        val target = parentSection ?: section
        // Branches are tried in order and only the first match runs, so a section that is both a
        // magazine and a board gets the magazine menu. A section matching none shows no menu.
        when {
            target.isMagazine -> {
                val magazine = FlipboardManager.instance.currentUser.getMagazine(target.meta.magazineTarget)
                MagazineSectionActions.showMagazineMenu(
                    activity,
                    target,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    navFrom
                )
            }

            target.isBoardWithoutRoot -> {
                BoardSectionActions.showSectionMenu(activity, target, UsageEvent.MethodEventData.cover, navFrom)
            }

            target.isCoverStoriesFeed || target.isBoard || target.isTopic -> {
                BoardCustomizePresenter.show(activity, target, UsageEvent.MethodEventData.cover, navFrom)
            }

            target.meta.dynamicFeed -> {
                val popupMenuWrapper = PopupMenuWrapper(activity, anchorView)
                popupMenuWrapper.addItemWithId(StringRes.dynamicFeedAction) {
                    // The permission result goes to a plain ResultSubscriber, and nothing here
                    // reads it.
                    SectionPermissions.permissionsFor(target).subscribe(ResultSubscriber())
                }
                popupMenuWrapper.show()
            }
        }
    }

    fun handleShare(item: FeedItem) {
        val navigation = SectionNavigation(
            activity,
            section,
            navContext,
            navFromItem?.isSponsoredStoryboard ?: false,
            usageFilter
        )
        // Unlike share(navFrom), this shares one item, using the screen's navContext, sponsored
        // flag and usage filter.
        viewModel.handleShareAction(navigation, SheetConfig.ItemSheetConfig(item))
    }

    fun markRead(navFrom: String) {
        // Sets the same per-section flag that openArticle sets, then opens the section share sheet
        // with navFrom.
        model?.sectionFlags?.put(section, true)
        val navigation = SectionNavigation(activity, section, navFrom)
        viewModel.handleShareAction(navigation, SheetConfig.SectionSheetConfig(section))
    }

    /**
     * Taps and selections take the same path.
     */
    fun onClickSubsection(subsection: ValidSectionLink) = onSubsectionSelected(subsection)

    fun onSubsectionSelected(subsection: ValidSectionLink) {
        // Does nothing when the host passed no subsection callback.
        onUserSelectedSubsection?.invoke(subsection)
    }

    fun openUrl(url: String) {
        // Uri.parse does not validate the string. The system picks the app that views it, and
        // startActivity throws ActivityNotFoundException when none can.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        activity.startActivity(i)
    }
}
