/*
 * Builds the bottom-sheet menus that act on one feed item in a section: the overflow menu, the
 * show-less menu, the report menus and the off-topic picker, plus the usage logging behind them.
 * `showOverflowMenu` is the entry point and opens the other menus from its rows. The show-less and
 * off-topic sheets collect the user's choices in local sets and flags that the row callbacks
 * change, then apply them all when Done is tapped. Many actions post a `FeedItemEvent` on the
 * current user's `itemEvents`, and `observeItemActions` turns those events into snackbars or an
 * undo dialog. An activity that wants that feedback must subscribe through `observeItemActions`
 * and dispose the result.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView

import androidx.activity.viewModels

import flipboard.activities.BaseActivity
import flipboard.gui.ActionDialog
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.Filter

import tracking.UsageTracker

import app.feed.SocialHelper
import app.feed.ActionSheet
import app.feed.SaveImageChecker
import app.feed.ImageSaver
import app.feed.ShareHelper
import app.feed.bindToActivity
import app.feed.linkifyText
import app.feed.formatTopicTitle

import app.R.attr as AttrRes
import app.R.color as ColorRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

import app.settings2.FeatureFlags

import app.util.copyToClipboard
import app.util.format
import app.util.formatTemplate
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeData
import app.util.observeOnMain
import app.util.subscribeOnIo

import rx.ResultSubscriber
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Utility functions for showing menus associated with items displayed in a section.
 */
object SectionItemMenus {
    /**
     * Builds and shows the overflow sheet for one item. Each row appears only when its condition
     * holds, in this order: like, show less, mute, pin, share, flip, view on web, copy link, save
     * image, report, then add and remove for editors. Most clicks log with nav_from
     * "layout_overflow", and the filter is added when it is given.
     */
    @JvmStatic
    fun showOverflowMenu(
        activity: BaseActivity,
        anchor: View,
        item: FeedItem,
        section: Section,
        pageItem: View?,
        shareObject: View?,
        shareSource: Int,
        showLike: Boolean,
        showShare: Boolean,
        showFlip: Boolean,
        scrolling: Boolean,
        promoted: Boolean,
        filterType: Filter?,
    ) {
        // The delegate is lazy, so the activity-scoped view model is only fetched when a like,
        // share or flip click first reads it.
        val viewModel by activity.viewModels<FeedActionsViewModel>()
        // Logs the overflow tap before the sheet is built, so it is recorded even if the user then
        // cancels.
        UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_item_overflow,
            section,
            item,
            null,
        ).submit()
        val sheet = ActionSheet.create(activity)
        // The same reason text is passed on to the show-less sheet, so both sheets carry the same
        // header.
        val reason = buildReasonText(activity, item, section, "layout_overflow")
        if (reason != null) {
            sheet.setHeaderText(reason)
        }
        // Anonymous users never get the like row, even for likeable items.
        val isSignedIn = !FlipboardManager.instance.currentUser.isAnonymous
        // `showLike` lets the caller hide the row even when the item is likeable and the user is
        // signed in.
        if (showLike && item.isLikeable && isSignedIn) {
            val isLiked = item.isLiked
            val nameResId = if (isLiked) StringRes.unlike else StringRes.like
            val iconResId = if (isLiked) DrawableRes.icon_liked else DrawableRes.icon_like
            // A liked item uses a transparent tint override, so the liked icon shows its own
            // colors. An unliked item passes 0, which leaves the sheet's default tint.
            val colorOverride = if (isLiked) android.R.color.transparent else 0
            sheet.addItem(
                nameResId = nameResId,
                iconResId = iconResId,
                iconTintResId = colorOverride,
                onClick = {
                    viewModel.handleLikeAction(
                        SectionNavigation(activity, section, "layout_overflow", filter = filterType),
                        ItemViewHolder.FeedItemViewHolder(item, anchor),
                    )
                },
            )
        }
        // Ad items never get show-less or mute rows. For other items the rows appear when
        // less-like-this is on and the section allows it, or when the item can be muted on its
        // own.
        if (item.flintAd == null && (FlipboardManager.instance.isLessLikeThisEnabled && section.allowsShowLess || item.canMute)) {
            sheet.addItem(
                nameResId = StringRes.show_less,
                iconResId = DrawableRes.icon_show_less,
                onClick = {
                    showLessMenu(
                        activity,
                        item,
                        section,
                        reason,
                        "layout_overflow",
                        filterType,
                    )
                },
            )
            // With the fourth argument true, the mute row is a plain text item that fires at once
            // on tap. So this callback applies the mute right away instead of waiting for a Done
            // button.
            addMuteRow(activity, sheet, item, true) { isMuteDomain, isMuteAuthor ->
                if (isMuteDomain) {
                    // The nav_from value differs from the show-less sheet's, so root-level mutes
                    // can be told apart from mutes made in that sheet.
                    logShowLess(
                        item,
                        section,
                        true,
                        "mute_domain",
                        null,
                        navFrom = "layout_overflow_root",
                        filterType = filterType,
                    )
                    FlipboardManager.instance.currentUser.muteSourceDomain(item.sourceDomain)
                    // Posting `MUTED_ITEM` makes `observeItemActions` show the unmute dialog with
                    // an undo button.
                    FlipboardManager.instance.currentUser.itemEvents.post(UserManager.FeedItemEvent(UserManager.FeedItemAction.MUTED_ITEM, item))
                }
                if (isMuteAuthor) {
                    muteAuthor(item, section, "layout_overflow_root", filterType)
                }
            }
        }
        // The pin row needs the pinned-items flag, a magazine section and edit rights on it.
        if (FeatureFlags.pinnedItemsEnabled && section.isMagazine && section.hasEditPermission(FlipboardManager.instance.currentUser)) {
            sheet.addItem(
                nameResId = if (item.pinned) StringRes.unpin else StringRes.pin,
                iconResId = if (item.pinned) DrawableRes.icon_unpin else DrawableRes.icon_pin,
                onClick = {
                    val callback = PinToggleCallback(item, section, activity)
                    if (!item.pinned) {
                        // Pinning sends the item id to the magazine target. Unpinning sends only
                        // the target, and `PinToggleCallback` handles the result in both cases.
                        FlipboardManager.instance.currentUser.pinItem(section.meta.magazineTarget, item.id, callback)
                    } else {
                        FlipboardManager.instance.currentUser.unpinItem(section.meta.magazineTarget, callback)
                    }
                },
            )
        }
        // Share and flip both need `canShareUrl()`, so the caller's flags can hide these rows but
        // cannot force them on.
        if (showShare && item.canShareUrl()) {
            sheet.addItem(
                nameResId = StringRes.share,
                iconResId = DrawableRes.icon_share,
                onClick = {
                    viewModel.handleShareAction(
                        SectionNavigation(activity, section, "layout_overflow", filter = filterType),
                        SheetConfig.ItemSheetConfig(item),
                    )
                },
            )
        }
        if (showFlip && item.canShareUrl()) {
            sheet.addItem(
                nameResId = StringRes.flip_item,
                iconResId = DrawableRes.icon_flip,
                onClick = {
                    viewModel.handleFlipAction(
                        SectionNavigation(activity, section, "layout_overflow", promoted, filterType),
                        FeedActionsListenerAlt.FeedItemTarget(item, pageItem, null),
                    )
                },
            )
        }
        // View on web and copy link are added for every item, with no condition.
        sheet.addItem(
            nameResId = StringRes.view_on_web,
            iconResId = DrawableRes.icon_web,
            onClick = {
                SocialHelper.openItemSource(activity, item)
                UsageTracker.create(
                    UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.tap_view_on_web,
                    section,
                    item,
                    item.service,
                ).also {
                    // The web tap is logged with the item's service as the extra value, unlike the
                    // other item events here, which pass null.
                    it.set(CommonEventData.nav_from, "layout_overflow")
                    if (filterType != null) {
                        it.set(CommonEventData.filter, filterType)
                    }
                }.submit()
            },
        )
        // Copies the item's source URL and confirms with a toast. No usage event is logged for
        // this row.
        sheet.addItem(
            nameResId = StringRes.copy_link,
            iconResId = DrawableRes.icon_copy_link,
            onClick = {
                activity.copyToClipboard(item.sourceURL)
                activity.toaster.show(activity.getString(StringRes.link_copied))
            },
        )
        // `SaveImageChecker` decides if the item has an image that can be saved. Otherwise the row
        // is left out.
        if (SaveImageChecker.canSaveImage(item)) {
            sheet.addItem(
                nameResId = StringRes.save_image,
                iconResId = DrawableRes.icon_save_image,
                onClick = {
                    ImageSaver.saveImage(activity, item, section)
                },
            )
        }
        // Report is always shown and opens a second sheet from `showReportMenu`.
        sheet.addItem(
            nameResId = StringRes.report,
            iconResId = DrawableRes.icon_report,
            onClick = {
                showReportMenu(
                    activity,
                    item,
                    section,
                    "layout_overflow",
                    filterType,
                )
            },
        )
        // Editors of the section and the item's own author both qualify for the add row, but only
        // editors can remove.
        val privilege = section.hasEditPermission(FlipboardManager.instance.currentUser)
        val isAuthor = item.isAuthor(FlipboardManager.instance.currentUser)
        val superShareObject = ShareHelper.getMagazineTarget3(section, item)
        // With no magazine target from `ShareHelper`, neither the add nor the remove row appears,
        // even for editors.
        if ((privilege || isAuthor) && superShareObject != null) {
            // Group sections label the same add action "add to group" instead of "add to
            // magazine".
            val addNameResId = if (section.isGroup) StringRes.add_to_group else StringRes.add_to_magazine
            sheet.addItem(
                nameResId = addNameResId,
                iconResId = DrawableRes.icon_add,
                onClick = {
                    SocialHelper.addToMagazine(activity, item, section)
                },
            )
            // Status items never get the remove row, even for editors.
            if (privilege && !item.isStatus) {
                sheet.addItem(
                    nameResId = StringRes.remove_from_magazine,
                    iconResId = DrawableRes.icon_remove,
                    onClick = {
                        SocialHelper.removeFromMagazine(
                            item,
                            section,
                            UsageEvent.MethodEventData.overflow_menu,
                            "layout_overflow",
                        )
                    },
                )
            }
        }
        // Shown only after every row is added, so the sheet opens with its full list.
        sheet.show()
    }

    /**
     * Returns the linkified reason an item was shown, or null. System sections, ad items, a
     * missing reason and a reason with no text all give null. The item's own reason wins and the
     * section meta reason is the fallback. Tapping a linked span opens that section, tagged with
     * `navFrom`.
     */
    fun buildReasonText(
        activity: BaseActivity,
        item: FeedItem,
        section: Section,
        navFrom: String,
    ): CharSequence? {
        val isSystemSection = section.isSystemSection
        val isAdItem = item.flintAd != null
        var reasonText: CharSequence? = null
        if (!isSystemSection && !isAdItem) {
            val reason = item.reason ?: section.meta.reason
            if (reason != null) {
                val text = reason.text
                if (text != null) {
                    // Links that `toValidSectionLink` rejects are dropped. If `sectionLinks` is
                    // null, null is passed and the text is linkified with no links.
                    val sectionLinks = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
                    reasonText =
                        text.linkifyText(
                            sectionLinks,
                            activity.getThemeData(AttrRes.textColorPrimary),
                            null,
                            true,
                        ) { sectionLink ->
                            SectionLauncher.fromLink(sectionLink).open(activity, navFrom)
                        }
                }
            }
        }
        return reasonText
    }

    /**
     * Shows the top-level report sheet. Its rows either submit a report directly (paywall) or open
     * another sheet or confirmation. Cancelling the sheet logs a report event with success 0 and
     * no type.
     */
    fun showReportMenu(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filterType: Filter? = null,
    ) {
        // Logs the report tap as soon as the menu opens, whether or not a report is made.
        UsageTracker.create(
            UsageEvent.EventCategory.item,
            UsageEvent.EventAction.tap_report,
            section,
            feedItem,
            null,
        ).also {
            it.set(CommonEventData.nav_from, navFrom)
            if (filterType != null) {
                it.set(CommonEventData.filter, filterType)
            }
        }.submit()
        val sheet = ActionSheet.create(activity)
        val isSystemSection = section.isSystemSection
        val isAdItem = feedItem.flintAd != null
        // System sections and ads get the sheet without a title.
        if (!isSystemSection && !isAdItem) {
            sheet.setTitle(StringRes.report_title)
        }
        // Missing ids and titles become empty strings, so every related topic still gets a row.
        val relatedTopics =
            feedItem.relatedTopics.map { sectionLink ->
                RelatedTopic(sectionLink.remoteid.orEmpty(), sectionLink.title.orEmpty())
            }
        // The off-topic row only appears when the item has at least one related topic to pick
        // from.
        if (relatedTopics.isNotEmpty()) {
            sheet.addItem(
                nameResId = StringRes.report_off_topic,
                onClick = { showTopicsMenu(activity, feedItem, section, navFrom, relatedTopics) },
            )
        }
        // The paywall row is hidden when the item is already marked as paywalled. Tapping it logs
        // a successful "paywall" report and posts `REPORT_PAYWALL`, which `observeItemActions`
        // shows as a "reported" snackbar.
        if (!feedItem.paywall) {
            sheet.addItem(
                nameResId = StringRes.report_paywall,
                onClick = {
                    logReport(feedItem, section, true, "paywall", navFrom, filterType)
                    FlipboardManager.instance.currentUser.itemEvents.post(
                        UserManager.FeedItemEvent(UserManager.FeedItemAction.REPORT_PAYWALL, feedItem),
                    )
                },
            )
        }
        // Intrusive, offensive, nsfw and objectionable all go through `showFeedbackOptions` with
        // the row label as its text. The string after it is the type that gets logged.
        sheet.addItem(
            nameResId = StringRes.report_intrusive,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_intrusive),
                    "intrusive",
                    filterType = filterType,
                )
            },
        )
        // The misleading row does not report directly. It opens `showReportDialog`, a sheet with
        // spam and not-relevant choices.
        sheet.addItem(
            nameResId = StringRes.report_misleading,
            onClick = { showReportDialog(activity, feedItem, section, navFrom, filterType) },
        )
        sheet.addItem(
            nameResId = StringRes.report_offensive,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_offensive),
                    "offensive",
                    filterType = filterType,
                )
            },
        )
        sheet.addItem(
            nameResId = StringRes.report_nsfw,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_nsfw),
                    "nsfw",
                    filterType = filterType,
                )
            },
        )
        sheet.addItem(
            nameResId = StringRes.report_objectionable,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_objectionable),
                    "objectionable",
                    filterType = filterType,
                )
            },
        )
        // Cancel logs success 0 with a null type. The same logging is used by `showReportDialog`.
        sheet.setOnCancelListener {
            logReport(feedItem, section, false, null, navFrom, filterType)
        }
        sheet.show()
    }

    /**
     * A second-level report sheet for the misleading row. Spam passes true as the duplicate flag
     * and not-relevant passes false. Both then go through the same confirmation and logging path.
     */
    internal fun showReportDialog(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filterType: Filter?,
    ) {
        val sheet = ActionSheet.create(activity)
        sheet.addItem(
            nameResId = StringRes.report_spam,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_spam),
                    "spam",
                    true,
                    filterType,
                )
            },
        )
        sheet.addItem(
            nameResId = StringRes.report_not_relevant,
            onClick = {
                showFeedbackOptions(
                    activity,
                    feedItem,
                    section,
                    navFrom,
                    activity.getString(StringRes.report_not_relevant),
                    "not_relevant",
                    false,
                    filterType,
                )
            },
        )
        sheet.setOnCancelListener {
            logReport(feedItem, section, false, null, navFrom, filterType)
        }
        sheet.show()
    }

    /**
     * Shows a report confirmation through `SocialHelper.ReportHelper`. The first callback logs a
     * successful report with `usageType` and the second logs a failed one. `duplicate` defaults to
     * true and is passed to the confirmation unchanged.
     */
    internal fun showFeedbackOptions(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        reportOptionText: String,
        usageType: String,
        duplicate: Boolean = true,
        filterType: Filter? = null,
    ) {
        SocialHelper.ReportHelper.showReportConfirmation(
            activity,
            section,
            feedItem,
            reportOptionText,
            duplicate,
            {
                logReport(feedItem, section, true, usageType, navFrom, filterType)
            },
            {
                logReport(feedItem, section, false, usageType, navFrom, filterType)
            },
        )
    }

    // Shared for all "Show less" menu options
    fun logShowLess(
        feedItem: FeedItem,
        section: Section,
        didSucceed: Boolean,
        method: String,
        target: String?,
        navFrom: String?,
        filterType: Filter? = null,
    ) {
        // Every show-less action is logged as one `show_less` event. `method` tells the kinds
        // apart, for example "mute_domain", "not_interesting", "off_topic" or "show_less" for a
        // cancel.
        val event =
            UsageTracker.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.show_less,
                section,
                feedItem,
                null,
            )
        // Success is stored as 1 or 0, not as a boolean.
        event.set(
            CommonEventData.success,
            if (didSucceed) 1 else 0,
        )
        event.set(CommonEventData.method, method)
        event.set(CommonEventData.nav_from, navFrom)
        // An empty target is left out, so a Done with no topics selected logs no target_id rather
        // than an empty string.
        if (!target.isNullOrEmpty()) {
            event.set(CommonEventData.target_id, target)
        }
        if (filterType != null) {
            event.set(CommonEventData.filter, filterType)
        }
        event.submit()
    }

    /**
     * Logs one `report` event. Unlike `logShowLess`, the type is always written to target_id, even
     * when it is null, as on cancel.
     */
    internal fun logReport(
        feedItem: FeedItem,
        section: Section,
        didSucceed: Boolean,
        usageType: String?,
        navFrom: String?,
        filterType: Filter?,
    ) {
        val event =
            UsageTracker.create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.report,
                section,
                feedItem,
                null,
            )
        event.set(
            CommonEventData.success,
            if (didSucceed) 1 else 0,
        )
        event.set(CommonEventData.nav_from, navFrom)
        // The report type goes in target_id, for example "spam" or "paywall".
        event.set(CommonEventData.target_id, usageType)
        if (filterType != null) {
            event.set(CommonEventData.filter, filterType)
        }
        event.submit()
    }

    /**
     * Shows the show-less sheet. When less-like-this is on and the section allows it, the sheet
     * gets the full topic, board and mute options. Otherwise it only gets a mute toggle row. In
     * the mute-only path, choices are kept in local flags and applied on Done. Cancelling in
     * either path logs a failed "show_less".
     */
    fun showLessMenu(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        reason: CharSequence?,
        navFrom: String,
        filterType: Filter? = null,
    ) {
        UsageTracker
            .create(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.tap_show_less,
                section,
                feedItem,
                null,
            ).also {
                it.set(CommonEventData.nav_from, navFrom)
                if (filterType != null) {
                    it.set(CommonEventData.filter, filterType)
                }
            }.submit()
        val sheet = ActionSheet.create(activity)
        if (reason != null) {
            sheet.setHeaderText(reason)
        }
        // This is the same flag check as in the overflow menu. When it fails, the sheet was opened
        // only because the item can be muted.
        if (FlipboardManager.instance.isLessLikeThisEnabled && section.allowsShowLess) {
            addLessLikeThisOptions(sheet, activity, feedItem, section, navFrom)
        } else {
            // These flags are captured by the row callback and the Done listener. Toggling a row
            // only updates them, and nothing is muted until Done.
            var isMuteDomain = false
            var isMuteAuthor = false
            // With false, the row is a toggle. A second tap reports false again, which clears the
            // flag before Done.
            addMuteRow(activity, sheet, feedItem, false) { didMuteDomain, didMuteAuthor ->
                isMuteDomain = didMuteDomain
                isMuteAuthor = didMuteAuthor
            }
            sheet.setOnDoneClickListener {
                if (isMuteDomain) {
                    logShowLess(
                        feedItem,
                        section,
                        true,
                        "mute_domain",
                        null,
                        navFrom = navFrom,
                    )
                    FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
                    FlipboardManager.instance.currentUser.itemEvents.post(UserManager.FeedItemEvent(UserManager.FeedItemAction.MUTED_ITEM, feedItem))
                }
                if (isMuteAuthor) {
                    // Here `muteAuthor` gets no filter, so this path logs mute_profile without
                    // one.
                    muteAuthor(feedItem, section, navFrom)
                }
                // The sheet is dismissed by hand because the Done listener replaces the default
                // close.
                sheet.dismiss()
            }
        }
        sheet.setOnCancelListener {
            logShowLess(
                feedItem,
                section,
                false,
                "show_less",
                null,
                navFrom = navFrom,
            )
        }
        sheet.show()
    }

    /**
     * Fills a show-less sheet with topic, board, follow and mute rows and sets the Done action
     * that applies them. The state is kept in the local sets and vars below, and the callbacks of
     * the rows and of the async loads change it. Done reads it at tap time, so rows added after a
     * network reply still count. One of three paths is chosen: board lookup, board info lookup, or
     * local rows only.
     */
    private fun addLessLikeThisOptions(
        sheet: ActionSheet,
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
    ) {
        // Board subsections chosen for removal from the matched board.
        val selectedSubsections = mutableSetOf<FeedSectionLink>()
        // Topics whose mute button was toggled on. On Done they are sent with the board removal
        // call.
        val topicsToMute = mutableSetOf<FeedSectionLink>()
        // Followed sections the user chose to unfollow.
        val followedSections = mutableSetOf<Section>()
        // Topics marked "show less". Each one gets its own lessLikeThis call on Done.
        val selectedTopics = mutableSetOf<FeedSectionLink>()
        var isMuteDomain = false
        var isMuteAuthor = false
        // -1 means no board version is known yet. While it stays -1, Done skips the board removal
        // call, and topic rows get no mute button.
        var boardVersion = -1
        var matchedBoardId: String? = null
        val reason = feedItem.reason
        val sectionLinks = reason?.sectionLinks
        // `== true` turns a null link list into false, so an item without a reason never takes the
        // board path.
        val hasTopic = sectionLinks?.any { it.feedType == "topic" } == true
        val boardLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        // Board links never get a row of their own. With no reason the list is empty, so only
        // related-topic and mute rows can appear.
        val displayedSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        // The board path needs both a board link and at least one topic link in the reason.
        if (boardLink != null && hasTopic) {
            sheet.setLoading(true)
            FlipboardManager.instance.flapClient
                .getBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    sheet.setLoading(false)
                    // Boards with an empty board id or remote id are dropped before matching. For
                    // example, results with board ids "b1", null and "b3" keep only "b1" and "b3"
                    // for the match against the board link's remoteid.
                    val updatedBoards = response.results.filter { !(it.boardId.isNullOrEmpty() || it.remoteid.isEmpty()) }
                    val matchingBoard = updatedBoards.firstOrNull { it.remoteid == boardLink.remoteid }
                    // If no board matches, no displayed link gets a row. Only the related-topic
                    // and mute rows added in `doFinally` appear.
                    if (matchingBoard != null) {
                        boardVersion = matchingBoard.version
                        matchedBoardId = matchingBoard.boardId
                        for (sectionLink in displayedSectionLinks) {
                            // Links that are subsections of the matched board can be removed from it
                            if (matchingBoard.subsections.any { it.remoteid == sectionLink.remoteid }) {
                                addBoardSubsectionRow(sheet, activity, sectionLink, selectedSubsections)
                            } else {
                                addSectionFollowRows(activity, sheet, followedSections, sectionLink)
                            }
                        }
                    }
                }.unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    sheet.setLoading(false)
                    addRelatedTopicRows(
                        activity,
                        sheet,
                        feedItem,
                        selectedTopics,
                        topicsToMute,
                        displayedSectionLinks,
                        boardVersion != -1 && matchedBoardId != null,
                    )
                    // The mute row is added last, after the topic rows, so it stays at the bottom
                    // of the sheet.
                    addMuteRow(activity, sheet, feedItem, false) { muteDomainDidChange, muteAuthorDidChange ->
                        isMuteDomain = muteDomainDidChange
                        isMuteAuthor = muteAuthorDidChange
                    }
                }.subscribe(ResultSubscriber())
        } else if (FlipboardManager.instance.isTopicMutingEnabled) {
            sheet.setLoading(true)
            FlipboardManager.instance.flapClient.client
                .getBoardInfo(section.boardId)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    sheet.setLoading(false)
                    // An empty result gives version 0, not -1, and `matchedBoardId` is the
                    // section's board id. So Done can still send a removal with version 0 when the
                    // section has a board id.
                    val tocSection: TocSection? = response.results.firstOrNull()
                    matchedBoardId = section.boardId
                    val version = tocSection?.version ?: 0
                    boardVersion = version
                    addSectionRows(
                        displayedSectionLinks,
                        activity,
                        sheet,
                        feedItem,
                        selectedTopics,
                        topicsToMute,
                        followedSections,
                        { muteDomainDidChange ->
                            isMuteDomain = muteDomainDidChange
                        },
                        { muteAuthorDidChange ->
                            isMuteAuthor = muteAuthorDidChange
                        },
                        version != -1 && matchedBoardId != null,
                    )
                }.unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    sheet.setLoading(false)
                }.subscribe(ResultSubscriber())
        } else {
            addSectionRows(
                displayedSectionLinks,
                activity,
                sheet,
                feedItem,
                selectedTopics,
                topicsToMute,
                followedSections,
                { muteDomainDidChange ->
                    isMuteDomain = muteDomainDidChange
                },
                { muteAuthorDidChange ->
                    isMuteAuthor = muteAuthorDidChange
                },
                false,
            )
        }
        // Applies everything selected when Done is tapped. Board removals go in one call,
        // unfollows and per-topic lessLikeThis calls are made one by one, then the events are
        // logged. The item's URL is always sent as less-like-this and `DISINTEREST` is always
        // posted, even when nothing was selected.
        sheet.setOnDoneClickListener {
            val boardId = matchedBoardId
            // Board removal needs a known version and board id and at least one subsection or
            // topic chosen. Otherwise no request is sent.
            if (boardVersion != -1 && boardId != null) {
                val subsectionsToRemove = selectedSubsections.map { it.remoteid }
                val topicsToRemove = topicsToMute.map { it.remoteid }
                if (subsectionsToRemove.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                    FlipboardManager.instance.flapClient.client
                        .removeFromBoard(boardId, subsectionsToRemove, topicsToRemove, boardVersion)
                        .subscribeOnIo()
                        .subscribe(ResultSubscriber())
                }
            }
            for (followedSection in followedSections) {
                val user = FlipboardManager.instance.currentUser
                val values = followedSection.adMetricValues
                // Each unfollow passes the section's ad metric unfollow value, which is null when
                // the section has no metric values.
                user.unfollowSection(followedSection, true, navFrom, values?.unfollow, null)
            }
            for (topic in selectedTopics) {
                FlipboardManager.instance.flapClient.client
                    .lessLikeThis("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOnIo()
                    .subscribe(ResultSubscriber())
            }
            // The logged target is the selected topics' remoteids.
            val topicIds = selectedTopics.joinToString(",") { it.remoteid.orEmpty() }
            // Logged with success 0 when no topic was chosen. The empty target is then left out by
            // `logShowLess`.
            logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", topicIds, navFrom)
            if (isMuteDomain) {
                logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
                FlipboardManager.instance.currentUser.itemEvents.post(UserManager.FeedItemEvent(UserManager.FeedItemAction.MUTED_ITEM, feedItem))
            }
            if (isMuteAuthor) {
                muteAuthor(feedItem, section, navFrom)
            }
            // The item URL is marked less-like-this on every Done, whatever rows were toggled.
            FlipboardManager.instance.flapClient.client
                .lessLikeThis("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(ResultSubscriber())
            // Posting `DISINTEREST` makes `observeItemActions` show the "reported" snackbar.
            FlipboardManager.instance.currentUser.itemEvents.post(
                UserManager.FeedItemEvent(UserManager.FeedItemAction.DISINTEREST, feedItem),
            )
            sheet.dismiss()
        }
    }

    /**
     * A related topic as used by the off-topic sheet. Missing values from the source link are
     * already replaced by empty strings. It is not a data class, so the selection set compares
     * instances.
     */
    class RelatedTopic(
        val remoteId: String,
        val title: String,
    )

    /**
     * Shows the off-topic picker. Rows stay open when tapped and only add their topic to the
     * selection. Tapping a row again adds nothing, and nothing removes it before Done. Done logs
     * an "off_topic" show-less event and flags the item once per chosen topic.
     */
    internal fun showTopicsMenu(
        activity: BaseActivity,
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        relatedTopics: List<RelatedTopic>,
    ) {
        val selectedTopics = mutableSetOf<RelatedTopic>()
        val sheet = ActionSheet.create(activity)
        sheet.setTitle(StringRes.off_topic_title)
        relatedTopics.forEach { relatedTopic ->
            val topicTitle = relatedTopic.title
            val itemOverflowMenu = activity.resources.getString(StringRes.off_topic_format, topicTitle)
            val itemTitle = format(itemOverflowMenu)
            sheet.addTextItem(
                itemTitle = itemTitle,
                dismissOnClick = false,
                onClick = { selectedTopics.add(relatedTopic) },
            )
        }
        sheet.setOnDoneClickListener {
            // Titles are joined with commas, for example "Sports,News". Done with no selection
            // logs success 0 and no target.
            val topicsTitle = selectedTopics.map { it.title }.joinToString(",")
            logShowLess(feedItem, section, selectedTopics.isEmpty().not(), "off_topic", topicsTitle, navFrom, null)
            selectedTopics.forEach { relatedTopic ->
                val type = if (section.isGroup) "reportGroupPost" else "offtopic"
                FlipboardManager.instance.flapClient.client
                    .flagItem(feedItem.socialActivityId, relatedTopic.remoteId, feedItem.sourceURL, type)
                    .subscribeOnIo()
                    .subscribe(ResultSubscriber())
            }
            // `OFF_TOPIC` is posted only when something was chosen, so an empty Done shows no
            // snackbar.
            if (selectedTopics.isNotEmpty()) {
                FlipboardManager.instance.currentUser.itemEvents.post(
                    UserManager.FeedItemEvent(UserManager.FeedItemAction.OFF_TOPIC, feedItem),
                )
            }
            sheet.dismiss()
        }
        sheet.show()
    }

    /**
     * Adds a row for each related topic of the item that is not already listed in
     * `displayedSectionLinks`, matched by remoteid. For example, related topics A, B and C with B
     * already shown give rows for A and C only. Each row's select toggle updates `selectedTopics`.
     */
    private fun addRelatedTopicRows(
        activity: BaseActivity,
        sheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        displayedSectionLinks: List<FeedSectionLink>,
        isTopicSelectable: Boolean,
    ) {
        val relatedTopics = feedItem.relatedTopics
        val remainingTopics = mutableListOf<FeedSectionLink>()
        relatedTopics.forEach { sectionLink ->
            // remove related topics that are displayed in the buttons above
            val isNotDisplayed = displayedSectionLinks.none { displayed -> displayed.remoteid == sectionLink.remoteid }
            if (isNotDisplayed) {
                remainingTopics.add(sectionLink)
            }
        }
        remainingTopics.forEach { sectionLink ->
            val title = formatTopicTitle(sectionLink.title.orEmpty())
            val row =
                buildTopicRow(
                    activity,
                    sheet,
                    title,
                    StringRes.show_less_topic,
                    StringRes.undo,
                    isTopicSelectable,
                    { isSelected ->
                        if (isSelected) {
                            selectedTopics.add(sectionLink)
                        } else {
                            selectedTopics.remove(sectionLink)
                        }
                    },
                    { isMuted ->
                        if (isMuted) {
                            topicsToMute.add(sectionLink)
                        } else {
                            topicsToMute.remove(sectionLink)
                        }
                    },
                )
            sheet.addCustomView(row)
        }
    }

    /**
     * Adds at most one mute row. A domain row is added when the item can be muted. Otherwise an
     * author row is added when author details are complete, first taken from the item and then
     * from its author section link. If neither holds, no row is added. With `useGregorForNoSelect`
     * true the row is a tap-once text item. Otherwise it is a toggle that reports each state
     * change. The callback's unused flag is always false.
     */
    private fun addMuteRow(
        activity: BaseActivity,
        sheet: ActionSheet,
        feedItem: FeedItem,
        useGregorForNoSelect: Boolean,
        onSelectChanged: (isMuteDomain: Boolean, isMuteAuthor: Boolean) -> Unit,
    ) {
        if (feedItem.canMute) {
            val mutedSource = activity.getString(StringRes.mute_domain, feedItem.sourceDomain)
            val title = format(mutedSource)
            if (useGregorForNoSelect) {
                sheet.addTextItem(
                    itemTitle = title,
                    startIcon = activity.getDrawableCompat(DrawableRes.icon_mute),
                    onClick = {
                        onSelectChanged(true, false)
                    },
                )
            } else {
                val row =
                    buildTopicRow(activity, sheet, title, StringRes.mute, StringRes.muted, onTopicSelected = { isSelected ->
                        onSelectChanged(isSelected, false)
                    })
                sheet.addCustomView(row)
            }
        } else {
            val title: String?
            val canMuteAuthor: Boolean
            // An author needs a display name, a service and either a username or a user id. This
            // matches what `muteAuthor` needs to build its link.
            if (feedItem.authorDisplayName != null && feedItem.service != null &&
                (feedItem.authorUsername != null || feedItem.userid != null)
            ) {
                title = feedItem.authorDisplayName
                canMuteAuthor = true
            } else {
                val authorSectionLink = feedItem.authorSectionLink
                if (authorSectionLink != null && authorSectionLink.authorDisplayName != null && authorSectionLink.service != null &&
                    (authorSectionLink.authorUsername != null || authorSectionLink.userID != null)
                ) {
                    title = authorSectionLink.authorDisplayName
                    canMuteAuthor = true
                } else {
                    title = null
                    canMuteAuthor = false
                }
            }
            if (canMuteAuthor) {
                // The author row uses the same string resource as the domain row, filled with the
                // author's name instead of a domain.
                val itemTitle = activity.getString(StringRes.mute_domain, title)
                if (useGregorForNoSelect) {
                    sheet.addTextItem(
                        itemTitle = itemTitle,
                        startIcon = activity.getDrawableCompat(DrawableRes.icon_mute),
                        onClick = {
                            onSelectChanged(false, true)
                        },
                    )
                } else {
                    val row =
                        buildTopicRow(activity, sheet, itemTitle, StringRes.mute, StringRes.muted, onTopicSelected = { isSelected ->
                            onSelectChanged(false, isSelected)
                        })
                    sheet.addCustomView(row)
                }
            }
        }
    }

    /**
     * Adds a toggle row for a board subsection. Selecting it adds the link to
     * `selectedSubsections` and deselecting removes it, so Done only removes the links still
     * selected.
     */
    private fun addBoardSubsectionRow(
        sheet: ActionSheet,
        activity: BaseActivity,
        sectionLink: FeedSectionLink,
        selectedSubsections: MutableSet<FeedSectionLink>,
    ) {
        val title = formatTopicTitle(sectionLink.title.orEmpty())
        val row =
            buildTopicRow(activity, sheet, title, StringRes.remove_from_board, StringRes.undo, onTopicSelected = { isSelected ->
                if (isSelected) {
                    selectedSubsections.add(sectionLink)
                } else {
                    selectedSubsections.remove(sectionLink)
                }
            })
        sheet.addCustomView(row)
    }

    /**
     * Adds an unfollow toggle for a link only when the current user follows a section with the
     * same remote id. Otherwise no row is added. Topic sections get the formatted topic title.
     */
    private fun addSectionFollowRows(
        activity: BaseActivity,
        sheet: ActionSheet,
        followedSections: MutableSet<Section>,
        sectionLink: FeedSectionLink,
    ) {
        val userSections = FlipboardManager.instance.currentUser.sections
        val normalSection = userSections.firstOrNull { it.remoteId == sectionLink.remoteid }
        if (normalSection != null) {
            var title: CharSequence = sectionLink.title.orEmpty()
            if (normalSection.isTopic) {
                title = formatTopicTitle(title)
            }
            val row =
                buildTopicRow(
                    activity,
                    sheet,
                    title,
                    StringRes.unfollow,
                    StringRes.unfollowed,
                    onTopicSelected = { isSelected ->
                        if (isSelected) {
                            followedSections.add(normalSection)
                        } else {
                            followedSections.remove(normalSection)
                        }
                    },
                )
            sheet.addCustomView(row)
        }
    }

    /**
     * Row set used when no board matched directly: unfollow rows for displayed links, then
     * related-topic rows, then a toggle mute row. The mute callback passes both flags to the two
     * setters, so one toggle resets the other flag to false.
     */
    internal fun addSectionRows(
        displayedSectionLinks: List<FeedSectionLink>,
        activity: BaseActivity,
        sheet: ActionSheet,
        feedItem: FeedItem,
        selectedTopics: MutableSet<FeedSectionLink>,
        topicsToMute: MutableSet<FeedSectionLink>,
        followedSections: MutableSet<Section>,
        onMuteDomainChange: (Boolean) -> Unit,
        onMuteAuthorChange: (Boolean) -> Unit,
        isSelectable: Boolean,
    ) {
        for (sectionLink in displayedSectionLinks) {
            addSectionFollowRows(activity, sheet, followedSections, sectionLink)
        }
        addRelatedTopicRows(
            activity,
            sheet,
            feedItem,
            selectedTopics,
            topicsToMute,
            displayedSectionLinks,
            isSelectable,
        )
        addMuteRow(activity, sheet, feedItem, false) { muteDomain, muteAuthor ->
            onMuteDomainChange(muteDomain)
            onMuteAuthorChange(muteAuthor)
        }
    }

    /**
     * Subscribes to the current user's item events for as long as the activity is bound and shows
     * feedback for each action. The caller owns the returned `Disposable`.
     */
    fun observeItemActions(
        activity: BaseActivity,
        contentView: View,
    ): Disposable {
        val user = FlipboardManager.instance.currentUser
        return user.itemEvents
            .events()
            .bindToActivity(activity)
            .subscribe { event ->
                when (event.action) {
                    // Disinterest, off-topic and paywall reports all share the same "reported"
                    // snackbar.
                    UserManager.FeedItemAction.DISINTEREST, UserManager.FeedItemAction.OFF_TOPIC,
                    UserManager.FeedItemAction.REPORT_PAYWALL,
                    -> ShareHelper.showSnackbarWithCallback(contentView, activity, StringRes.reported, null)
                    UserManager.FeedItemAction.FLAGGED_ITEM -> ShareHelper.showSnackbarWithCallback(contentView, activity, StringRes.report_flagged, null)
                    // The dialog names the muted domain. Undo unmutes it and posts
                    // `UNMUTED_SOURCE`, which this `when` ignores, so the undo does not open
                    // another dialog.
                    UserManager.FeedItemAction.MUTED_ITEM -> {
                        val message = formatTemplate(activity.getString(StringRes.unmute_title), event.item.sourceDomain)
                        val moreInfo = formatTemplate(activity.getString(StringRes.unmute_message), event.item.sourceDomain)
                        val dialog =
                            ActionDialog.create(
                                context = activity,
                                title = message,
                                displayMessage = moreInfo,
                            )
                        dialog.setPositiveButton(StringRes.ok)
                        dialog.setNegativeButton(StringRes.undo) {
                            user.unmuteDomains(listOf(event.item.sourceDomain))
                            user.itemEvents.post(
                                UserManager.FeedItemEvent(UserManager.FeedItemAction.UNMUTED_SOURCE, event.item),
                            )
                        }
                        dialog.show()
                    }
                    else -> Unit
                }
            }
    }

    /**
     * Mutes an item's author using a link built from the item's own author fields, or else the
     * item's author section link. If neither exists nothing happens, not even logging. If the link
     * has a user id and the user follows that user's section, the section is also unfollowed. The
     * mute is logged as a successful mute_profile show-less.
     */
    private fun muteAuthor(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        filterType: Filter? = null,
    ) {
        val links =
            if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
                FeedSectionLink().apply {
                    userID = feedItem.userid
                    username = feedItem.authorUsername
                    title = feedItem.authorDisplayName
                    service = feedItem.service
                }
            } else {
                feedItem.authorSectionLink
            }
        links?.let {
            val userManager = FlipboardManager.instance.currentUser
            userManager.muteAuthor(it)
            val userID = it.userID
            if (userID != null) {
                // The user section id comes from `Section.userSectionId`. Only a section that is
                // followed is unfollowed.
                val userSection = userManager.getSectionById(Section.userSectionId(userID))
                if (userSection != null && userSection.isFollowed) {
                    userManager.unfollowSection(
                        userSection,
                        true,
                        navFrom,
                        null,
                        null,
                    )
                }
            }
            logShowLess(
                feedItem,
                section,
                true,
                UsageEvent.MethodEventData.mute_profile.name,
                null,
                navFrom = navFrom,
                filterType = filterType,
            )
        }
    }

    /**
     * Inflates one toggle row and returns it without adding it to the sheet. The selection is kept
     * in the view's own `isSelected`. Each tap flips it, turns the title brand red or back to the
     * primary text color, swaps the button label, and only then calls `onTopicSelected` with the
     * new state.
     */
    private fun buildTopicRow(
        activity: BaseActivity,
        sheet: ActionSheet,
        topicTitle: CharSequence,
        unselectedButtonText: Int,
        selectedButtonText: Int,
        showMuteDomain: Boolean = false,
        onTopicSelected: (Boolean) -> Unit,
        onMuteDomainChange: ((Boolean) -> Unit)? = null,
    ): View {
        val view = sheet.inflate(LayoutRes.disinterest_topic_row)
        val titleView = view.findViewById<TextView>(IdRes.topic_name)
        titleView.text = topicTitle
        val muteButton = view.findViewById<TextView>(IdRes.topic_disinterest_topic_mute)
        // The mute button shows only when topic muting is on and the caller asks for it. Otherwise
        // it is hidden, and `onMuteDomainChange` is never called.
        if (FlipboardManager.instance.isTopicMutingEnabled && showMuteDomain) {
            muteButton.setOnClickListener {
                // The mute state is kept in the button's own `isSelected` flag, and the label
                // switches between the muted and mute strings.
                muteButton.isSelected = !muteButton.isSelected
                muteButton.text =
                    activity.getString(
                        if (muteButton.isSelected) StringRes.muted else StringRes.mute,
                    )
                onMuteDomainChange?.invoke(muteButton.isSelected)
            }
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }
        val buttonText = view.findViewById<TextView>(IdRes.topic_select)
        buttonText.setText(unselectedButtonText)
        buttonText.setOnClickListener {
            // The flag is flipped before it is read, so the first tap reports true and a second
            // tap reports false.
            view.isSelected = !view.isSelected
            val isSelected = view.isSelected
            if (isSelected) {
                val selectedColor = activity.getColorCompat(ColorRes.brand_red)
                titleView.setTextColor(selectedColor)
                buttonText.text = activity.resources.getString(selectedButtonText)
            } else {
                val textColor = activity.getThemeData(AttrRes.textColorPrimary)
                titleView.setTextColor(textColor)
                buttonText.text = activity.resources.getString(unselectedButtonText)
            }
            onTopicSelected(isSelected)
        }
        return view
    }
}
