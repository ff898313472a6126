/*
 * Draws the toolbar above a section feed: a back button on the leading side, a container of action
 * buttons on the trailing side, and between them either a centered Flipboard read-more button or a
 * section title shown as text or a masthead logo. The init block inflates the layout and looks up
 * the children. onMeasure sizes the two side groups first and gives the middle views the remaining
 * width, and onLayout places everything in LTR or RTL order. bindSection chooses the middle view
 * and the buttons for a section, then hands the follow, personalize and invite state to
 * updateFollowAndPersonalizeButtons, whose invite click fetches a Branch deep link off the main
 * thread.
 */
package app.feed.holders

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.bridge.AppComponent
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import dagger.hilt.android.EntryPointAccessors
import app.feed.FeedTextFormatter
import kj.ImageLoader
import feed.RemoteIdUtil
import app.feed.getActivity
import app.feed.prefixWithHashmark
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.service.Account
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.ColorHelper
import app.util.getThemeBoolean
import app.util.getThemeData
import kotlin.math.max
import kotlin.math.min

class SectionActionBar(context: Context) : MarginViewGroup(context) {
    /**
     * Only inviteButton gets a click listener inside this class; the other public button views are
     * wired elsewhere.
     */
    val backButton: View
    val sectionTitleView: View
    val flipboardButton: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val buttonsContainer: View
    private val branchClient: BranchRepository
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: View
    val zenveVikButton: View
    val followButton: FollowButton
    val overflowButton: View

    /**
     * Inflation must come first, because every findViewById below looks up a child of the inflated
     * feeditem_toolbar layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.feeditem_toolbar, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.toolbar_height))
        setBackgroundColor(context.getThemeData(R.attr.background))
        backButton = findViewById(R.id.package_action_bar_back_button)
        // Inside these apply blocks findViewById runs on the found child, so read_more_label and
        // header_icon are searched only within flipboard_title_view and section_title.
        flipboardButton = findViewById<View>(R.id.flipboard_title_view).apply {
            val text = findViewById<TextView>(R.id.read_more_label).apply {
                text = FeedTextFormatter.buildReadMoreText(context)
            }
            text.setTextColor(text.context.getThemeData(R.attr.textPrimary))
        }
        sectionTitleView = findViewById<View>(R.id.section_title).apply {
            val icon = findViewById<ImageView>(R.id.header_icon)
            icon.setColorFilter(ColorHelper.getColorFilter(context.getThemeData(R.attr.textPrimary)))
        }
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        buttonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        // The BranchRepository comes from the Hilt entry point on the application context rather
        // than from injection, and only followAndPersonalize uses it.
        branchClient = EntryPointAccessors.fromApplication(context.applicationContext, AppComponent::class.java).branch
        personalizeButton = findViewById(R.id.package_action_bar_personalize_button)
        inviteButton = findViewById(R.id.package_action_bar_invite_button)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        zenveVikButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
        overflowButton = findViewById(R.id.package_action_bar_overflow_button)
    }

    /**
     * The local paddingRight and paddingBottom hold the inner right and bottom edges as
     * coordinates, not padding amounts; a 1080 px bar with 16 px side padding gives edges 16 and
     * 1064.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val paddingRight = right - left - paddingRight
        val paddingBottom = bottom - top - paddingBottom
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Leading edge: the inner left edge in LTR and the inner right edge in RTL, so the back
        // button sits on the reading-start side.
        val originX = if (isRtl) paddingRight else paddingLeft

        val helper = MarginViewGroup

        // back button
        helper.layoutHorizontalLtr(backButton, originX, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRtl)
        // Trailing edge for the button container; the helper's return value shifts originX2, which
        // then bounds where the section title may reach.
        var originX2 = if (isRtl) paddingLeft else paddingRight

        // buttons on the opposite side, across the full height of the bar
        originX2 += helper.layoutHorizontalRtl(buttonsContainer, originX2, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRtl)

        if (flipboardButton.visibility == View.VISIBLE) {
            // Flipboard button spans the content area and is centered in it
            helper.layoutCentered(flipboardButton, paddingLeft, paddingTop, paddingRight, paddingBottom)
        } else {
            // try to center the section title between the back button and the right hand buttons (if it fits)
            val buttonsWidth = paddingRight - paddingLeft - helper.getOuterWidth(sectionTitleView)
            val centerWidthLeft = buttonsWidth / 2
            val centeredX = if (isRtl) max(originX2, paddingLeft + centerWidthLeft) else min(originX2, paddingRight - centerWidthLeft)
            helper.layoutHorizontalRtl(sectionTitleView, centeredX, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, isRtl)
        }
    }

    /**
     * The back button and button container are measured first so their outer widths, margins
     * included, count as used width when measuring the Flipboard button and section title; the
     * bar's own size is the incoming spec sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildSimple(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildSimple(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup
        val totalHorizontalUsage = helper.getOuterWidth(backButton) + helper.getOuterWidth(buttonsContainer)

        measureChildWithMargins(flipboardButton, widthMeasureSpec, totalHorizontalUsage, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, totalHorizontalUsage, heightMeasureSpec, 0)
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * The navigation source goes only to the follow button.
     */
    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /**
     * Updates the section title and the visibility of the action buttons.
     */
    fun bindSection(section: Section, sectionForUrl: Section?, sectionLinks: List<ValidSectionLink>?, isFlipboardMagazine: Boolean) {
        // A URL-derived section, when given, drives the logo, buttons and follow state, while
        // section still supplies the remote id that picks the link title.
        val sectionForTabs = sectionForUrl ?: section
        if (isFlipboardMagazine) {
            // Flipboard magazines show the Flipboard button instead of the section title and buttons
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            val headerData: CharSequence?
            val isNight = context.getThemeBoolean(R.attr.isNightMode, false)
            // Night mode loads the light masthead logo and day mode the dark one.
            val logo =
                if (isNight) sectionForTabs.meta.mastheadLogoLight else sectionForTabs.meta.mastheadLogoDark
            // A logo with a valid URL replaces the text title and is scaled down as needed to fit
            // inside the view without cropping.
            if (logo != null && logo.hasValidUrl()) {
                headerTitle.visibility = View.GONE
                headerTitleImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.newRequestBuilder(headerTitleImage.context)
                    .load(logo)
                    .build()
                    .into(headerTitleImage)
                headerTitleImage.visibility = View.VISIBLE
            } else {
                val headerTitle = headerTitle
                // Example: a URL section titled "Tech" with a link matching section's remoteId
                // titled "AI" gives "Tech:" and "AI" on two lines; a link title equal to "Tech",
                // or no match, leaves "Tech". Topic sections get the prefixWithHashmark prefix.
                if (sectionForUrl != null && sectionLinks != null) {
                    var text = sectionForUrl.displayTitle
                    val linkTitle = sectionLinks.firstOrNull { it.remoteId == section.remoteId }?.title
                    if (linkTitle != null && linkTitle != text) {
                        text += ":\n$linkTitle"
                    }
                    headerData = if (sectionForUrl.isTopic) {
                        text?.prefixWithHashmark()
                    } else {
                        text
                    }
                } else if (section.isTopic) {
                    headerData = section.displayTitle?.prefixWithHashmark()
                } else {
                    headerData = section.displayTitle
                }
                headerTitle.text = headerData
                headerTitle.setTextColor(headerTitle.context.getThemeData(R.attr.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            }
            // bundles can be shared and flipped, other sections may offer flip compose
            if (sectionForTabs.isBundle) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                zenveVikButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                // zenveVikButton is shown only when canContribute returns true for the current
                // user.
                val accessor = FlipboardManager.instance
                val userManager = accessor.currentUser
                zenveVikButton.visibility = if (sectionForTabs.canContribute(userManager)) View.VISIBLE else View.GONE
            }
            // Runs only on the non-magazine path, so Flipboard magazines leave follow, personalize
            // and invite visibility unchanged.
            updateFollowAndPersonalizeButtons(sectionForTabs)
        }
    }

    /**
     * Bundles hide all three buttons. Otherwise at most one of follow and invite is visible, and
     * personalize is hidden whenever follow is shown.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isBundle) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val accessor = FlipboardManager.instance
            val userManager = accessor.currentUser

            val accountMissing = userManager.isFlipboardAccountMissing
            // A followed topic counts only when the user has a Flipboard account.
            val isFollowedTopic = !accountMissing && section.isTopic && section.isFollowed
            // check for personal invite option first
            val account = userManager.findAccountByService("flipboard")
            val title = section.displayTitle
            // The invite needs an internal build, a followed topic, an account for the flipboard
            // service and a non-null display title.
            val showInviteButton = accessor.isInternalBuild && isFollowedTopic && section.isTopic && account != null && title != null
            // The follow button is offered only when no invite is shown and isOnboardingWithoutAccount() is false.
            val canAddToFlipboard = !showInviteButton && section.canAddToFlipboardFor(userManager) && !userManager.isOnboardingWithoutAccount()
            // the follow button is hidden while the invite button is shown
            followButton.visibility = if (canAddToFlipboard) View.VISIBLE else View.GONE
            inviteButton.visibility = if (showInviteButton) View.VISIBLE else View.GONE

            if (canAddToFlipboard) {
                // The user's own section with the same remote id is preferred, and the passed
                // section is used when none is found.
                val addSection = userManager.findSection(section.remoteId) ?: section
                followButton.section = addSection
                followButton.feedId = addSection.remoteId
                personalizeButton.visibility = View.GONE
            } else {
                // Personalize shows for topics and for boards other than boards without a root; a
                // plain section that is neither topic nor board hides it.
                val hidePersonalize = !section.isTopic && (!section.isBoard || section.isBoardWithoutRoot)
                personalizeButton.visibility = if (hidePersonalize) View.GONE else View.VISIBLE
                // wire parameters if the invite button is visible.
                if (showInviteButton && title != null && account != null) {
                    // The null checks repeat showInviteButton's so the lambda captures non-null
                    // title and account.
                    inviteButton.setOnClickListener {
                        followAndPersonalize(section, account, userManager, title)
                    }
                }
            }
        }
    }

    /**
     * Shows a loading dialog, builds a Branch deep link for the section and starts the resulting intent.
     */
    private fun followAndPersonalize(section: Section, account: Account, userManager: UserManager, title: String) {
        // The loading dialog is shown on the calling thread before the coroutine starts and
        // dismissed on the main thread only once an intent has been started.
        DialogHelper.showLoadingDialog(getActivity())
        GlobalScope.launch(Dispatchers.IO) {
            // Fields: auth-stripped remote id; the account's profile section id, else its user
            // service name, else its service; user id; account name or empty; title; image URL;
            // source URL.
            val props = BranchProperties(
                RemoteIdUtil.getAuthStrippedRemoteId(section.remoteId),
                account.userService?.profileSection?.remoteid ?: account.userService?.service
                ?: account.service,
                userManager.uid,
                account.name.orEmpty(),
                title,
                account.userImageUrl,
                "",
                section.meta.sourceURL
            )
            // collectLatest cancels handling of an earlier intent when a newer one arrives; the
            // activity start and dismissal run on the main thread.
            branchClient.getDeepLinkFlow(context, props).collectLatest { deepLinkIntent ->
                withContext(Dispatchers.Main) {
                    context.startActivity(deepLinkIntent)
                    DialogHelper.dismissDialogAsync(getActivity(), "loading")
                }
            }
        }
    }
}
