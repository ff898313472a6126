/*
 * Binds a carousel card to the first three entries of a CarouselCoverItem: the entry at index 0
 * fills the large main slot, and the entries at 1 and 2 go to the two SmallItemViewHolder slots.
 * Each small slot and the main slot choose their image, title styling, publisher badges and
 * paywall detail from the item's locked, premium and paywall state. Both share bindPaywallDetail
 * for that detail. Views and click listeners are set up once in init. Clicks are handed to
 * actionHandler using whichever items the latest bind stored. While the card is attached, it also
 * watches a dismiss queue so it can show a personalize tip anchored on the section actions button.
 */
package app.feed.holders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.R
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.UserCommsManager
import app.feed.bindToView
import rx.ResultSubscriber
import app.feed.getActivity
import app.util.getThemeData
import app.util.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Carousel cover showing a main item with two smaller items under it.
 */
class CarouselCoverViewHolder(parent: ViewGroup, parentSection: Section?, section: Section, private val actionHandler: SectionActions) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_item_carousel_cover, parent, false)) {
    /**
     * All view fields below are assigned exactly once in the init block, after the layout is
     * inflated, which is why they are vals with no initializer.
     */
    private val logoView: View
    private val sectionActionsButton: ImageView
    private val mainItemView: View
    private val mainImageView: FLMediaView
    private val mainVideoIcon: View
    private val mainDurationView: TextView
    private val mainTitleView: TextView
    private val publisherAvatarView: FLMediaView
    private val publisherNameView: TextView
    private val mainOverflowButton: View
    private val paywallIndicatorView: PaywallIndicatorView
    private val detailContainer: View
    private val itemTypeView: TextView
    private val curatedByView: View
    private val leftSmallItem: SmallItemViewHolder
    private val rightSmallItem: SmallItemViewHolder

    /**
     * Set by bind from carouselItems[0]; the companion click handlers read it, so they depend on
     * bind having run before any click.
     */
    private lateinit var mainItem: EmbeddedItem

    /**
     * Inner class so its click lambdas can reach the outer holder's actionHandler; one instance
     * drives each of the two smaller slots.
     */
    private inner class SmallItemViewHolder(itemView: View) {
        private val rootView: View = itemView
        private val imageView: FLMediaView = itemView.findViewById(R.id.small_item_image_view)
        private val videoIcon: View = itemView.findViewById(R.id.small_item_video_icon)
        private val durationView: TextView = itemView.findViewById(R.id.small_item_duration_view)
        private val titleView: TextView = itemView.findViewById(R.id.small_item_title_view)
        private val publisherView: TextView = itemView.findViewById(R.id.small_item_publisher_name)
        private val overflowButton: View = itemView.findViewById(R.id.small_item_overflow_button)
        private val smallCuratedByView: View = itemView.findViewById(R.id.small_item_curated_by)
        private val smallPaywallIndicatorView: PaywallIndicatorView =
            itemView.findViewById(R.id.small_item_paywall_indicator)
        private val itemTypeDetailView: View = itemView.findViewById(R.id.small_item_item_type_detail)
        /**
         * Looked up inside itemTypeDetailView rather than the slot root, so it is the label
         * belonging to that slot's detail block.
         */
        private val smallItemTypeView: TextView = itemTypeDetailView.findViewById(R.id.item_type)
        private val storyboardImageView: FLMediaView =
            itemView.findViewById(R.id.small_item_storyboard_image_view)

        private lateinit var item: EmbeddedItem

        /**
         * Listeners are attached once per slot and read `item` only when clicked, so rebinding the
         * slot to a new item redirects clicks without reattaching.
         */
        init {
            itemView.setOnClickListener { onItemClicked(this@CarouselCoverViewHolder, it) }
            overflowButton.setOnClickListener { onOverflowClicked(this@CarouselCoverViewHolder, it) }
            smallPaywallIndicatorView.setUseSmallVariant(true)
        }

        fun bind(item: EmbeddedItem) {
            this.item = item

            val context = rootView.context

            titleView.text = item.title

            val image = item.image
            // The thumbnail shows only for an unlocked item that has an image; a locked item's
            // image is drawn through storyboardImageView in bindPaywallDetail instead.
            if (image != null && !item.isLocked) {
                imageView.visibility = View.VISIBLE
                videoIcon.visibility = if (item.isVideo) View.VISIBLE else View.GONE
                setTextOrHide(durationView, item.duration)
                // The title gets 3 lines next to a thumbnail and 6 when the thumbnail is hidden,
                // so it can use the freed space.
                titleView.maxLines = 3
                ImageLoader.newRequestBuilder(context)
                    .fromValidImage(item.image)
                    .into(imageView)
            } else {
                imageView.visibility = View.GONE
                videoIcon.visibility = View.GONE
                durationView.visibility = View.GONE
                titleView.maxLines = 6
            }

            // Each text appearance is applied before its color, because setTextAppearance can set
            // the text color from the style, and a color set first would be lost.
            if (item.isLocked) {
                TextViewCompat.setTextAppearance(titleView, R.style.TextV3Medium_Compose)
                titleView.setTextColor(Color.WHITE)
                TextViewCompat.setTextAppearance(publisherView, R.style.TextV3_Compose)
                publisherView.setTextColor(Color.WHITE)
            } else {
                TextViewCompat.setTextAppearance(titleView, R.style.FlipboardTitleStyle)
                titleView.setTextColor(context.getThemeData(R.attr.textColorPrimary))
                TextViewCompat.setTextAppearance(publisherView, R.style.FlipboardTextStyle)
                publisherView.setTextColor(context.getThemeData(R.attr.textColorPrimary))
            }

            publisherView.text = item.author
            // The lock badge goes in the start slot and the verified badge in the end slot, where
            // 0 means no drawable; for example, a premium, unverified item gets the lock at the
            // start and nothing at the end.
            val premiumIndicatorId = if (item.isPremium) {
                R.drawable.ic_regwall_lock_plus
            } else {
                0
            }
            val verifiedBadgeDrawableId = if (item.item.data.verifiedType != null) {
                R.drawable.ic_verified_13x13
            } else {
                0
            }
            publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(premiumIndicatorId, 0, verifiedBadgeDrawableId, 0)

            bindPaywallDetail(item, itemTypeDetailView, smallCuratedByView,
                    storyboardImageView, smallItemTypeView, smallPaywallIndicatorView)
        }

        private fun onOverflowClicked(holder: CarouselCoverViewHolder, v: View) {
            holder.actionHandler.showOverflowMenu(item.item.data, v, rootView, true, true, true)
        }

        private fun onItemClicked(holder: CarouselCoverViewHolder, v: View) {
            holder.actionHandler.openArticle(item.item, v, "layout")
        }
    }

    /**
     * For a locked item, shows the detail block labelled with the preview string and the
     * curated-by view, hides the paywall indicator, and loads the item image into `view` when one
     * is given. For an unlocked item, hides the detail block, the curated-by view and `view`, and
     * shows the paywall indicator only when the item has a paywall.
     */
    fun bindPaywallDetail(item: EmbeddedItem, detailView: View, curatedByView: View, view: FLMediaView?, indicatorTextView: TextView, paywallIndicatorView: View) {
        val context = detailView.context
        if (item.isLocked) {
            detailView.visibility = View.VISIBLE
            paywallIndicatorView.visibility = View.GONE
            indicatorTextView.text = context.getText(R.string.preview)
            curatedByView.visibility = View.VISIBLE
            // The main slot passes null here, so only the small slots get a storyboard image.
            view?.let {
                it.visibility = View.VISIBLE
                ImageLoader.newRequestBuilder(context)
                        .fromValidImage(item.image)
                        .into(it)
            }
        } else {
            view?.visibility = View.GONE
            paywallIndicatorView.visibility = if (item.item.hasPaywall()) View.VISIBLE else View.GONE
            detailView.visibility = View.GONE
            curatedByView.visibility = View.GONE
        }
    }

    /**
     * carouselItems must hold at least three entries, since indexes 0, 1 and 2 are read
     * unconditionally.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        val carouselItem = packageItem as CarouselCoverItem
        mainItem = carouselItem.carouselItems[0]
        val leftItem = carouselItem.carouselItems[1]
        val rightItem = carouselItem.carouselItems[2]

        val context = itemView.context

        val requestBuilder = ImageLoader.newRequestBuilder(context)

        // Unlike the small slots, the main image request is made whatever the lock state is.
        requestBuilder
                .fromValidImage(mainItem.image)
                .into(mainImageView)
        mainVideoIcon.visibility = if (mainItem.isVideo) View.VISIBLE else View.GONE
        setTextOrHide(mainDurationView, mainItem.duration)
        setTextOrHide(mainTitleView, mainItem.title)


        // A locked item uses its own avatar image, while an unlocked one uses the image of its
        // section link; when neither exists the avatar view is hidden.
        val publisherImage = when {
            mainItem.isLocked -> mainItem.avatarImage
            else -> mainItem.sectionLink?.image
        }
        if (publisherImage != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context)
                .fromValidImage(publisherImage)
                .placeholderRes(R.drawable.black_circle)
                .withDefaultBorder()
                .into(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }

        publisherNameView.text = mainItem.author
        // Uses the same badge rules as the small slots: the lock goes at the start when premium,
        // and the verified badge goes at the end when verifiedType is set.
        val premiumIndicatorId =
            if (mainItem.isPremium) R.drawable.ic_regwall_lock_plus else 0
        val verifiedBadgeDrawableId =
            if (mainItem.item.data.verifiedType != null) R.drawable.ic_verified_13x13 else 0

        publisherNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            premiumIndicatorId,
            0,
            verifiedBadgeDrawableId,
            0
        )

        leftSmallItem.bind(leftItem)
        rightSmallItem.bind(rightItem)

        // Passing null means that no storyboard image is loaded for the main slot.
        bindPaywallDetail(mainItem, detailContainer, curatedByView, null, itemTypeView, paywallIndicatorView)
    }

    init {
        // Visibility and icon choices are made against the parent section when there is one, and
        // otherwise against this section.
        val mainSection: Section = parentSection ?: section

        logoView = itemView.findViewById(R.id.logo_view)
        sectionActionsButton = itemView.findViewById(R.id.section_actions)
        mainItemView = itemView.findViewById(R.id.main_item)
        mainImageView = itemView.findViewById(R.id.main_item_image_view)
        mainVideoIcon = itemView.findViewById(R.id.main_item_video_icon)
        mainDurationView = itemView.findViewById(R.id.main_item_duration_view)
        mainTitleView = itemView.findViewById(R.id.main_item_title_view)
        publisherAvatarView = itemView.findViewById(R.id.main_item_publisher_avatar)
        publisherNameView = itemView.findViewById(R.id.main_item_publisher_name)
        mainOverflowButton = itemView.findViewById(R.id.main_item_overflow_button)
        paywallIndicatorView = itemView.findViewById(R.id.paywall_indicator_view)
        detailContainer = itemView.findViewById(R.id.item_type_detail)
        itemTypeView = detailContainer.findViewById(R.id.item_type)
        curatedByView = itemView.findViewById(R.id.curated_by)
        leftSmallItem = SmallItemViewHolder(itemView.findViewById(R.id.left_small_item))
        rightSmallItem = SmallItemViewHolder(itemView.findViewById(R.id.right_small_item))

        // The logo is shown only on the cover stories feed.
        logoView.visibility = if (mainSection.isCoverStoriesFeed) View.VISIBLE else View.GONE

        // Actions button is shown on special and dynamic feeds and on the user's own sections.
        if (mainSection.isSpecialFeed || mainSection.meta.dynamicFeed ||FlipboardManager.instance.currentUser.isOwnSection(mainSection)) {
            sectionActionsButton.visibility = View.VISIBLE
            if (mainSection.isCoverStoriesFeed || mainSection.isTopic || (mainSection.isBoard && !mainSection.isBoardWithoutRoot)) {
                // Use the light icon on a dark circle background.
                sectionActionsButton.setImageResource(R.drawable.ic_ellipsis_v_thick_light)
                sectionActionsButton.setBackgroundResource(R.drawable.circle_black_14_percent)
            } else {
                // Otherwise just show the plain ellipsis icon.
                sectionActionsButton.setImageResource(R.drawable.ic_ellipsis_v_thick)
            }

            // The click listener is attached only in the branch where the button is visible.
            sectionActionsButton.setOnClickListener { onCoverClicked(this@CarouselCoverViewHolder, it) }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        mainItemView.setOnClickListener { onMainItemClicked(this@CarouselCoverViewHolder, it) }
        // The avatar click opens the main item's section link, and does nothing when that link is
        // null.
        publisherAvatarView.setOnClickListener { onMainLinkClicked(this@CarouselCoverViewHolder, it) }
        mainOverflowButton.setOnClickListener { onMainOverflowClicked(this@CarouselCoverViewHolder, it) }

        paywallIndicatorView.setOverlay(true)

        // Show the personalize tip on the actions button once a topic was added. The card listens
        // only while it is attached, so a detached or dropped holder is not kept by the queue.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                UserCommsManager.dismissQueue.asObservable()
                    .bindToView(itemView)
                    .doOnNext {
                        // Only this exact queue value triggers the tip; every other value that
                        // passes through is ignored.
                        if (it == "topic_added_personalize_tip") {
                            // The tip needs a FlipboardActivity, so the context that inflated the
                            // card must resolve to one.
                            val activity = parent.context.getActivity()
                            UserCommsManager.showTopicPersonalizeTip(activity as FlipboardActivity, sectionActionsButton, mainSection)
                        }
                    }
                    .subscribe(ResultSubscriber())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    companion object {

        private fun onCoverClicked(holder: CarouselCoverViewHolder, v: View) {
            // Opens the section overflow anchored on the actions button, tagged "home_carousel".
            holder.actionHandler.showSectionOverflow(v, "home_carousel")
        }

        private fun onMainItemClicked(holder: CarouselCoverViewHolder, v: View) {
            // Passes the whole card view, not the clicked view, so the article opens from the full
            // card.
            holder.actionHandler.openArticle(holder.mainItem.item, holder.itemView, "layout")
        }

        private fun onMainLinkClicked(holder: CarouselCoverViewHolder, v: View) {
            val link = holder.mainItem.sectionLink
            if (link != null) {
                holder.actionHandler.openSubsection(link)
            }
        }

        private fun onMainOverflowClicked(holder: CarouselCoverViewHolder, v: View) {
            // Opens the main item's overflow menu from the clicked view, with the whole card as
            // the third argument.
            holder.actionHandler.showOverflowMenu(holder.mainItem.item.data, v, holder.itemView, true, true, true)
        }
    }
}
