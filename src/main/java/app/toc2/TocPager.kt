/*
 * Shows the tablet table of contents as a horizontal flip pager with an optional cover page and a
 * TOC page. TocPager owns the FlipView and its adapter and exposes methods to jump to the TOC page
 * and to open search, notifications or profile sheets. The adapter inflates both pages once, fills
 * the TOC page with a TocView and wires its buttons. It keeps the user header and unread badge
 * current through event streams bound to the root view. Whether the cover exists, and hence every
 * page index, is read from remote config on each access.
 */
package app.toc2

import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import app.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.drawer.TocView
import kj.ImageLoader
import app.feed.bindToView
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.UserSession as UnreadNotificationsUpdated
import flipboard.service.UserManager
import onboarding.OnboardingUtil
import app.util.StringFormatter
import app.util.observeOnMainThread

/**
 * Callers place view in their layout, then drive paging and sheets through the methods below.
 */
class TocPager (
    activity: FlipboardActivity,
    private val model: TabletTocActivity.TocViewState
) {
    private val flipView: FlipView = FlipView(activity)

    private val pagerAdapter: TocPagerAdapter

    init {
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL)
        pagerAdapter = TocPagerAdapter(activity, model, flipView)
        flipView.setAdapter(pagerAdapter)
        // Starts on the TOC page only when remote config asks for open_on_tiles; otherwise the
        // FlipView keeps its default page.
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            flipView.setCurrentPageIndex(TocPagerAdapter.tocIndex)
        }
    }

    val view: FlipView
        get() = flipView

    /**
     * Shows the TOC page and opens search at the subtab given by [articleSubtabId].
     */
    fun openSearch(articleSubtabId: String?) {
        // Moves to the TOC page before search opens over it.
        showTocPage()
        pagerAdapter.showSearch(articleSubtabId)
    }

    fun openNotifications() {
        pagerAdapter.showNotifications()
    }

    fun openProfile() {
        pagerAdapter.showProfile()
    }

    fun showTocPage() {
        view.setCurrentPageIndex(TocPagerAdapter.tocIndex)
    }

    /**
     * Expects a Parcelable obtained from saveState, handed to the FlipView's own restore.
     */
    fun restoreState(state: Parcelable) {
        view.onRestoreInstanceState(state)
    }

    fun saveState(): Parcelable? {
        return view.onSaveInstanceState()
    }

}

/**
 * Adapter that vends pages of the table of contents.
 */
private class TocPagerAdapter(
    private val activity: FlipboardActivity,
    model: TabletTocActivity.TocViewState,
    root: ViewGroup,
) : PagerAdapter() {
    /**
     * Always inflated and hidden, even when remote config leaves the cover out of the page count.
     */
    private val coverPage: CoverPage =
        (activity.layoutInflater.inflate(R.layout.cover_page, root, false) as CoverPage).apply {
            hide()
        }
    private val tocPage = activity.layoutInflater.inflate(R.layout.toc_page, root, false)

    private val avatarView: ImageView = tocPage.findViewById(R.id.toc_page_avatar)
    private val userNameView: FLTextView = tocPage.findViewById(R.id.toc_page_user_name)
    private val userInfoView: FLStaticTextView = tocPage.findViewById(R.id.toc_page_user_info)
    private val notificationsBadge: View = tocPage.findViewById(R.id.toc_page_notifications_badge)

    /**
     * Each subscription applies its update on the main thread and is bound to root through
     * bindToView.
     */
    init {
        val pageView =
            TocView(
                flipboardActivity = activity,
                model = model,
                showHeader = false,
                isTablet = true,
                maxItems = 10,
            )
        tocPage.findViewById<ViewGroup>(R.id.toc_page_container).addView(pageView.view)
        // Binds once now, then again on every user-change event.
        bindUser(FlipboardManager.instance.currentUser)
        OnboardingUtil.userChanged
            .events()
            .observeOnMainThread()
            .doOnNext {
                bindUser(FlipboardManager.instance.currentUser)
            }.bindToView(root)
            .subscribe()
        // Only UnreadNotificationsUpdated events pass the filter. The badge reads the current
        // user's unread count rather than the event, showing for any count above zero and hiding
        // at zero.
        UserManager.bus
            .events()
            .filter { it is UnreadNotificationsUpdated }
            .map { it as UnreadNotificationsUpdated }
            .observeOnMainThread()
            .doOnNext {
                notificationsBadge.visibility =
                    if (FlipboardManager.instance.currentUser.unreadCount > 0) View.VISIBLE else View.GONE
            }.bindToView(root)
            .subscribe()
        tocPage.findViewById<View>(R.id.profile_button).setOnClickListener { showProfile() }
        tocPage.findViewById<View>(R.id.search_button).setOnClickListener { showSearch(null) }
        tocPage.findViewById<View>(R.id.notifications_button).setOnClickListener { showNotifications() }
        // This button refreshes every section of the embedded TocView instead of opening a sheet.
        tocPage.findViewById<View>(R.id.presenter_button).setOnClickListener { pageView.refreshAllSections() }
    }

    fun showNotifications() {
        // Each call shows a new sheet instance under a fixed tag.
        NotificationsFragment().show(activity, "notifications")
    }

    fun showSearch(articleSubtabId: String?) {
        SearchFragment.newInstance(articleSubtabId).show(activity, "search")
    }

    fun showProfile() {
        ProfileFragment().show(activity, "profile")
    }

    /**
     * Fills the header from the given user: avatar, name and magazine count when an account is
     * present, otherwise sign-in prompts and the default avatar.
     */
    fun bindUser(user: UserManager) {
        if (!user.isFlipboardAccountMissing) {
            // Relies on the service lookup finding an account whenever isFlipboardAccountMissing
            // is false; a null result throws here.
            val flipboardAccount: Account = user.findAccountByService("flipboard")!!
            val avatarDrawable = R.drawable.default_avatar
            // Without an icon the default avatar is set directly; with one, the image loader shows
            // the default as placeholder while the icon URL loads.
            if (flipboardAccount.icon == null) {
                avatarView.setImageResource(avatarDrawable)
            } else {
                ImageLoader
                    .newRequestBuilder(activity)
                    .placeholderRes(avatarDrawable)
                    .withItemImageUrl(flipboardAccount.icon)
                    .into(avatarView)
            }
            val name = flipboardAccount.name
            userNameView.text = name
            val magazineCount = user.allMagazines().size
            // Example: 1 magazine uses the single-magazine string and 5 use the multiple one, both
            // formatted with the count. Zero hides the info line.
            if (magazineCount > 0) {
                val infoText =
                    if (magazineCount == 1) {
                        activity.resources.getString(R.string.magazine_list_single_magazine)
                    } else {
                        activity.resources.getString(R.string.magazine_list_multiple_magazines)
                    }
                userInfoView.text = StringFormatter.format(infoText, magazineCount)
                userInfoView.visibility = View.VISIBLE
            } else {
                userInfoView.visibility = View.GONE
            }
        } else {
            // Signed-out state: both text lines show prompts, and the info line is made visible
            // again in case an earlier bind hid it.
            val resources = activity.resources
            userNameView.text = resources.getString(R.string.magazine_list_sign_in_to_flipboard)
            userInfoView.text = resources.getString(R.string.magazine_list_your_flipboard_account)
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(R.drawable.default_avatar)
        }
    }

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        `object`: Any,
    ) {
        // Removes the fixed view for the position. An unknown position throws, and so does 0 when
        // there is no cover, since the cover index is then -1.
        container.removeView(
            when (position) {
                coverPageIndex -> coverPage
                tocIndex -> tocPage
                else -> throw IllegalArgumentException("position doesn't exist: $position")
            },
        )
    }

    override fun isViewFromObject(
        view: View,
        `object`: Any,
    ): Boolean = view == `object`

    /**
     * Read from remote config on each call, so the count follows the current cover setting.
     */
    override fun getCount(): Int = if (hasCoverPage) 2 else 1

    /**
     * Each position maps to the same view every time; the view is added to the container again on
     * each instantiation.
     */
    override fun instantiateItem(
        container: ViewGroup,
        position: Int,
    ): Any =
        when (position) {
            coverPageIndex -> {
                coverPage.also {
                    container.addView(it)
                }
            }
            tocIndex -> {
                tocPage.also {
                    container.addView(it)
                }
            }
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

    companion object {
        /**
         * With a cover: cover at 0, TOC at 1, count 2. With no_cover: cover index -1 matches no
         * position, TOC at 0, count 1.
         */
        private val hasCoverPage
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        private val coverPageIndex
            get() = if (hasCoverPage) 0 else -1
        val tocIndex get() = if (hasCoverPage) 1 else 0
    }
}
