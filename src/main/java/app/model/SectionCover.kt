/*
 * Draws the header block at the top of a magazine section: background image, title, author line,
 * contributor faces, follow and notification buttons, core action bar and any pending invite. The
 * host calls bind (or showInvite for an invite preview), which stores the section and item that
 * later handlers read. onAttachedToWindow then subscribes to contributor and follow events for
 * that section, and those subscriptions end on detach. The commentary observer is added on attach
 * and removed on detach, and it refreshes the like, comment and share counts. Click handlers hand
 * work to the view model, the user object or the analytics client, then update the buttons here.
 */
package app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.R
import app.bridge.AppComponent
import app.feed.Navigator
import kj.ImageLoader
import app.feed.SocialHelper
import app.feed.activity
import app.util.bindTo
import invites.InviteManager
import rx.ResultSubscriber
import rx.ViewDetachTransformer
import app.settings2.FeatureFlags
import app.usage.UsageHelper
import app.util.applySchedulers
import app.util.getColor
import app.util.DimensionUtils.getScreenWidth
import app.util.nullIfEmpty
import app.util.setTextOrHide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.EntryPointAccessors
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogHelper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import app.feed.holders.setAvatarSize
import app.feed.holders.setUnselectedTextColor
import app.feed.holders.updateMetrics
import flipboard.gui.bindView
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.ItemViewHolder
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.FeedUpdater
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Cover of magazine displayed at the top of a section.
 */
class SectionCover(context: Context) : ConstraintLayout(context), ItemView {
    /**
     * Set by bind or showInvite; every handler and event filter below reads it, so it stays null
     * until one of them runs.
     */
    private var section: Section? = null

    /**
     * Not whether the user follows, but whether the section allows following at all;
     * updateFollowButtons hides both follow buttons while it is false.
     */
    private var followed = false

    /**
     * The item actually shown: the one passed to bind, or the section's cover item when that is
     * null; the commentary observer is attached to it.
     */
    private var item: FeedItem? = null
    private val backgroundImageProperty = bindView<FLMediaView>(R.id.section_cover_background_image)
    private val backgroundImageView by backgroundImageProperty
    private val titleProperty = bindView<TextView>(R.id.section_cover_title)
    private val titleTextView by titleProperty
    private val subtitleProperty = bindView<TextView>(R.id.section_cover_subtitle)
    private val subtitleTextView by subtitleProperty
    private val authorProperty = bindView<TextView>(R.id.section_cover_author)
    private val authorTextView by authorProperty
    private val contributorAvatarsProperty = bindView<OverlappingFacePileView>(R.id.section_cover_contributor_avatars)
    private val contributorAvatars by contributorAvatarsProperty
    /**
     * Written by setContributors; it stays 0 until contributors load, so openContributorsOrProfile
     * takes the profile path before then.
     */
    private var contributorCount = 0
    private val inviteButtonProperty = bindView<View>(R.id.section_cover_invite_contributors)
    private val inviteButton by inviteButtonProperty
    private val acceptInviteButtonProperty = bindView<View>(R.id.section_cover_accept_invite)
    private val acceptInviteButton: View by acceptInviteButtonProperty
    private val actionButtonOverflowProperty = bindView<View>(R.id.section_cover_overflow)
    private val actionButtonOverflow by actionButtonOverflowProperty
    private val actionButtonCreateFlipProperty = bindView<View>(R.id.section_cover_action_create_flip)
    private val actionButtonCreateFlip by actionButtonCreateFlipProperty
    private val actionButtonFollowProperty = bindView<View>(R.id.section_cover_action_follow)
    private val actionButtonFollow by actionButtonFollowProperty
    private val actionButtonSubscribeProperty = bindView<ImageView>(R.id.section_cover_action_subscribe)
    private val actionButtonSubscribe by actionButtonSubscribeProperty
    private val actionButtonUnfollowProperty = bindView<View>(R.id.section_cover_action_unfollow)
    private val actionButtonUnfollow by actionButtonUnfollowProperty
    private val coreActionsBarProperty = bindView<CoreActionsBar>(R.id.section_cover_core_actions)
    private val coreActionsBar by coreActionsBarProperty
    private val infoTextProperty = bindView<TextView>(R.id.section_cover_info)
    private val infoTextView by infoTextProperty
    private val metricBarProperty = bindView<MetricBar>(R.id.section_cover_metric_bar)
    private val metricBar by metricBarProperty

    private val backButtonProperty = bindView<View>(R.id.section_cover_back_button)
    private val backButton by backButtonProperty

    private val privacyIconProperty = bindView<View>(R.id.section_cover_privacy_icon)
    private val privacyIcon by privacyIconProperty

    /**
     * Scoped to the hosting activity, so every view in that activity shares one
     * FeedActionsViewModel.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()

    /**
     * The lambda captures this while the object is still being built; it only runs once the item
     * notifies it after attach.
     */
    @Suppress("LeakingThis")
    private val commentaryObserver = FeedItem.CommentaryChangedObserver { t -> updateCommentary(t) }

    init {
        // The layout has to be inflated into this view before the bound child views below are
        // touched.
        View.inflate(getContext(), R.layout.section_cover, this)
        inviteButton.setOnClickListener { onInviteClicked() }
        metricBar.setUnselectedTextColor(getColor(context, R.color.section_cover_metric_text))
        backButton.setOnClickListener { onBackClicked(it) }
        coreActionsBar.backgroundAlwaysDark = true
        // With the subscribable-topics flag off, the action bar is hidden for good, and bind hides
        // the subscribe button too.
        if (!FeatureFlags.FEATURE_SUBSCRIBABLE_TOPICS.isEnabled()) {
            coreActionsBar.visibility = View.GONE
        }
        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_cover_avatar_size))
    }

    override fun getView(): View {
        return this
    }

    override fun getItem():FeedItem? {
        return item
    }

    override fun onPageOffsetChange(offset: Int): Boolean {
        return false
    }

    override fun fillsPage(): Boolean {
        return false
    }

    /**
     * Only coverSection is used; the first parameter is ignored. Click listeners are set again on
     * every call, so rebinding swaps the captured section.
     */
    override fun bind(section: Section?, coverSection: Section?, item: FeedItem?) {
        // With no cover section, bind returns at once and the view keeps whatever it showed
        // before.
        val section = coverSection ?: return
        this.section = section
        privacyIcon.visibility = if (section.isPublic()) View.GONE else View.VISIBLE

        this.item = item ?: section.getCoverItem()
        val shownItem = this.item

        if (shownItem != null) {
            setBackgroundImageView(shownItem)
            titleTextView.text = shownItem.title
            subtitleTextView.setTextOrHide(shownItem.getDescription())

            coreActionsBar.coreActionStates.let { states ->
                states.like.enabled = shownItem.isLikeable && !(!FlipboardManager.instance.currentUser.hasUid())
                states.comment.enabled = shownItem.canReply
                // Share needs a public section as well as a shareable link, whereas flip only
                // needs the link.
                states.share.enabled = shownItem.canShareLink && section.isPublic()
                states.flip.enabled = shownItem.canShareLink

                updateCommentary(shownItem)
            }
        }
        
        contributorAvatars.setOnClickListener { onContributorAvatarsClicked(it, section) }
        authorTextView.setOnClickListener { onAuthorClicked(it, section) }

        actionButtonOverflow.setOnClickListener { onOverflowClicked(it, section) }

        actionButtonCreateFlip.visibility =
            if (section.canFlipInto(FlipboardManager.instance.currentUser)) View.VISIBLE else View.GONE
        actionButtonCreateFlip.setOnClickListener { onCreateFlipClicked(it, section) }

        // canFollow decides whether the follow controls exist at all; isFollowing on the next line
        // then chooses which one shows.
        followed = section.canFollow(FlipboardManager.instance.currentUser)
        updateFollowButtons(section.isFollowing())
        actionButtonFollow.setOnClickListener { onFollowClicked(it, section) }
        actionButtonUnfollow.setOnClickListener { onUnfollowClicked(it, section) }

        if (FeatureFlags.FEATURE_SUBSCRIBABLE_TOPICS.isEnabled()) {
            actionButtonSubscribe.setOnClickListener { onSubscribeClicked(it, section) }
            // Starts a fresh collector on each bind; it sets the bell icon from the server-side
            // list of subscribed sections.
            startSubscribeStatusListener()
            actionButtonSubscribe.visibility = View.VISIBLE
        } else {
            actionButtonSubscribe.visibility = View.GONE
        }

        // LIKE and FLIP act only when the button was off (isOn false); COMMENT and SHARE act on
        // every tap. shownItem is captured at bind time, so a later rebind does not change what an
        // older lambda uses.
        coreActionsBar.onCoreActionClick = { actionType, isOn ->
            val nav = SectionNavigation(activity, section, "magazine_cover")
            when (actionType) {
                CoreActionType.LIKE -> if (!isOn) {
                    shownItem?.let {
                        feedActionsViewModel.handleLikeAction(nav, ItemViewHolder.FeedItemViewHolder(it, this))
                    }
                }

                CoreActionType.COMMENT -> {
                    shownItem?.let {
                        feedActionsViewModel.handleCommentAction(nav, SectionInputRequest.ItemRequest(it))
                    }
                }
        
                CoreActionType.FLIP -> if (!isOn) {
                    feedActionsViewModel.handleFlipAction(nav, FeedActionsListenerAlt.SectionTarget(section))
                }
        
                CoreActionType.SHARE -> {
                    feedActionsViewModel.handleShareAction(nav, SheetConfig.SectionSheetConfig(section))
                }

                else -> {}
            }
        }

        // The invite is looked up by the shown item's section id; with no item both arguments are
        // null and the accept button is hidden.
        updateAcceptInvite(shownItem?.getSectionID(), InviteManager.instance.getInvite(shownItem?.getSectionID()))
    }

    private fun setContributors(contributors: List<Contributor>) {
        // With several contributors the author line has to share its row with the avatar pile, so
        // its text is shortened until it fits.
        if (contributors.size > 1) {
            // Truncate list to make room for the avatar icons.
            val avatarSpace = resources.getDimensionPixelSize(R.dimen.item_space) * 2
            // Kept invisible while trial texts are set and measured, then shown again once a size
            // is chosen.
            authorTextView.visibility = INVISIBLE
            // Tries the counts 3, 2 and 1 in turn and stops at the first text that fits; if none
            // fits, the count-1 text from the last pass stays. For example, with a screen 1080
            // wide and avatarSpace 48, a 1050 measurement fails (1098 is not under 1080) and the
            // loop tries 2.
            for (maxChars in 3 downTo 1) {
                authorTextView.text = FeedItemUtils.joinAuthorNames(contributors.map { it.name }, maxChars)
                // Both specs are UNSPECIFIED, so measuredWidth is the text's natural single-line
                // width, not a width limited by the parent.
                authorTextView.measure(
                    MeasureSpec.makeMeasureSpec(
                        0,
                        MeasureSpec.UNSPECIFIED
                    ),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                if (authorTextView.measuredWidth + avatarSpace < getScreenWidth()) {
                    break
                }
            }
            authorTextView.visibility = VISIBLE
        } else {
            authorTextView.setTextOrHide(FeedItemUtils.joinAuthorNames(contributors.map { it.name }, 1))
        }

        // The invite button shows only for magazines where either the user is a member of the
        // magazine's target team and contributors may invite others, or the user owns the section;
        // a null section or a non-magazine gives false.
        val shouldShowInviteButton = section?.takeIf { it.isMagazine() }?.let { section ->
            val teamId = section.meta.magazineTarget
            (teamId != null && FlipboardManager.instance.currentUser.isMemberOf(teamId) && section.meta.magazineContributorsCanInviteOthers)
                    || section.isOwnedBy(FlipboardManager.instance.currentUser)
        } ?: false

        inviteButton.visibility = if (shouldShowInviteButton) View.VISIBLE else View.GONE

        this.contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        // Only the first five contributors get faces; the rest are still counted in
        // contributorCount.
        contributorAvatars.facePileList = contributors.map {
            OverlappingFacePileView.FacePileItem(
                it.name, it.image?.getSmallestUrl()
            )
        }.take(5)
    }

    /**
     * At most one of the two buttons is visible: follow when allowed and not following, unfollow
     * when allowed and following, neither when following is not allowed.
     */
    private fun updateFollowButtons(isFollowing: Boolean) {
        actionButtonFollow.visibility =
            if (followed && !isFollowing) View.VISIBLE else View.GONE
        actionButtonUnfollow.visibility = if (followed && isFollowing) View.VISIBLE else View.GONE
    }

    /**
     * Called with the request result and the bell state from before the tap. On success a dialog
     * confirms it: an old state of true picks the disabled text, false picks the enabled text. On
     * failure the icon and meta flag go back to the old state and an error is shown.
     */
    private fun showSubscribeResult(subscribing: Boolean, isSubscribed: Boolean) {
        if (subscribing) {
            val text = resources.getString(
                if (isSubscribed) R.string.magazine_notifications_disabled else R.string.magazine_notifications_enabled
            )
            MaterialAlertDialogBuilder(context)
                .setMessage(text)
                .setPositiveButton(resources.getString(R.string.ok_button), null)
                .show()
        } else {
            setSubscribeIcon(isSubscribed)
            activity.toolbarHelper
                .showErrorMessage(activity.getString(R.string.magazine_notifications_error))
        }
    }

    private fun updateAcceptInvite(sectionId: String?, invite: Invite?) {
        // Hidden both when there is no invite and when the invite is the invalidInvite marker; the
        // marker instead shows a failure message below.
        acceptInviteButton.visibility = if (invite == null || invite == invalidInvite) View.GONE else View.VISIBLE
        if (invite != null && sectionId != null) {
            if (invite == invalidInvite) {
                GroupMagazineInvites.showInvalidInviteFailure(activity, invite)
            }
            // The accept listener is set only when an invite, a section id and a stored section
            // are all present.
            section?.let { section ->
                acceptInviteButton.setOnClickListener {
                    onAcceptInviteClicked(it, section, sectionId)
                }
            }
        }
    }

    /**
     * Runs in the activity's lifecycleScope, so it outlives detaching this view. refresh completes
     * before collecting, and each emitted id list is checked against the section's remoteId read
     * at that moment.
     */
    private fun startSubscribeStatusListener() {
        val appContext = activity.applicationContext
        val repository = EntryPointAccessors.fromApplication(
            appContext,
            AppComponent::class.java
        ).getAnalyticsClient()

        activity.lifecycleScope.launch {
            repository.refresh()
            withContext(Dispatchers.Main) {
                repository.getSubscribedSectionIds()
                    .map { ids -> ids.any { it == section?.remoteId } }
                    .collect { isSubscribed ->
                        setSubscribeIcon(isSubscribed)
                    }
            }
        }
    }

    /**
     * Needs a stored section, a "flipboard" account and a section title; if any is missing, a
     * generic error dialog is shown instead.
     */
    private fun onInviteClicked() {
        val section = this.section
        val activity = context as FlipboardActivity
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val teamTitle = section?.getTitle()
        if (section != null && account != null && teamTitle != null) {
            // Fetches the table-of-contents section, shortens the section link using its root
            // topic id, then sends the invite with the returned courtesy title and URL. The chain
            // ends when this view detaches.
            MagazineSectionActions
                .fetchTocSection(section.remoteId)
                .flatMap { result ->
                    val tocSection = result.get()
                    val current = FlipboardManager.instance
                    val remoteId = tocSection?.getRootTopic()?.remoteid
                    current.getFlapClient().shortenSectionLink(
                        activity, section.remoteId, section.getTitle(), section.getDescription(), true, remoteId
                    )
                }
                .doOnNext { shareSection ->
                    val courtesyTitle = shareSection.first
                    val shareUrl = shareSection.second
                    SocialHelper.sendMagazineInvite(
                        activity, account.getName(), teamTitle, courtesyTitle, shareUrl,
                        section.remoteId, section.feedType, "magazine_cover"
                    )
                }
                .compose(ViewDetachTransformer.forView(this))
                .subscribe(ResultSubscriber())
        } else {
            DialogHelper.showError(activity, activity.getString(R.string.generic_error))
        }
    }

    /**
     * The usage event is submitted before the flip screen opens; the section feed is refreshed
     * only when that screen returns RESULT_OK.
     */
    private fun onCreateFlipClicked(t: View, section: Section) {
        UsageHelper.createFlipEvent(section.getSectionId(), "magazine_cover").submit()
        Navigator.openZenveVik(
            activity, section.meta.profileSectionLink, section.remoteId, 20035
        ) { _, resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                FeedUpdater.updateFeed(section, false, false)
            }
        }
    }

    private fun onAuthorClicked(t: View, section: Section) {
        openContributorsOrProfile(section)
    }

    private fun onOverflowClicked(t: View, section: Section) {
        MagazineSectionActions.showOverflowMenu(
            activity, section, UsageEvent.MethodEventData.overflow_menu, "magazine_cover"
        )
    }

    private fun onContributorAvatarsClicked(s:View, section:Section) {
        openContributorsOrProfile(section)
    }

    /**
     * With more than one loaded contributor, the section fragment opens only if the section's own
     * contributor list is non-empty. Otherwise the profile link opens when one exists, and nothing
     * happens when it does not.
     */
    private fun openContributorsOrProfile(section: Section) {
        if (contributorCount > 1) {
            val contributors = section.getContributors()
            if (contributors != null && contributors.nullIfEmpty() != null) {
                Navigator.openSectionFragment(context, section.remoteId, "magazine_cover")
            }
        } else {
            section.meta.profileSectionLink?.let { googleBridge ->
                val request = SectionLauncher.fromFeedLink(googleBridge)
                request.open(context, "magazine_cover")
            }
        }
    }

    /**
     * Loads the cover image of a magazine into [mediaView].
     */
    private fun loadCoverImage(mediaView: FLMediaView, coverImage: Image?, section:Section) {
        val context = mediaView.context
        val request = if (coverImage != null) {
            ImageLoader.newRequestBuilder(context).fromImage(coverImage)
        } else {
            val firstImage = FeedItemUtils.findFirstItemWithImage(section.items, 10)
            if (firstImage != null) {
                ImageLoader.newRequestBuilder(context).fromImage(firstImage.availableImage)
            } else {
                ImageLoader.newRequestBuilder(context).withItemImageUrl(FlipboardSettings.config.getDefaultMagazineImageURLString())
            }
        }
        request.into(mediaView)
    }

    /**
     * Image priority: the main item's image, then the item's cover image, then the first section
     * item with an image, then the default URL. Credit text is set from whichever item provided
     * the image; with the default image, the info text is left unchanged.
     */
    private fun setBackgroundImageView(item:FeedItem) {
        var imageRequest: ImageLoader.ImageRequest? = null
        
        item.getMainItem()?.let { mainItem ->
            mainItem.availableImage?.let { image ->
                imageRequest = ImageLoader.newRequestBuilder(context).fromImage(image)
                setInfoText(mainItem)
            }
        }

        // Only reached when the main item had no usable image.
        if (imageRequest == null && item.getCoverImage() != null) {
            imageRequest = ImageLoader.newRequestBuilder(context).fromImage(item.getCoverImage())
            setInfoText(item)
        }

        if (imageRequest == null) {
            val firstImage = FeedItemUtils.findFirstItemWithImage(section?.items, 10)

            if (firstImage != null) {
                imageRequest = ImageLoader.newRequestBuilder(context).fromImage(firstImage.availableImage)
                setInfoText(firstImage)
            } else {
                imageRequest = ImageLoader.newRequestBuilder(context).withItemImageUrl(FlipboardSettings.config.getDefaultMagazineImageURLString())
            }
        }

        imageRequest?.into(backgroundImageView)
    }

    /**
     * setTextOrHide handles the credit text. A click listener is added only when a source URL
     * exists, and it opens the URL in an outside viewer through ACTION_VIEW.
     */
    private fun setInfoText(mainItem:FeedItem) {
        val infoText = FeedItemUtils.getImageCreditText(mainItem)
        infoTextView.setTextOrHide(infoText)
        mainItem.getSourceURL()?.let { sourceUrl ->
            infoTextView.setOnClickListener {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)))
            }
        }
    }

    /**
     * Only sends the follow request; the buttons change later when a FollowingChanged event
     * arrives in onFollowingChanged.
     */
    private fun onFollowClicked(t: View, section: Section) {
        val current = FlipboardManager.instance
        current.getUser().followSection(section, true, true, "magazine_cover", null, null, section.remoteId, null)
    }

    private fun onUnfollowClicked(t: View, section: Section) {
        // The unfollow notice is sent before the unfollow request itself.
        FollowButton.notifyUnfollow(t, section, "magazine_cover")
        val current = FlipboardManager.instance
        current.getUser().unfollowSection(section)
    }

    /**
     * Optimistic update: the icon and meta flag flip at once to the new state, and
     * showSubscribeResult restores them if the request returns false. For example, status false
     * sets the icon to subscribed and asks to enable notifications.
     */
    private fun onSubscribeClicked(v: View, section: Section) {
        val status = section.meta.magazineBellNotificationsEnabled
        setSubscribeIcon(!status)

        val appContext = activity.applicationContext
        val repository = EntryPointAccessors.fromApplication(
            appContext,
            AppComponent::class.java
        ).getAnalyticsClient()
        activity.lifecycleScope.launch {
            val result = repository.setNotificationStatus(
                !status, listOf(section.remoteId))

            withContext(Dispatchers.Main) {
                showSubscribeResult(result, status)
            }
        }
    }

    /**
     * Writes the meta flag as well as the icon, so onSubscribeClicked's next read of
     * magazineBellNotificationsEnabled sees this value.
     */
    private fun setSubscribeIcon(subscribed: Boolean) {
        section?.meta?.magazineBellNotificationsEnabled = subscribed

        actionButtonSubscribe.setImageResource(
            if (subscribed) R.drawable.global_icon_unfollow else R.drawable.global_icon_follow
        )
    }

    private fun onBackClicked(t: View) {
        activity.navigateUp()
    }

    private fun onAcceptInviteClicked(t: View, section: Section, sectionId: String) {
        GroupMagazineInvites.acceptInvite(activity, section, sectionId) {
            acceptInviteButton.visibility = View.GONE
        }
    }

    /**
     * Runs from bind and from the commentary observer; metrics are updated only when
     * profileMetrics is non-null, so a null list leaves the metric bar as it was.
     */
    private fun updateCommentary(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates

        coreActionStates.like.active = item.isLiked
        coreActionStates.like.count = item.commentary.likeCount()
        coreActionStates.comment.count = item.commentary.commentCount()
        coreActionStates.share.count = item.commentary.shareCount()
        item.commentary.profileMetrics?.let { metrics ->
            setMetrics(metrics)
        }
    }

    private fun setMetrics(t: List<Metric>) {
        // At most the first four metrics are shown; an empty list gives an empty subList.
        val size = min(4, t.size)
        metricBar.updateMetrics(t.subList(0, size)) {
            false
        }
    }

    /**
     * A separate path from bind for an invite preview. It looks views up directly, always shows
     * the privacy icon and turns null texts into empty strings. The overflow is INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    fun showInvite(section: Section, invite: Invite) {
        this.section = section

        loadCoverImage(findViewById(R.id.section_cover_background_image), invite.getImage(), section)

        findViewById<View>(R.id.section_cover_privacy_icon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.section_cover_title).text = invite.getTitle() ?: ""
        findViewById<TextView>(R.id.section_cover_subtitle).text = invite.getDescription() ?: ""
        findViewById<TextView>(R.id.section_cover_author).text = invite.getAuthorDisplayName() ?: ""
        findViewById<View>(R.id.section_cover_action_follow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_action_unfollow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_overflow).visibility = View.INVISIBLE
        findViewById<View>(R.id.section_cover_contributor_avatars).visibility = View.GONE
        findViewById<View>(R.id.section_cover_invite_contributors).visibility = View.GONE
        findViewById<View>(R.id.section_cover_metric_bar).visibility = View.GONE
        findViewById<View>(R.id.section_cover_info).visibility = View.GONE

        updateAcceptInvite(section.remoteId, invite)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The subscriptions are made only once bind has set both section and item, and
        // ViewDetachTransformer and bindTo end them on detach.
        section?.let { section ->
            if (item != null) {
                // Contributor events go through distinctUntilChanged, so an equal list does not
                // rebuild the author line and faces.
                Section.getEventBus().events().filter { matchesSection(section, it) }
                    .compose(ViewDetachTransformer.forView(this))
                    .map { extractContributors(it) }
                    .distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { onContributorsLoaded(it) }
                    .subscribe(ResultSubscriber())

                // Called after the subscription above is set up, so a ContributorsChanged event
                // this load posts reaches the view.
                section.loadContributors()
                // Refreshed on each attach, since following may have changed while the view was
                // detached.
                updateFollowButtons(section.isFollowing())

                UserManager.bus.events()
                    .filter { it is FollowingChanged }
                    .map { it as FollowingChanged }
                    .bindTo(this)
                    .applySchedulers()
                    .doOnNext { onFollowingChanged(section, it) }
                    .subscribe()
            }
        }

        // Paired with removeObserver in onDetachedFromWindow; without that, the item would keep
        // calling this view after it leaves the window.
        item?.addObserver(commentaryObserver)
    }

    private fun extractContributors(event: Section.SectionEvent): List<Contributor> {
        // Built from the section carried by the event, not the stored field, together with the
        // shown item.
        return FeedItemUtils.getContributorList(event.getSection(), item)
    }

    private fun onContributorsLoaded(contributors: List<Contributor>) {
        setContributors(contributors)
    }

    private fun onFollowingChanged(section: Section, event: FollowingChanged) {
        val newSection = event.getSection()
        // The event bus broadcasts changes for every section, so only react to the one shown here.
        if (Section.isSameRemoteId(section.remoteId, newSection.remoteId)) {
            updateFollowButtons(newSection.isFollowing())
        }
    }

    companion object {
        /**
         * Only ContributorsChanged events for this same section pass; other event types and other
         * sections are dropped.
         */
        private fun matchesSection(section: Section, event: Section.SectionEvent): Boolean {
            return event is Section.SectionEvent.ContributorsChanged
                    && event.getSection().isSameAs(section)
        }
    }

    override fun onDetachedFromWindow() {
        // Removed before super so no commentary update reaches the view during detach.
        item?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }
}
