/*
 * Shows a bottom-sheet switcher for a section: a header with title, avatar, description, follow
 * and options controls, above a vertical list of rows. The list lives on the first page of a
 * ViewFlipper, and editing screens are pushed on as later pages. The init block picks one branch
 * by section kind and starts Rx chains that fetch on IO, build rows on the computation scheduler,
 * and hand them to the shared adapter on the main thread. Board source edits go through the
 * companion's requestBoards, whose completion rebuilds the rows. Nothing is visible until show()
 * puts the flipper into the dialog.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed.AdLauncher
import app.feed.prefixWithHashmark
import app.toc.SectionMenu
import app.util.StringFormatter
import util.normalize
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import bag.BagBoardSources
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.SwipeableBottomSheetDialog
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.board.showMagazineOptions
import flipboard.gui.board.showSectionOptions
import flipboard.io.SectionPermissions
import flipboard.model.BoardsResponse
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R
import rx.ResultSubscriber
import rx.ResultValue
import tracking.UsageTracker
import search.SearchPanel

/**
 * mainSection is parentSection when given, otherwise section. subsections and onSubsectionSelected
 * are read only in the topic branch, and only when parentSection is also non-null.
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
)
{
    /**
     * Root view handed to the dialog. Child 0 is the inflated content; addAndShowView pushes more
     * pages and resetFlipper pops back to child 0.
     */
    private val contentFlipper = ViewFlipper(activity)
    /**
     * A root is passed, so the layout is attached as the flipper's first child and the returned
     * view is the flipper itself. The lookups below search inside it.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.fast_section_switcher_content, contentFlipper)
    private val headerView: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val contentList: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val dialog = SwipeableBottomSheetDialog(activity)
    /**
     * Every loader below replaces the adapter's items as a whole, so whichever request finishes
     * last decides what the list shows.
     */
    private val adapter = SectionAdapter()

    private val mainSection = parentSection ?: section

    init {
        contentList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        contentList.adapter = adapter

        // Topics get a hashmark prefix. A null displayTitle stays null through the safe call.
        val title = if (mainSection.isTopic) {
            mainSection.displayTitle?.prefixWithHashmark()
        } else {
            mainSection.displayTitle
        }

        headerView.setTitle(title)

        // True only when the section is a magazine, the user has a magazine with that target, and
        // its author uid equals the current user's uid. If no magazine is found, null == true
        // gives false.
        val isOwnMagazine = mainSection.isMagazine &&
            FlipboardManager.instance.currentUser.getMagazineByTarget(mainSection.meta.magazineTarget)?.let {
                FlipboardManager.instance.currentUser.uid == it.author.userid
            } == true

        // The callback dismisses the dialog after a follow action.
        headerView.setFollowSection(mainSection) { dialog.dismiss() }
        // Dynamic feeds never show options. Other sections show them when editable, owned, or when
        // SectionPermissions reports that options can be shown.
        headerView.setOptionsButtonVisibility(
            !mainSection.meta.dynamicFeed &&
                (mainSection.isEditable || isOwnMagazine || SectionPermissions.canShowOptions(mainSection))
        )
        // Each click builds a new popup: section options or magazine options at most, then the
        // shared section menu, then it is shown.
        headerView.setOnOptionsClick { view ->
            val popup = PopupMenuWrapper(activity, view)
            // && binds tighter than ||, so a board always takes this branch, while a topic needs a
            // Flipboard account and must be followed.
            if (
                !FlipboardManager.instance.currentUser.isFlipboardAccountMissing && mainSection.isTopic && mainSection.isFollowed
                    || mainSection.isBoard
            ) {
                showSectionOptions(popup, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher")
                    { dialog.dismiss() }
            } else if (mainSection.isMagazine) {
                showMagazineOptions(popup, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher")
                    { dialog.dismiss() }
            }
            // Appended in every case, so the popup is never empty even when neither branch above
            // matched.
            SectionMenu.showSectionMenu(popup, activity, mainSection,
                UsageEvent.MethodEventData.overflow_menu,
                "fast_section_switcher", true, false) { dialog.dismiss() }
            popup.show()
        }

        val ur = FlipboardManager.instance.currentUser
        // May be null. Then the avatar URL and the name passed to the content description are null
        // too.
        val fa = ur.findAccountByService("flipboard")

        when {
            // Root-less board: the header shows the user's own Flipboard avatar.
            // onBoardsResponseHeader then fills both the description and the list from one
            // response.
            mainSection.isBoardWithoutRoot -> {
                headerView.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    fa?.avatarUrl(),
                    StringFormatter.format(activity.getString(R.string.avatar_content_description), fa?.name))
                FlipboardManager.instance.flapClient.boardsFor(mainSection)
                .subscribeOnIo().observeOnMainThread()
                .doOnNext {
                    onBoardsResponseHeader(it)
                }.subscribe(ResultSubscriber<BoardsResponse>())
            }
            // Two independent requests run here: boardsFor only sets the description from
            // subsection titles, and contentGuide fills the list. They can finish in either order.
            mainSection.isBoard -> {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                FlipboardManager.instance.flapClient.boardsFor(mainSection)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext {
                        updateSubsectionDescription(it)
                    }
                    .subscribe(ResultSubscriber<BoardsResponse>())

                FlipboardManager.instance.flapClient.client.contentGuide(mainSection.remoteId)
                    .subscribeOnIo().observeOnComputation().map { response ->
                        buildContentGuideRows(response)
                    }.observeOnMainThread().doOnNext {
                        showSubsectionItems(it)
                    }.subscribe(ResultSubscriber<List<SectionRowBase>>())
            }
            // Owned magazines show the user's own account avatar; others show the author's profile
            // image and name.
            mainSection.isMagazine -> {
                if (mainSection.isOwnedBy(ur)) {
                    headerView.setAvatarUrl(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                            fa?.avatarUrl(),
                            StringFormatter.format(activity.getString(R.string.avatar_content_description), fa?.name))
                } else {
                    headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    mainSection.meta.profileSectionLink?.image,
                    StringFormatter.format(activity.getString(R.string.avatar_content_description), mainSection.authorName))
                }
                val description = mainSection.tocSection.description
                val socialActivityId = mainSection.coverItem?.socialActivityId
                // When the cover item has a social activity id, commentary is fetched so a
                // follower count can be put in front of the description. Otherwise the plain
                // description is set at once.
                if (socialActivityId != null) {
                    FlipboardManager.instance.fetchCommentary(listOf(socialActivityId)) { result ->
                        val commentary = result
                        // Only the first metric with type "follower" is used. No such metric
                        // leaves metricLabel null.
                        val metric = commentary.profileMetrics?.firstOrNull { it.type == "follower" }
                        val metricLabel = metric?.let {
                            FeedItemUtils.formatMetricLabel(activity, it)
                        }

                        // With label L and description D the text is L + separator + D. With a
                        // blank D it is just L, and with no label it is D, which may be null.
                        val text = if (metricLabel == null) {
                            description
                        } else {
                            if (description.isNullOrBlank()) {
                                metricLabel

                            } else {
                                metricLabel + activity.getString(R.string.followers_following_separator) + description
                            }
                        }
                        // post queues the update on the view's UI thread, whichever thread the
                        // commentary callback runs on.
                        headerView.post {
                            headerView.setDescription(text)
                        }
                    }
                } else {
                    headerView.setDescription(description)
                }

                // Contributor rows first, then the magazine's sidebar groups appended to the same list
                FlipboardManager.instance.flapClient.client.contributors(mainSection.remoteId)
                    .subscribeOnIo().observeOnComputation()
                    .map { response -> buildContributorRows(response) }
                    .flatMap { rows -> buildSidebarRows(rows) }
                    .observeOnMainThread()
                    .doOnNext {
                        // Receives contributor rows followed by sidebar group rows, because
                        // buildSidebarRows appends to the same list.
                        showContributorItems(it)
                    }.subscribe(ResultSubscriber<List<SectionRowBase>>())
            }
            // Topics hide the avatar and show the formatted follower count as the description. An
            // empty string is shown when no metric is available.
            mainSection.isTopic -> {
                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                mainSection.getMetric("follower")
                .map { value ->
                    formatFollowerMetric(value)
                }.observeOnMainThread().doOnNext {
                    setFollowerDescription(it)
                }.subscribe(ResultSubscriber<String>())

                // Subsection rows appear only when the caller passed both a parent and a
                // subsection list. Otherwise the list stays empty for a topic.
                if (parentSection != null && subsections != null) {
                    val rows = subsections.map {
                        SwitcherItem(it.title, null,
                        it.service, null, it.image, R.drawable.empty_icon, false, {
                            // The caller's callback runs first, then the sheet closes. With a null
                            // callback, a tap only dismisses.
                            onSubsectionSelected?.invoke(it)
                            dialog.dismiss()
                        })
                    }

                    adapter.items = rows
                    adapter.notifyDataSetChanged()
                }
            }
            // Profiles show a large top avatar, a subtitle joining follower count and link
            // description, and one block of rows per sidebar group.
            mainSection.isFlipboardProfile -> {
                val link = mainSection.meta.profileSectionLink

                headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP, link?.image)

                mainSection.getMetric("follower")
                .map { value ->
                    formatProfileMetricDescription(link, value)
                }.observeOnMainThread().doOnNext {
                    setSubtitle(it)
                }.subscribe(ResultSubscriber<String>())

                mainSection.getSidebarGroups()
                .observeOnComputation()
                .map { groups -> mapSidebarGroups(groups) }
                .observeOnMainThread()
                .doOnNext { rows ->
                    showSidebarGroupItems(rows)
                }.subscribe(ResultSubscriber<List<SectionRowBase>>())
            }
            else -> {
                // Any other section kind: a small avatar from the profile link when there is one,
                // the TOC description, and sidebar group rows.
                val link = mainSection.meta.profileSectionLink
                if (link != null) {
                    headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                    link.image,
                    StringFormatter.format(activity.getString(R.string.avatar_content_description), link.title))
                } else {
                    headerView.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                }
                headerView.setDescription(mainSection.tocSection.description)
                mainSection.getSidebarGroups()
            .observeOnComputation()
                .map { groups -> mapSidebarGroupsForOwner(groups) }
            .observeOnMainThread()
            .doOnNext { rows ->
                showSidebarItems(rows)
            }.subscribe(ResultSubscriber<List<SectionRowBase>>())
            }
        }
    }

    private fun showSidebarItems(rows: List<SectionRowBase>) {
        adapter.items = rows
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds the header description from up to three subsection titles. first() requires a
     * non-empty results list.
     */
    private fun updateSubsectionDescription(response: BoardsResponse) {
        val section = response.results.first() as TocSection
        val subs = section.subsections.take(3)
        val size = subs.size
        // Example: 2 subsections use the two-title string, 5 subsections are cut to 3 and use the
        // three-title string, and 0 or 1 fall back to the default string with the section title.
        val description = when (size) {
            2 -> StringFormatter.format(activity.resources.getString(R.string.fast_section_switcher_detail_description_two_subs), subs[0].title, subs[1].title)
            3 -> StringFormatter.format(activity.resources.getString(R.string.fast_section_switcher_detail_description_three_subs), subs[0].title, subs[1].title, subs[2].title)
            else -> StringFormatter.format(activity.resources.getString(R.string.fast_section_switcher_detail_description_default), mainSection.displayTitle)
        }
        headerView.setDescription(description.normalize().toString())
    }

    /**
     * For each group, adds one header row and then one row per section. Groups of 3 and 1 sections
     * give 2 + 4 = 6 rows.
     */
    private fun buildContentGuideRows(response: ContentGuideResponse): List<SectionRowBase> = ArrayList<SectionRowBase>().apply {
        response.groups.forEach {
            add(TitledAction(it.title))
            it.sections.map { section ->
                val isProfile = section.feedType == "profile"
                SwitcherItem(section.title,
                    section.description,
                    section.service,
                    section.image,
                    iconResource = if (isProfile) R.drawable.profile_placeholder else R.drawable.empty_icon,
                    isProfile = isProfile,
                    onClickAction = {
                    section.remoteid?.let {
                        // Launches only when the section has a remote id. A tap on a row without
                        // one does nothing.
                        SectionLauncher.fromSectionIdWithUsage(it, section.feedType, section.title, section.service, section.image?.smallURL)
                            .launch(activity, "fast_section_switcher")
                    }
                })
            }.also { result ->
                addAll(result)
            }
        }
    }

    /**
     * Builds the magazine's contributor block: an optional header, an optional add-contributors
     * row, then one row per contributor. The list is mutable so sidebar rows can be appended to it
     * later.
     */
    private fun buildContributorRows(response: ContributorsResponse): MutableList<SectionRowBase> = ArrayList<SectionRowBase>().apply {
        val isOwner = mainSection.isOwnedBy(FlipboardManager.instance.currentUser)

        // The header is added only when there are contributors. For the owner it carries a
        // managers description and opens contributor management on tap.
        if (response.contributors.isNotEmpty()) {
            val title = if (isOwner) {
                TitledAction(
                    activity.getString(R.string.contributors),
                    activity.getString(R.string.managers_description)
                ) {
                    AdLauncher.openContributors(activity, mainSection.remoteId, "fast_section_switcher")
                }
            } else {
                TitledAction(activity.getString(R.string.contributors))
            }
            add(title)
        }

        // Owners always get the add row. Others get it only when the magazine target is one they
        // contribute to and its contributors may invite others.
        val isContributor = if (!isOwner) {
            mainSection.meta.magazineTarget?.let { FlipboardManager.instance.currentUser.isContributorMagazineTarget(it) } == true &&
            mainSection.meta.magazineContributorsCanInviteOthers
        } else {
            true
        }

        if (isContributor) {
            add(ActionRowItem(activity.getString(R.string.add_contributors_title),
                activity.getString(R.string.manage_contributors),
                R.drawable.add,
                onClickAction = {
                MagazineSectionActions.addSectionToAccount(activity, mainSection, null, "fast_section_switcher")
            }))
        }

        response.contributors.map {
            val title = it.authorDisplayName
            // Falls back to the username when there is no author description.
            val subtitle = it.authorDescription ?: it.authorUsername
            val image = Image(url = FeedItemUtils.resolveImageUrl(it.authorImage, it.service))
            // Owner-type contributors open the magazine's profile link; others open their first
            // section link. Nothing is launched when the chosen link is null.
            SwitcherItem(title, subtitle, image = image, iconResource = R.drawable.profile_placeholder, isProfile = true, onClickAction = {
                val profileSectionLink = if (it.type == "owner") mainSection.meta.profileSectionLink else it.sectionLinks?.firstOrNull()
                profileSectionLink?.let {
                    SectionLauncher.fromFeedLinkWithReferrer(profileSectionLink)
                        .launch(activity, "fast_section_switcher")
                }
            })
        }.also {
            addAll(it)
        }
    }

    /**
     * Rebuilds the board's editable source list from a boards response. If the response has no
     * TocSection first result, the list becomes empty. Each successful edit calls back into this
     * method, so the list is redrawn after every add or remove.
     */
    private fun buildTopicRows(response: BoardsResponse) {
        val data = response.results.firstOrNull() as TocSection?
        val actions = ArrayList<SectionRowBase>().apply {
            if (data != null) {
                val subsections = data.subsections
                // The add-sources row pushes a source picker onto the flipper and expands the
                // sheet.
                add(ActionRowItem(activity.getString(R.string.add_sources_row_title),
                    activity.getString(R.string.add_source_description),
                    R.drawable.add,
                    onClickAction = {
                        val source = BagBoardSources(
                            activity,
                            { result ->
                                resetFlipper()
                                // A picked source pops the picker and sends a fresh boards request
                                // with the first picked item's id. result.first() needs at least
                                // one item.
                                requestBoards(activity, true,
                                    result.first().remoteId, mainSection,
                                    data.version, navFrom) { buildTopicRows(it) }
                            },
                            {
                                // Tells the picker whether a candidate is already a subsection,
                                // matched by remote id.
                                subsections.any { sub -> sub.remoteid == it.remoteId }
                            }, {
                                // The search panel is pushed as a further page. Choosing a result
                                // pops back to the list and adds that source the same way.
                                val panel = SearchPanel(activity, null, true) {
                                    resetFlipper()
                                    requestBoards(activity, true, it.remoteId,
                                        mainSection, data.version, navFrom) { buildTopicRows(it) }
                                }
                                addAndShowView(panel.contentView)
                            })
                        addAndShowView(source.view, true)
                    }))

                if (subsections.isNotEmpty()) {
                    val title = TitledAction(activity.getString(R.string.current_sources))
                    add(title)
                    val sections = subsections.map {
                        val isProfile = it.feedType == "profile"

                        val user = FlipboardManager.instance.currentUser
                        // Resolves each subsection to a Section object so the row can show its
                        // author and image and launch it.
                        val subSection = user.getOrCreateSection(it.remoteid, it.feedType,
                            it.title, it.service, null, false)

                        // Image fallback order is topic image, then TOC section image, then the
                        // TOC item's available image.
                        SwitcherItem(
                            title = it.title, description = subSection.authorName,
                            image = subSection.topicImage ?: subSection.tocSection.image ?: subSection.tocItem?.availableImage,
                            iconResource = if (isProfile) R.drawable.profile_placeholder else R.drawable.empty_icon,
                            isProfile = isProfile, onClickAction = {
                                SectionLauncher.fromSection(subSection).launch(activity, "fast_section_switcher")
                            },
                            accessoryIconRes = R.drawable.x, accessoryColorRes = R.color.gray_medium,
                            accessoryClickAction = {
                                requestBoards(activity, false, it.remoteid,
                                    mainSection, data.version, navFrom) { buildTopicRows(it) }
                            })
                    }
                    addAll(sections)
                }
            }
        }

        adapter.items = actions
        adapter.notifyDataSetChanged()
    }

    /**
     * Appends the group rows into the given list and returns that same list, so earlier rows such
     * as contributors stay in front.
     */
    private fun mergeSidebarGroups(actions: MutableList<SectionRowBase>, groups: List<SidebarGroup>): List<SectionRowBase> {
        addSidebarGroupRows(actions, groups)
        return actions
    }

    /**
     * Items whose remote id is null are dropped. A group with no remaining items adds neither a
     * header nor rows.
     */
    private fun addSidebarGroupRows(result: MutableList<SectionRowBase>, groups: List<SidebarGroup>) {
        groups.forEach { group ->
            val items = group.items.orEmpty().filter { it?.remoteid != null }
            if (items.isNotEmpty()) {
                // For a magazine the user does not own, a "magazines" group gets a formatted
                // compare title; every other case uses the group title as it is.
                val title = if (mainSection.isMagazine &&
                    !mainSection.isOwnedBy(FlipboardManager.instance.currentUser) &&
                    group.usageType == "magazines") {
                    StringFormatter.format(activity.getString(R.string.compare_magazines_title), group.title)
                } else {
                    group.title
                }
                result.add(TitledAction(title))
                items.map { item ->
                    SwitcherItem(item.title, item.description,
                        image = item.image, iconResource = R.drawable.empty_icon, isProfile = false, onClickAction = {
                        item.remoteid?.let {
                            SectionLauncher.fromSectionIdWithUsage(it, item.feedType, item.title, item.service, item.image?.smallURL)
                                .launch(activity, "fast_section_switcher")
                        }
                    })
                }.also {
                    result.addAll(it)
                }
            }
        }
    }

    /**
     * Sets left-push animations, shows child 0, then removes every later child from the end, so
     * only the list page remains.
     */
    private fun resetFlipper() {
        contentFlipper.setInAnimation(activity, R.anim.push_left_in)
        contentFlipper.setOutAnimation(activity, R.anim.push_left_out)
        contentFlipper.displayedChild = 0
        while (contentFlipper.childCount > 1) {
            contentFlipper.removeViewAt(contentFlipper.childCount-1)
        }
    }

    /**
     * Puts the flipper into the dialog, makes it dismissable by swipe or outside touch, shows it,
     * and logs a tap event for the section.
     */
    fun show() {
        dialog.setContentView(contentFlipper)
        dialog.setSwipeDismissable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        UsageTracker.createEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            mainSection
        ).submit()
    }

    /**
     * Appends the view and moves one page forward with right-push animations. The new view is
     * shown only if the current page was the last one, as it is after resetFlipper or from the
     * list page.
     */
    private fun addAndShowView(view: View, start: Boolean = false) {
        contentFlipper.addView(view)
        contentFlipper.setInAnimation(activity, R.anim.push_right_in)
        contentFlipper.setOutAnimation(activity, R.anim.push_right_out)
        contentFlipper.displayedChild = contentFlipper.displayedChild+1
        if (start) {
            // 3: expanded bottom sheet state
            dialog.behavior().state = 3
        }
    }

    /**
     * Returns an observable that appends sidebar group rows to the given contributor rows. It is
     * used inside flatMap in the magazine branch.
     */
    private fun buildSidebarRows(actions: MutableList<SectionRowBase>) =
        mainSection.getSidebarGroups()
        .observeOnComputation()
            .map { groups -> mergeSidebarGroups(actions, groups) }

    private fun showContributorItems(rows: List<SectionRowBase>) {
        adapter.items = rows
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns an empty string when there is no metric or when formatting gives null, so the
     * description is cleared rather than left unchanged.
     */
    private fun formatFollowerMetric(value: ResultValue<*>): String {
        val metric = value.value<Metric>()
        return if (metric != null) FeedItemUtils.formatMetricLabel(activity, metric) ?: "" else ""
    }

    private fun setFollowerDescription(text: String) {
        headerView.setDescription(text)
    }

    /**
     * Example: label L and link description D give L + separator + D. No link or no description
     * gives just L, and no metric gives D, or an empty string.
     */
    private fun formatProfileMetricDescription(
        link: FeedSectionLink?,
        value: ResultValue<*>
    ): String {
        val followersFollowing = value.value<Metric>()?.let {
            FeedItemUtils.formatMetricLabel(activity, it)
        }
        val description = link?.description ?: ""
        return if (followersFollowing == null) {
            description
        } else if (description.isBlank()) {
            followersFollowing
        } else {
            followersFollowing + activity.getString(R.string.followers_following_separator) + description
        }
    }

    private fun setSubtitle(text: String) {
        headerView.setDescription(text)
    }

    /**
     * Sets the header from the first board's description, or null when there is none, then builds
     * the editable rows from the same response.
     */
    private fun onBoardsResponseHeader(it: BoardsResponse) {
        val board = it.results.firstOrNull() as TocSection?
        headerView.setDescription(board?.description)
        buildTopicRows(it)
    }

    /**
     * Builds a new list holding only the sidebar group rows.
     */
    private fun mapSidebarGroups(groups: List<SidebarGroup>): List<SectionRowBase> =
        ArrayList<SectionRowBase>().apply {
            addSidebarGroupRows(this, groups)
        }

    private fun showSidebarGroupItems(rows: List<SectionRowBase>) {
        adapter.items = rows
        adapter.notifyDataSetChanged()
    }

    /**
     * Same row building as mapSidebarGroups, used for the remaining section kinds.
     */
    private fun mapSidebarGroupsForOwner(groups: List<SidebarGroup>): List<SectionRowBase> =
        ArrayList<SectionRowBase>().apply {
            addSidebarGroupRows(this, groups)
        }

    private fun showSubsectionItems(rows: List<SectionRowBase>) {
        adapter.items = rows
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Shows a non-cancelable saving progress dialog, then requests the board with the given
         * source id and version. fresh selects boards; otherwise cachedBoards is used.
         */
        private fun requestBoards(activity: FlipboardActivity, fresh: Boolean, remoteId: String?, section: Section, version: Int, navFrom: String, completion: (BoardsResponse) -> Unit) {
            activity.createProgressBuilder().message(R.string.saving_changes).cancelable(false).show()
            val boardRemoteId = section.boardRemoteId
            val observable = if (fresh) {
                FlipboardManager.instance.flapClient.client.boards(boardRemoteId, remoteId, version)
            } else {
                FlipboardManager.instance.flapClient.client.cachedBoards(boardRemoteId, remoteId, version)
            }

            // doFinally closes the progress dialog after either success or error.
            observable.subscribeOnIo().observeOnMainThread().doOnNext { response ->
                    onBoardsSuccess(completion, section, navFrom, activity, response)
                }.doOnError { e ->
                    onBoardsError(section, navFrom, activity, e)

                }.doFinally {
                    onBoardsFinally(activity)

                }.subscribe(ResultSubscriber<BoardsResponse>())

        }

        /**
         * Runs the completion before logging the edit with 1 and showing the success message, so
         * the list is already rebuilt when the message appears.
         */
        private fun onBoardsSuccess(completion: (BoardsResponse) -> Unit, section: Section, navFrom: String, activity: FlipboardActivity, response: BoardsResponse) {
            completion(response)
            MagazineSectionActions.logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_sources,
                UsageEvent.MethodEventData.overflow_menu,
                navFrom,
                1
            )
            activity.toolbarHelper.showSuccess(activity.getString(R.string.add_subsection_success))
        }

        /**
         * Logs the failed edit with 0 and shows a save error. The list is left as it was.
         */
        private fun onBoardsError(section: Section, navFrom: String, activity: FlipboardActivity, e: Throwable) {
            MagazineSectionActions.logSectionEdit(
                section,
                UsageEvent.EventDataType.edit_sources,
                UsageEvent.MethodEventData.overflow_menu,
                navFrom,
                0
            )
            activity.toolbarHelper.showError(activity.getString(R.string.save_error))
        }

        /**
         * Called from doFinally, so the progress dialog is closed after both outcomes.
         */
        private fun onBoardsFinally(activity: FlipboardActivity) {
            activity.dismissProgressDialog()
        }
    }
}
