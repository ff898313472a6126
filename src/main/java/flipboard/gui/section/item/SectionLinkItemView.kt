/*
 * Displays a link to another section as a sticky feed item, with the linked section's tile image,
 * the title, an optional author line, an optional description, a follow button and an action bar.
 * bind must run before the view is attached, because onAttachedToWindow reads the lateinit section
 * and item to observe the pinned state. That observer keeps the pinned tag in step after bind has
 * set it from item.pinned. onFinishInflate sets up the follow button once, and bind points it at
 * the user's section found by the item's detail link.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.viewModels
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.bindView
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R
import app.util.StringFormatter.format
import kj.ImageLoader
import app.feed.getActivity

class SectionLinkItemView constructor(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), SectionItemView {
    private val image: FLMediaView by bindView(R.id.image)
    private val name: FLTextView by bindView(R.id.name)
    private val author: FLTextView by bindView(R.id.author)
    private val description: FLTextView by bindView(R.id.description)
    private val followButton: FollowButton by bindView(R.id.follow_button)
    private val itemActionBar: ItemActionBar by bindView(R.id.action_bar)
    private val contentContainer: ViewGroup by bindView(R.id.content_container)
    private val pinnedTagView: PinnedItemTag by bindView(R.id.pinned_tag)

    /**
     * The getter gets a different JVM name so it does not clash with the explicit getItem
     * override; only bind sets it.
     */
    @get:JvmName("itemValue") lateinit var item: FeedItem
        private set
    override fun getItem(): FeedItem = item
    private lateinit var section: Section
    private val feedActionsViewModel: FeedActionsViewModel by getActivity().viewModels()

    override fun getView(): View = this

    /**
     * The offset becomes the container's top padding, the same padding setIsFullBleed writes, so
     * whichever call runs last wins.
     */
    override fun setPosition(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val otherSection = item.section
        ImageLoader.newRequestBuilder(context)
                .load(otherSection?.tileImage)
                .into(image)

        name.text = item.title

        val authorDisplayName = item.authorDisplayName
        if (authorDisplayName != null) {
            // Fills the "by" string resource with the author's display name.
            author.text = format(resources.getString(R.string.by), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        val detailSectionLink = item.detailSectionLink
        val sectionDescription = item.section?.description
        // The description comes from the item's own section, not from the section resolved through
        // detailSectionLink below.
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.setFollowingButtonCentered(true)
        followButton.setInverted(true)

        // The follow button acts on the current user's section for the detail link, which can
        // differ from item.section.
        val sectionByLink = FlipboardManager.instance.currentUser.getSectionByLink(detailSectionLink)
        val flintAd = item.flintAd

        // Ad metrics are written only when an ad is present; otherwise the section's existing
        // metrics stay as they are.
        if (flintAd != null) {
            sectionByLink.adMetrics = flintAd.metricValues
        }

        followButton.section = sectionByLink
        followButton.ad = flintAd
        // Ties the follow action to the remote id of the section hosting this item.
        followButton.feedId = section.remoteId

        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true
        // Sets the initial pinned state; the subscription made on attach updates it afterwards.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new subscription is made on every attach, and it needs bind to have set section and
        // item first.
        section.observePinned(this, item.id).subscribe { isPinned ->
            pinnedTagView.visibility = if (isPinned) View.VISIBLE else View.GONE
        }
    }

    override fun isSticky(): Boolean {
        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        val manager = FlipboardManager.instance
        // Checked once at inflation, so a later change to readFlag does not show or hide the
        // button.
        followButton.visibility = if (manager.currentUser.readFlag) View.GONE else View.VISIBLE
    }

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Example: full bleed on a phone gives the edge_margin size; full bleed on another device,
        // or no full bleed, gives 0.
        val padding = if (isFullBleed && FlipboardManager.instance.isPhone)
            resources.getDimensionPixelSize(R.dimen.edge_margin)
        else
            0
        contentContainer.setPadding(0, padding, 0, 0)
    }
}
