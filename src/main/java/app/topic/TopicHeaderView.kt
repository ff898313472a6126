/*
 * A header bar for a topic or section feed. It shows the title as a hashtag and a follower count,
 * and wires up the back, follow, personalize, invite and overflow controls. Nothing is bound until
 * setItem runs; before that `section` is null, so following events never match. A bus subscription
 * made at construction calls updateButtonVisibility again whenever the displayed section is
 * followed or unfollowed. Invite builds a deep link on an IO coroutine and opens it on the main
 * thread.
 */
package app.topic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import app.bridge.AppComponent
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import feed.RemoteIdUtil
import app.util.bindTo
import app.feed.getActivity
import app.feed.prefixWithHashmark
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineRefresher
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemUtils
import flipboard.model.Metric
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.space.QuaraVanSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.ResultSubscriber
import rx.ResultValue
import quaravan.QuaraVanView.ParcelableHolder
import app.util.observeOnMainThread
import app.util.setTextOrHide
import dagger.hilt.android.EntryPointAccessors

class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    /**
     * The section shown in the header, set by setItem to topicSection when there is one, otherwise
     * to section; following events are matched against its remoteId.
     */
    private var section: Section? = null

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the layout must
     * be inflated here, above the findViewById properties below, or those lookups would find
     * nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.topic_header_view, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener { onBackClicked(it) }
    }

    private val tagView: TextView = findViewById(R.id.topic_header_tag)
    private val followerCountView: TextView = findViewById(R.id.topic_header_follower_count)
    private val followButton: FollowButton = findViewById(R.id.topic_header_follow_button)
    private val personalizeButton: View = findViewById(R.id.topic_header_personalize_button)
    private val inviteButton: View = findViewById(R.id.topic_header_invite_button)
    private val overflowButton: View = findViewById(R.id.topic_header_overflow_button)
    private val subsectionsBar: QuaraVanSubsectionsBar = findViewById(R.id.topic_header_subsections_bar)

    /**
     * Obtained through a Hilt entry point on the application context; only the invite flow uses
     * it.
     */
    private val branchCreator: BranchRepository =
        EntryPointAccessors.fromApplication(context.applicationContext, AppComponent::class.java).branch

    /**
     * Only FollowingChanged events pass the filter. The stream is bound to this view and delivered
     * on the main thread, because the handler changes button visibility.
     */
    init {
        UserManager.bus.events()
            .filter { it is FollowingChanged }
            .map { it as FollowingChanged }
            .bindTo(this)
            .observeOnMainThread()
            .doOnNext { onFollowingChanged(it) }
            .subscribe(ResultSubscriber())
    }

    /**
     * Update the header if this section was followed or unfollowed.
     */
    private fun onFollowingChanged(s: FollowingChanged) {
        // Sections are compared by remoteId rather than by instance, since the event may carry a
        // different Section object for the same feed.
        if (section?.remoteId == s.section.remoteId) {
            updateButtonVisibility(s.section)
        }
    }

    private fun onBackClicked(ignored: View) {
        this.getActivity().onBackPressed()
    }

    /**
     * A null metric, or a null label from formatMetricLabel, gives an empty string rather than
     * null.
     */
    private fun formatFollowerCount(value: ResultValue<*>): String {
        val metric = value.get() as Metric?
        var formattedCount: String? = null
        if (metric != null) {
            formattedCount = FeedItemUtils.formatMetricLabel(context, metric)
        }
        return formattedCount ?: ""
    }

    private fun showFollowerCount(transformedCount: String) {
        setTextOrHide(followerCountView, transformedCount)
    }

    private fun onPersonalizeClicked(view: TopicHeaderView, section: Section, ignored: View) {
        BoardCustomizePresenter.Companion.show(view.getActivity(), section, UsageEvent.MethodEventData.personalize, "layout_nav_bar") { didFollowFromPersonalizeDialog ->
            MagazineRefresher.requestMagazineRefresh(view.getActivity(), section, "layout_nav_bar", didFollowFromPersonalizeDialog)
        }
    }

    private fun onInviteClicked(section: Section, view: TopicHeaderView, ignored: View) {
        // Both early returns happen before the loading dialog is shown, so a user without a
        // "flipboard" account or a section without a display title gets no reaction at all.
        val flipboardAccount = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
            ?: return

        val sourceTitle = section.displayTitle ?: return

        DialogHelper.showLoadingDialog(view.getActivity())
        GlobalScope.launch(Dispatchers.IO) {
            view.branchCreator.getDeepLinkFlow(
                view.context,
                BranchProperties(
                    remoteId = RemoteIdUtil.getAuthStrippedRemoteId(section.remoteId),
                    userFromSectionId = flipboardAccount.userService?.profileSection?.remoteid ?: flipboardAccount.userService?.service ?: flipboardAccount.service,
                    userFromId = FlipboardManager.instance.currentUser.uid,
                    userName = flipboardAccount.name.orEmpty(),
                    sectionTitle = sourceTitle,
                    userImageUrl = flipboardAccount.imageUrl,
                    referringLink = "",
                    desktopUrl = section.meta.sourceURL
                )
            ).collect {
                // startActivity and dialog dismissal are view and UI work, so each emitted intent
                // is handled back on Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    view.context.startActivity(it)
                    DialogHelper.dismissDialogAsync(view.getActivity(), "loading")
                }
            }
        }
    }

    private fun onOverflowClicked(
        view: TopicHeaderView,
        section: Section,
        topicSection: Section?,
        topicSubsectionLinks: List<ValidSectionLink>?,
        topicSubsectionClick: ((ValidSectionLink) -> Unit)?,
        ignored: View
    ) {
        FastSectionSwitcher(view.getActivity(), section, topicSection, topicSubsectionLinks, topicSubsectionClick).show()
    }

    /**
     * Each visibility depends on the one before it: invite reads the personalize result and follow
     * reads the invite result, so these assignments must keep this order. For example, a followed
     * topic on an internal build with the account present gives personalize VISIBLE, invite
     * VISIBLE and follow GONE. On a non-internal build, invite is GONE and follow becomes VISIBLE.
     */
    private fun updateButtonVisibility(section: Section) {
        val user = FlipboardManager.instance.currentUser

        // Personalizing is offered only when the user is not onboarding without an account; this
        // flag gates the personalize, invite and follow buttons alike.
        val sectionIsPersonalizable = section.canAddToFlipboardFor(user) && !user.isOnboardingWithoutAccount()

        personalizeButton.visibility =
            if (sectionIsPersonalizable && section.isFollowed && !user.isFlipboardAccountMissing) View.VISIBLE else View.GONE

        inviteButton.visibility = run {
            if (personalizeButton.visibility == View.VISIBLE && FlipboardManager.instance.isInternalBuild &&
                (section.isMagazine || section.isTopic)
            ) View.VISIBLE else View.GONE
        }

        followButton.visibility =
            if (sectionIsPersonalizable && inviteButton.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // make sure the displayed section is actually the one in the current state
            val sectionToUse = user.findSection(section.remoteId) ?: section
            followButton.setSection(sectionToUse)
            followButton.setFeedId(sectionToUse.remoteId)
        }
    }

    /**
     * The header text, follower count, personalize target and button visibility use topicSection
     * when it is given. Invite, overflow and the subsection bar's selected id always use the plain
     * section. Each call subscribes anew to the follower metric and replaces every click listener.
     */
    fun setItem(
        section: Section,
        topicSection: Section?,
        navFrom: String,
        topicSubsectionLinks: List<ValidSectionLink>?,
        topicSubsectionState: ParcelableHolder?,
        topicSubsectionClick: ((ValidSectionLink) -> Unit)?
    ) {
        val sectionForHeader = topicSection ?: section
        this.section = sectionForHeader

        tagView.text = sectionForHeader.displayTitle?.prefixWithHashmark()

        sectionForHeader.getMetricObservable("follower")
            .map(::formatFollowerCount)
            .observeOnMainThread()
            .subscribe(::showFollowerCount)

        // Set before updateButtonVisibility so the follow button already carries the navigation
        // source when it becomes visible.
        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClicked(this, sectionForHeader, it) }
        inviteButton.setOnClickListener { onInviteClicked(section, this, it) }
        updateButtonVisibility(sectionForHeader)
        overflowButton.setOnClickListener { onOverflowClicked(this, section, topicSection, topicSubsectionLinks, topicSubsectionClick, it) }

        // The bar appears only when both the links and the click callback are present. If either
        // one is null, the bar is hidden.
        if (topicSubsectionLinks != null && topicSubsectionClick != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(topicSubsectionLinks, section.remoteId, topicSubsectionState) { newSubSection ->
                topicSubsectionClick(newSubSection)
            }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
