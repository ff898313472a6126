/*
 * Shows a home-carousel entry for a section, with an optional badge and an action button whose
 * icon, visibility and click behavior depend on the section's kind. bindSection must run first: it
 * installs the click listener and computes the two flags that onPressedChanged also reads. A click
 * goes through onOverflowClick, which picks a magazine menu, a board section menu, the customize
 * presenter or a one-entry dynamic-feed popup, checked in that order.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.feed.UserCommsManager
import app.feed.getActivity
import feed.FeedItemView
import flipboard.gui.FLChameleonImageView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.MagazineSectionActions
import flipboard.io.SectionPermissions
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class CarouselItemView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), FeedItemView {
    private val badgeImage: ImageView
    private val actionButton: FLChameleonImageView
    /**
     * Set by bindSection and true when the section has actions, is a dynamic feed or belongs to
     * the current user; it controls whether the action button appears.
     */
    private var showCarouselItem = false
    /**
     * True for cover stories, topics and boards that have a root; it selects the customize icon
     * and enables the personalize tip.
     */
    private var showsAction = false

    fun bindSection(section: Section, showBadge: Boolean) {
        // The listener captures this section, so rebinding a reused view replaces it with the new
        // section's handler.
        actionButton.setOnClickListener { view -> onOverflowClick(section, this, view) }

        showCarouselItem = section.hasActions()
            || section.meta.dynamicFeed
            || FlipboardManager.instance.currentUser.hasSection(section)

        showsAction = section.isCoverStoriesFeed
            || section.isTopic
            || (section.isBoard && !section.isBoardWithoutRoot)

        if (showsAction) {
            actionButton.setImageResource(DrawableRes.ic_carousel_customize)
            actionButton.setBackgroundResource(DrawableRes.bg_carousel_customize)
        } else {
            actionButton.setImageResource(DrawableRes.ic_carousel_overflow)
            // A background of 0 clears the customize background, so a reused view that switches to
            // the overflow icon does not keep it.
            actionButton.setBackgroundResource(0)
        }
        // The badge appears only when the caller asks for it and the section is the cover stories
        // feed.
        badgeImage.visibility = if (showBadge && section.isCoverStoriesFeed) View.VISIBLE else View.GONE
        actionButton.visibility = if (showCarouselItem) View.VISIBLE else View.GONE
    }

    override fun onPressedChanged(active: Boolean): Boolean {
        // The tip is shown only when the press becomes active and only for customizable sections;
        // the active value is returned unchanged.
        if (active && showsAction) {
            UserCommsManager.showPersonalizeTip(getActivity(this), actionButton)
        }
        return active
    }

    companion object {
        private fun onOverflowClick(section: Section, carouselItemView: CarouselItemView, view: View) {
            // Branches are tested in order. A magazine takes the first branch whatever else it is,
            // and a board without a root gets the section menu before the general board case can
            // send it to the customizer.
            when {
                section.isMagazine -> {
                    val activity = getActivity(carouselItemView)
                    val magazine = FlipboardManager.instance
                        .currentUser
                        .getMagazine(section.meta.magazineTarget)
                    MagazineSectionActions.showMagazineMenu(
                        activity,
                        section,
                        magazine,
                        UsageEvent.MethodEventData.overflow_menu,
                        "home_carousel",
                    )
                }
                section.isBoardWithoutRoot -> {
                    BoardSectionActions.showSectionMenu(
                        getActivity(carouselItemView),
                        section,
                        UsageEvent.MethodEventData.cover,
                        "home_carousel",
                    )
                }
                section.isCoverStoriesFeed || section.isTopic || section.isBoard -> {
                    BoardCustomizePresenter.show(
                        getActivity(carouselItemView),
                        section,
                        UsageEvent.MethodEventData.cover,
                        "home_carousel",
                    )
                }
                // Dynamic feeds get a popup with one entry, anchored at the clicked view, whose
                // action result goes to a ResultSubscriber; other sections do nothing.
                section.meta.dynamicFeed -> {
                    PopupMenuWrapper(carouselItemView.context, view).apply {
                        addItemWithId(StringRes.dynamic_feed_action) {
                            SectionPermissions.runDynamicFeedAction(section).subscribe(ResultSubscriber())
                        }
                        show()
                    }
                }
                else -> Unit
            }
        }
    }

    init {
        View.inflate(context, LayoutRes.carousel_item_view, this)
        // Both child views start hidden until bindSection decides their visibility.
        badgeImage = findViewById<ImageView>(IdRes.carousel_item_badge).apply {
            visibility = View.GONE
        }
        actionButton = findViewById<FLChameleonImageView>(IdRes.carousel_item_action).apply {
            visibility = View.GONE
        }

    }
}
