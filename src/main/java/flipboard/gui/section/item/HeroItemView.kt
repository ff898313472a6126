/*
 * Renders a hero tile for a section item. It shows a tile image, a title, a curator name with an
 * optional verified badge and an avatar, and a section actions button shown only for home carousel
 * covers. The layout is inflated into the view itself and its children are looked up once, so bind
 * only rewrites content and click listeners and can run again on a reused view. Clicks go to a
 * section menu chosen by section kind, to the author's section link, or to an item actions view
 * model scoped to the hosting activity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.flipboard.data.models.ValidSectionLink
import app.feed.AuthorSectionLinks
import kj.ImageLoader
import app.feed.getActivity
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.PopupMenuWrapper
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.BoardSectionActions
import flipboard.gui.board.MagazineSectionActions
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipUiConfig
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.io.SectionPermissions
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.ResultSubscriber
import app.R

class HeroItemView(context: Context) : ConstraintLayout(context), SectionItemView {
    /**
     * Set by bind; getItem throws until a bind with a non-null parentSection and item has run.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Inflating with this as root attaches the layout to this view and returns this view, so the
     * lookups below search its own children.
     */
    private val heroItemViewLayout: View = LayoutInflater.from(context).inflate(R.layout.storyboard_hero_item_view, this)
    private val imageView = heroItemViewLayout.findViewById<FLMediaView>(R.id.storyboard_hero_item_image)
    private val actionsButton = heroItemViewLayout.findViewById<ImageView>(R.id.storyboard_hero_item_section_actions)
    private val titleView = heroItemViewLayout.findViewById<TextView>(R.id.storyboard_hero_item_title)
    private val storyboardItemHeaderDetailContainer = heroItemViewLayout.findViewById<View>(R.id.storyboard_item_header_detail_container)
    private val typeView = storyboardItemHeaderDetailContainer.findViewById<TextView>(R.id.franchise_carousel_item_type)
    private val publisherDetailContainer = heroItemViewLayout.findViewById<View>(R.id.storyboard_item_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatorNameView = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val overflowButton = heroItemViewLayout.findViewById<View>(R.id.storyboard_item_action_bar_overflow)

    /**
     * Read only in bind, so a change takes effect on the next bind.
     */
    var homeCarouselCover = false

    override fun setPosition(offset: Int): Boolean {
        return false
    }

    override fun bind(section: Section?, parentSection: Section?, item: FeedItem?) {
        // Either missing argument returns early and leaves the previous item's content and
        // listeners in place.
        if (parentSection == null) return
        val feedItem = item ?: return
        this.feedItem = feedItem

        // A missing tile image hides the image view; it is made visible again first, so a
        // reused view shows a later item's image.
        imageView.isVisible = true
        feedItem.section?.tileImage
                ?.let {
                    ImageLoader.newRequestBuilder(context)
                            .load(it)
                            .into(imageView)
                } ?: run {
            imageView.isVisible = false
        }

        // The section passed in wins; parentSection is the fallback for the menu and button state.
        val mainSection = section ?: parentSection

        // The button shows only for carousel covers whose section allows a menu, is a dynamic feed
        // or can be edited by the current user; otherwise it is hidden, so a reused view does not
        // keep showing an old button.
        if (homeCarouselCover && (mainSection.canShowMenu() || mainSection.meta.dynamicFeed || FlipboardManager.instance.currentUser.canEditSection(mainSection))) {
            actionsButton.isVisible = true
            // Cover stories, topics and boards with a root get the cover icon and background;
            // other sections get the overflow icon, and their background is left as it was.
            if (mainSection.isCoverStoriesFeed || mainSection.isTopic ||
                (mainSection.isBoard && !mainSection.isBoardWithoutRoot)
            ) {
                actionsButton.setImageResource(R.drawable.cover_action_icon)
                actionsButton.setBackgroundResource(R.drawable.cover_action_background)
            } else {
                actionsButton.setImageResource(R.drawable.overflow_icon)
            }
            actionsButton.setOnClickListener { view -> onOverflowClick(mainSection, actionsButton, view) }
        } else {
            actionsButton.isVisible = false
        }

        titleView.text = feedItem.title
        val link = AuthorSectionLinks.toSectionLink(feedItem)
        // A resource id of 0 removes any end drawable, clearing a badge left from an earlier bind.
        val publisherNameDrawable = if (feedItem.verifiedType != null) {
            R.drawable.verified_badge
        } else {
            0
        }
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, publisherNameDrawable, 0)
        curatorNameView.setTextOrHide(feedItem.authorDisplayName)
        publisherAvatar.isVisible = true
        feedItem.authorImage
                ?.let {
                    ImageLoader.newRequestBuilder(context)
                            .circle()
                            .load(it)
                            .into(publisherAvatar)
                } ?: run {
            // As with the main image, a hidden avatar is shown again on a later bind.
            publisherAvatar.isVisible = false
        }
        // The type label always shows the curator label string.
        typeView.setTextOrHide(context.getText(R.string.curator_label))

        // link may be null, and then the click does nothing.
        publisherDetailContainer.setOnClickListener { view -> onPublisherClick(link, this, view) }
        overflowButton.setOnClickListener { view -> onActionBarOverflowClick(this, parentSection, feedItem, view) }
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): HeroItemView {
        return this
    }

    override fun isSticky(): Boolean {
        return false
    }

    /**
     * The delegate is created during construction from the activity that getActivity() returns;
     * the view model is fetched on first use and shared with that activity.
     */
    private val feedActionsViewModel by getActivity().viewModels<FeedActionsViewModel>()

    private fun onOverflowClick(section: Section, anchor: View, view: View) {
        // Branch order matters: magazines come first, and boards without a root are checked before
        // the broader board test, so a section matching both opens the section menu. A section
        // matching no branch gets no menu.
        if (section.isMagazine) {
            MagazineSectionActions.showMagazineMenu(
                anchor.getActivity(),
                section,
                FlipboardManager.instance.currentUser.getMagazineForTarget(section.meta.magazineTarget),
                UsageEvent.MethodEventData.overflow_menu,
                "home_carousel"
            )
        } else if (section.isBoardWithoutRoot) {
            BoardSectionActions.showSectionMenu(anchor.getActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStoriesFeed || section.isTopic || section.isBoard) {
            BoardCustomizePresenter.show(
                anchor.getActivity(),
                section, UsageEvent.MethodEventData.cover,
                "home_carousel"
            )
        } else if (section.meta.dynamicFeed) {
            // Dynamic feeds get a one-item popup anchored at the clicked view; its action requests
            // the section's permissions and subscribes with a ResultSubscriber.
            val popupMenu = PopupMenuWrapper(anchor.context, view)
            popupMenu.addItemWithId(R.string.dynamic_feed_menu_action) {
                SectionPermissions.permissionsFor(section)
                    .subscribe(ResultSubscriber())
            }
            popupMenu.show()
        }
    }

    private fun onPublisherClick(
        link: ValidSectionLink?,
        heroItemView: HeroItemView,
        view: View
    ) {
        if (link != null) {
            SectionLauncher.fromValidLink(link)
                .launch(heroItemView.context, "sectionLink")
        }
    }

    private fun onActionBarOverflowClick(
        heroItemView: HeroItemView,
        section: Section,
        item: FeedItem,
        view: View
    ) {
        // Opens item actions with navigation tagged "layout", anchored at this tile, with like,
        // share and flip enabled.
        heroItemView.feedActionsViewModel.handleOpenItemAction(
            SectionNavigation(
                heroItemView.getActivity(),
                section,
                "layout"
            ),
            FlipUiConfig.ItemFlipUiConfig(
                item = item,
                anchorView = heroItemView.getView(),
                showLike = true,
                showShare = true,
                showFlip = true
            )
        )
    }
}
