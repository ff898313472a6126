/*
 * Routes core item actions to the social and commentary helpers. Each handle method takes a
 * SectionNavigation, which supplies the activity, section, navFrom, promoted and filter, and a
 * payload whose subtype picks the helper call. createCoreActionClickHandler joins these to the
 * CoreActionsBar callback and calls provider lambdas at click time, so each click sees the values
 * of the current binding. The class holds no state, so one activity-scoped instance can serve
 * every bar in that activity.
 */
package flipboard.gui.section

import androidx.lifecycle.ViewModel
import app.commentary2.CommentaryLauncher
import app.feed.SocialHelper

class FeedActionsViewModel : ViewModel() {

    fun handleOpenItemAction(
        context: SectionNavigation, 
        info: FlipUiConfig
    ) {
        // Payloads other than ItemFlipUiConfig are ignored.
        if (info is FlipUiConfig.ItemFlipUiConfig) {
            val activity = context.activity
            // Without a section no overflow menu is shown, and the call returns silently.
            val section = context.section ?: return

            SectionItemMenus.showOverflowMenu(
                activity,
                info.anchorView,
                info.item,
                section,
                info.flipUiPreviewView,
                info.flipUiBackdropView,
                info.itemHighlightColorResId,
                info.showLike,
                info.showShare,
                info.showFlip,
                context.scrolling,
                context.promoted,
                context.filter
            )
        }
    }

    fun handleLikeAction(
        context: SectionNavigation,
        info: ItemViewHolder
    ) {
        // A null section exits before the payload type is checked. A payload that is not
        // FeedItemViewHolder is also ignored.
        val section = context.section ?: return
        if (info is ItemViewHolder.FeedItemViewHolder) {
            SocialHelper.likeItem(
                context.activity,
                section,
                info.item,
                context.navFrom,
                info.itemView,
                context.promoted,
                context.filter
            )
        }
    }

    fun handleCommentAction(
        context: SectionNavigation,
        info: SectionInputRequest
    ) {
        val section = context.section
        // Both conditions must hold. If either fails, nothing opens and nothing is reported.
        if (info is SectionInputRequest.ItemRequest && section != null) {
            CommentaryLauncher.openComments(
                context.activity,
                section,
                info.item,
                context.navFrom,
                info.showKeyboard,
                context.filter
            )
        }
    }

    fun handleFlipAction(
        context: SectionNavigation,
        info: FeedActionsListenerAlt
    ) {
        val activity = context.activity
        // Unlike like and comment, the flip paths do not require a section. context.section is
        // passed on even when it is null.
        when (info) {
            is FeedActionsListenerAlt.FeedItemTarget -> {
                SocialHelper.showFlipMenu(
                    activity,
                    info.item,
                    context.section,
                    info.viewForItemPreview,
                    context.navFrom,
                    info.topicName,
                    info.backdropView,
                    info.itemHighlightColorResId,
                    context.promoted,
                    filter = context.filter
                )
            }

            is FeedActionsListenerAlt.SectionTarget -> {
                // Shares the section carried in the payload, not the navigation context's section.
                SocialHelper.shareSection(
                    activity,
                    info.section,
                    context.navFrom,
                    info.itemHighlightColorResId
                )
            }

            is FeedActionsListenerAlt.UrlTarget -> SocialHelper.sendShareIntent(activity, null, info.url, null)

            is FeedActionsListenerAlt.TopicFlip -> {
                // A topic is routed to the share activity rather than to the flip menu used for
                // feed items.
                SocialHelper.openShareActivity(
                    activity,
                    info.topic,
                    context.section,
                    context.navFrom
                )
            }
        }
    }

    fun handleShareAction(
        context: SectionNavigation,
        info: SheetConfig
    ) {
        when (info) {
            is SheetConfig.ItemSheetConfig -> {
                // context.section may be null here. The section variant below uses info.section
                // instead.
                SocialHelper.shareItemWithSheet(
                    context.activity,
                    info.item,
                    context.section,
                    context.navFrom,
                    context.filter,
                    info.sheetTitleResId,
                    info.useTemporaryBackground,
                    context.promoted
                )
            }
            is SheetConfig.SectionSheetConfig -> {
                SocialHelper.shareSectionAsItem(
                    context.activity,
                    info.section,
                    context.navFrom,
                    context.filter,
                    info.sheetTitleResId
                )
            }
        }
    }

    /**
     * Providers are called only for the branch that matches and only when a click happens. For
     * example, a COMMENT tap calls provideContext and provideCommentInfo, while a long press on
     * LIKE calls no provider at all.
     */
    fun createCoreActionClickHandler(
        provideContext: () -> SectionNavigation,
        provideLikeInfo: () -> ItemViewHolder,
        provideCommentInfo: () -> SectionInputRequest,
        provideFlipInfo: () -> FeedActionsListenerAlt,
        provideShareInfo: () -> SheetConfig
    ): (type: CoreActionType, isLongPress: Boolean) -> Unit {
        return { actionType, isLongPress ->
            when (actionType) {
                // A long press on the like count is dropped here; a tap likes.
                CoreActionType.LIKE -> if (!isLongPress) handleLikeAction(provideContext(), provideLikeInfo())
                // Comment and share run on both taps and long presses.
                CoreActionType.COMMENT -> handleCommentAction(provideContext(), provideCommentInfo())
                // A long press on the flip count is dropped as well; a tap opens the flip menu.
                CoreActionType.FLIP -> if (!isLongPress) handleFlipAction(provideContext(), provideFlipInfo())
                CoreActionType.SHARE -> handleShareAction(provideContext(), provideShareInfo())
                else -> {}
            }
        }
    }
}
