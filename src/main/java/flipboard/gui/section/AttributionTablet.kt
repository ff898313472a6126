/*
 * Renders the attribution header of a feed item on tablets: a feed or author title with avatar, an
 * optional content-drop or repost line, a subtitle of time, activity counts and reason text, and
 * topic and pinned tags. bind fills the children from a Section and a FeedItem, and it must run
 * before the view is attached or clicked, because section and item are lateinit and both paths
 * read them. onMeasure and onLayout share one arrangement. The flipped title sits on top. Below it
 * the avatar is at the start and the tags are at the end, with the title, repost line and subtitle
 * stacked beside the avatar. While attached, the view observes the item's original for commentary
 * updates and the section's pinned state. setInverted switches text colors, span colors and
 * background.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelLazy
import com.flipboard.ui.core.tag.PinnedItemTag
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeData
import app.util.nullIfBlank
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.SocialCountFormatter
import flipboard.gui.TopicTagView
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.string as StringRes
import app.time.formatTimestamp
import app.feed.TextSpanUtils
import app.feed.getActivity
import kj.ImageLoader.newRequestBuilder
import kotlin.math.max

class AttributionTablet(
    context: Context,
    attrs: AttributeSet?
) : MarginViewGroup(context, attrs), Attributable {
    /**
     * Chooses between the inverted and themed color sets in updateTitleColors, setInverted and the
     * link colors built in bind. A color change applies only when the value flips, except for the
     * background.
     */
    private var inverted = false

    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Starts as item.primaryItem in bind and is replaced by its original when the two differ.
     * After that, avatar, title, service icon and the subtitle's activity summary all come from
     * the original item.
     */
    private lateinit var serviceItem: FeedItem

    private val titleTextViewHolder = ViewBindings.bindView<FLTextView>(this, IdRes.title_text_view)
    private val avatarImageViewHolder = ViewBindings.bindView<ImageView>(this, IdRes.avatar_image_view)
    private val serviceIconViewHolder = ViewBindings.bindView<FLMediaView>(this, IdRes.service_icon_view)
    private val subtitleTextViewHolder = ViewBindings.bindView<FLTextView>(this, IdRes.subtitle_text_view)
    private val flippedTitleTextViewHolder = ViewBindings.bindView<FLTextView>(this, IdRes.flipped_title_text_view)
    private val pinnedTagViewHolder = ViewBindings.bindView<PinnedItemTag>(this, IdRes.pinned_tag_view)
    private val relatedTopicTagViewHolder = ViewBindings.bindView<TopicTagView>(this, IdRes.related_topic_tag_view)
    private val retweetIconViewHolder = ViewBindings.bindView<ImageView>(this, IdRes.retweet_icon_view)
    private val retweetAuthorTextViewHolder = ViewBindings.bindView<FLStaticTextView>(this, IdRes.retweet_author_text_view)

    private val titleTextView by titleTextViewHolder
    private val avatarImageView by avatarImageViewHolder
    private val serviceIconView by serviceIconViewHolder
    private val subtitleTextView by subtitleTextViewHolder
    private val flippedTitleTextView by flippedTitleTextViewHolder
    private val pinnedTagView by pinnedTagViewHolder
    private val relatedTopicTagView by relatedTopicTagViewHolder
    private val retweetIconView by retweetIconViewHolder
    private val retweetAuthorTextView by retweetAuthorTextViewHolder
    private var retweetViews: List<View> = emptyList()

    /**
     * The ViewModel is scoped to the activity found from this view at construction. It uses that
     * activity's store, factory and extras, so it is shared with the activity rather than owned by
     * the view. ViewModelLazy creates it on first access, which is the first click.
     */
    private val feedActionsViewModelLazy = getActivity(this)
        .let { activity ->
            ViewModelLazy(
                FeedActionsViewModel::class,
                storeProducer = { activity.viewModelStore },
                factoryProducer = { activity.defaultViewModelProviderFactory },
                extrasProducer = { activity.defaultViewModelCreationExtras }
            )
        }
    private val feedActionsViewModel: FeedActionsViewModel by feedActionsViewModelLazy


    private val itemObserver = AttributionCommentaryObserver(this)

    init {
        // Reads section and item, so a click before bind throws on the uninitialized lateinit
        // properties. The request carries the bound item, not serviceItem.
        setOnClickListener {
            val feedActionsViewModel = feedActionsViewModel
            val navigation = SectionNavigation(getActivity(this), section, "layout_button")
            feedActionsViewModel.handleCommentAction(navigation, SectionInputRequest.ItemRequest(item))
        }
    }

    /**
     * Both title views get the same color. updateSubtitle calls this after every bind, and
     * setInverted calls it on a change.
     */
    private fun updateTitleColors() {
        val textColor =
            if (inverted) context.getColorCompat(ColorRes2.inverted_title_text_color) else context.getThemeData(ColorRes.title_text_color)
        titleTextView.setTextColor(textColor)
        flippedTitleTextView.setTextColor(textColor)
    }

    /**
     * Builds the subtitle from up to three parts in a fixed order: time, activity summary, reason
     * text. Missing parts are dropped before joining. For example, a time and a summary with no
     * reason give the two joined by the dot_separator string. With none of the three, the joined
     * text is empty.
     */
    internal fun updateSubtitle() {
        val context = context

        // Uses only the first reason section link, and only when it does not match the current
        // section, so a reason pointing at the section being viewed is not repeated. The reason's
        // own text wins over the link's referringText.
        fun secondaryContent(item: FeedItem, section: Section): String? {
            return item.reason
                ?.sectionLinks
                ?.getOrNull(0)
                ?.takeIf { sectionLink -> !section.matchesLink(sectionLink) }
                ?.let { sectionLink -> item.reason?.text ?: sectionLink.referringText }
        }


        val data = secondaryContent(item, section)
        val secondaryText =data

        // Items that hide their timeline date contribute no time part.
        val timeDisplayText = item.takeIf { !it.hideTimelineDate() }
            ?.dateCreated
            ?.let { formatTimestamp(it, context, false) }

        // The summary is taken from serviceItem, which bind may already have switched to the
        // original item. A blank summary goes through nullIfBlank before listOfNotNull filters
        // nulls.
        val impressionString = SocialCountFormatter.getActivitySummary(context, serviceItem)
            .nullIfBlank()

        val text =
            listOfNotNull(timeDisplayText, impressionString, secondaryText)
                .joinToString(resources.getString(StringRes.dot_separator))

        subtitleTextView.setTextOrHide(text)

        updateTitleColors()
    }


    /**
     * Populates every child for one item. The order of steps matters: serviceItem may be
     * reassigned before updateSubtitle runs, and later visibility rules (hideAvatar, pinned)
     * override the earlier ones.
     */
    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        this.serviceItem = item.primaryItem
        val context = context

        val originalItem = serviceItem.findOriginal()
        val authorSectionLink = item.authorSectionLink
        // This branch runs only when the item is its own primary item and has an author section
        // link. It shows the link's title and image and hides the service icon, and the flip and
        // repost handling below is skipped.
        if (item === serviceItem && authorSectionLink != null) {
            // feed attribution, use just the feed title, icon and image
            titleTextView.text = authorSectionLink.title

            if (authorSectionLink.image != null) {
                avatarImageView.visibility = VISIBLE
                newRequestBuilder(context)
                    .circleCrop()
                    .loadImage(authorSectionLink.image)
                    .placeholder(DrawableRes.avatar_placeholder)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }
            serviceIconView.visibility = GONE
        } else {
            // Built once and reused for both linkified strings below. It follows the current
            // inverted state, so binding after setInverted(true) gives the inverted link color.
            val linkTextColor =
                if (inverted) context.getColorCompat(ColorRes2.inverted_title_text_color) else context.getThemeData(
                    ColorRes.link_text_color
                )
            // set layout for items that might have retweet or magazine attributions
            if (originalItem !== serviceItem) {
                // Keeps the wrapping item for the header line, while serviceItem moves to the
                // original. Everything after this block describes the original content.
                val flipItem = serviceItem
                serviceItem = originalItem
                if (flipItem.service == "flipboard") {
                    // attribution for a content drop
                    flippedTitleTextView.visibility = VISIBLE
                    val flipAuthor = flipItem.authorDisplayName
                    val flipSection = flipItem.magazineSectionLink
                    // The magazine is named only when it differs from the current section. Inside
                    // that magazine, the plain "flipped by" format is used instead.
                    if (flipSection != null && !section.matchesLink(flipSection)) {
                        // it's both a content drop and a magazine quote
                        val attributionQuoteText = StringFormatter
                            .format(
                                context.resources.getString(StringRes.flip_attribution_with_magazine),
                                flipAuthor,
                                flipSection.title
                            )
                        flippedTitleTextView.text = TextSpanUtils.linkifyString(
                            attributionQuoteText,
                            listOf(flipSection),
                            section,
                            item.flintAd,
                            "sectionLink",
                            linkTextColor,
                            false,
                            null
                        )
                    } else {
                        // it's just a content drop
                        flippedTitleTextView.text = StringFormatter
                            .format(
                                context.resources.getString(StringRes.flip_attribution),
                                flipAuthor
                            )
                    }
                } else {
                    // attribution for retweet (or some other social network repost)
                    retweetAuthorTextView.visibility = VISIBLE
                    // Status items name their own author in the repost header; other items name
                    // the author of the repost.
                    val headerAuthor = if (item.isStatus) item else flipItem
                    retweetAuthorTextView.setText(headerAuthor.authorDisplayName)
                    retweetIconView.visibility = VISIBLE
                    retweetViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // Avatar for the non-feed case comes from the (possibly original) serviceItem's author
            // image. With no URL, the avatar is hidden rather than left showing a placeholder.
            val authorImageUrl = serviceItem.authorImage?.image
            if (authorImageUrl != null) {
                avatarImageView.visibility = VISIBLE
                newRequestBuilder(context)
                    .circleCrop()
                    .loadUrl(authorImageUrl)
                    .placeholder(DrawableRes.avatar_placeholder)
                    .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }

            var titleSet = false
            // Only items of service "flipboard" with a titled magazine link that differs from the
            // current section get the magazine quote title. In every other case titleSet stays
            // false and the plain author title below is used.
            if (serviceItem.service == "flipboard") {
                // Handle magazine quotes
                val magazineQuoteSection = serviceItem.magazineSectionLink
                if (magazineQuoteSection != null
                    && !magazineQuoteSection.title.isNullOrBlank()
                    && !section.matchesLink(magazineQuoteSection)
                ) {
                    val attributionQuoteText = StringFormatter
                        .format(
                            resources.getString(StringRes.magazine_attribution),
                            serviceItem.authorDisplayName,
                            magazineQuoteSection.title
                        )
                    titleTextView.text = TextSpanUtils.linkifyString(
                        attributionQuoteText,
                        listOf(magazineQuoteSection),
                        section,
                        item.flintAd,
                        "sectionLink",
                        linkTextColor,
                        false,
                        null
                    )
                    titleSet = true
                }
            }

            if (!titleSet) {
                val authorDisplayName = serviceItem.authorDisplayName
                val sectionLinkList = serviceItem.sectionLinks

                // Links the author name with the item's section links. Unlike the magazine quote,
                // the color here always comes from the theme's link_text_color, not the inverted
                // variant.
                titleTextView.text = TextSpanUtils.linkifyString(
                    authorDisplayName,
                    sectionLinkList,
                    section,
                    null,
                    "layout",
                    context.getThemeData(ColorRes.link_text_color),
                    false,
                    null
                )
            }

            // The icon is hidden when the item has no service, when the service is "googlereader",
            // or when its config has no 32px icon URL. Otherwise the icon is loaded into the media
            // view.
            val serviceConfig = FlipboardManager.instance.getConfigService(serviceItem.service)
            if (serviceItem.service != null) {
                if ("googlereader" == serviceItem.service || serviceConfig.icon32URL == null) {
                    serviceIconView.visibility = GONE
                } else {
                    newRequestBuilder(context)
                        .loadUrl(serviceConfig.icon32URL)
                        .intoMediaView(serviceIconView)
                }
            } else {
                serviceIconView.visibility = GONE
            }
        }
        // Runs after serviceItem may have been swapped, so the activity counts describe the
        // original content.
        updateSubtitle()
        val relatedTopicSectionLink = item.topicSectionLink
        // The topic tag is shown only when the item has a titled topic link, and hidden otherwise.
        if (relatedTopicSectionLink != null && !relatedTopicSectionLink.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, relatedTopicSectionLink)
            relatedTopicTagView.visibility = VISIBLE
        } else {
            relatedTopicTagView.visibility = GONE
        }
        // Sets the initial pinned state. While attached, the observer from onAttachedToWindow
        // keeps it current.
        pinnedTagView.visibility = if (item.pinned) VISIBLE else GONE
        // Comes after both avatar branches so it can override a VISIBLE set above.
        if (item.hideAvatar) {
            avatarImageView.visibility = GONE
        }
        // Any contentQuality other than "high", including null, yields no badge. Passing null to
        // the setter removes a badge left by an earlier bind.
        val compoundDrawableStart = when (item.contentQuality) {
            "high" -> context.getDrawableCompat(DrawableRes.high_quality_badge)
            else -> null
        }
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            compoundDrawableStart,
            null,
            null,
            null
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers on primaryItem.findOriginal(), the same expression used for removal on detach,
        // so bind must not change item between attach and detach.
        item.primaryItem.findOriginal().addObserver(itemObserver)
        // Pinned visibility follows the section's observable for this item id, replacing the
        // static value set in bind.
        section.observePinned(this, item.id).subscribe {
            pinnedTagView.visibility = if (it) VISIBLE else GONE
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    /**
     * Places children top to bottom in the order onMeasure sized them. Each step advances top by
     * the height the previous row consumed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        val paddingLeft = paddingLeft
        val maxWidth = r - l - paddingRight
        val maxHeight = b - t - paddingBottom
        var top = paddingTop
        val helper = MarginViewGroup
        // The return value is added to top, so the header row starts below the flipped title.
        top += helper.layoutTopAligned(
            flippedTitleTextView,
            top,
            paddingLeft,
            maxWidth,
            Gravity.START
        )

        val avatarOuterHeight = helper.getOuterHeight(avatarImageView);
        val topicOuterHeight = helper.getOuterHeight(relatedTopicTagView);
        val pinnedOuterHeight = helper.getOuterHeight(pinnedTagView);

        // The header row height is the taller of avatar and topic tag, and each is centered in it.
        // Example: avatar 48 and topic 24 gives header 48, so the topic tag is offset by (48 - 24)
        // / 2 = 12.
        val header = max(avatarOuterHeight, topicOuterHeight)
        helper.layoutTopAligned(
            avatarImageView,
            top + (header - avatarOuterHeight) / 2,
            paddingLeft,
            maxWidth,
            Gravity.START
        )
        helper.layoutTopAligned(
            relatedTopicTagView,
            top + (header - topicOuterHeight) / 2,
            paddingLeft,
            maxWidth,
            Gravity.END
        )
        // Both tags use END gravity. Shrinking the available width by the topic tag's measured
        // width puts the pinned tag just on the start side of a visible topic tag.
        helper.layoutTopAligned(
            pinnedTagView,
            top + (header - pinnedOuterHeight) / 2,
            paddingLeft,
            maxWidth - if (relatedTopicTagView.visibility == VISIBLE) relatedTopicTagView.measuredWidth else 0,
            Gravity.END
        )

        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL

        // The column beside the avatar begins one avatar outer width in from the start edge. In
        // RTL that edge is measured from the right.
        val left = if (isRtl) {
            val avatarOuterWidth = helper.getOuterWidth(avatarImageView);
            maxWidth - avatarOuterWidth
        } else {
            val avatarOuterWidth = helper.getOuterWidth(avatarImageView);
            paddingLeft + avatarOuterWidth
        }

        // The title starts at the same top as the avatar, so it sits beside the avatar rather than
        // below it.
        helper.layoutHorizontalLtr(titleTextView, left, top, maxHeight, Gravity.TOP, isRtl)

        top += helper.getOuterHeight(titleTextView)

        val retweetIconOuterHeight = helper.getOuterHeight(retweetIconView);
        val retweetAuthorOuterHeight = helper.getOuterHeight(retweetAuthorTextView);
        // The repost row height is the taller of icon and author text, each centered within it.
        val retweet = max(retweetIconOuterHeight, retweetAuthorOuterHeight)
        // The width returned for the icon shifts the author text to the icon's end.
        val retweetIconWidth = helper.layoutHorizontalLtr(
            retweetIconView,
            left,
            top + (retweet - retweetIconOuterHeight) / 2,
            maxHeight,
            Gravity.TOP,
            isRtl
        )
        helper.layoutHorizontalLtr(
            retweetAuthorTextView,
            left + retweetIconWidth,
            top + (retweet - retweetAuthorOuterHeight) / 2,
            maxHeight,
            Gravity.TOP,
            isRtl
        )
        top += retweet

        val serviceIconOuterHeight = helper.getOuterHeight(serviceIconView);
        val subtitleLineCount = subtitleTextView.lineCount.coerceAtLeast(1)
        val subtitleOuterHeight = helper.getOuterHeight(subtitleTextView);
        // The service icon is centered against one subtitle line, not the whole block. Example: a
        // 3-line subtitle of outer height 60 gives a cell of 20, and a 16-high icon is offset by
        // (20 - 16) / 2 = 2.
        val subtitleCellHeight = subtitleOuterHeight / subtitleLineCount
        val bottom = max(serviceIconOuterHeight, subtitleCellHeight)
        val serviceIconWidth = helper.layoutHorizontalLtr(
            serviceIconView,
            left,
            top + (bottom - serviceIconOuterHeight) / 2,
            maxHeight,
            Gravity.TOP,
            isRtl
        )
        helper.layoutHorizontalLtr(subtitleTextView, left + serviceIconWidth, top, maxHeight, Gravity.TOP, isRtl)
    }

    /**
     * Width is whatever the parent spec allows. Height is padding, plus the flipped title, plus
     * the tallest of the avatar, the text column and the topic tag. sidebarWidth accumulates
     * horizontal space that the text column may not use.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val parentWidth = View.MeasureSpec.getSize(widthSpec)
        var parentHeight = paddingTop + paddingBottom
        measureChildSimple(flippedTitleTextView, widthSpec, heightSpec)
        val helper = MarginViewGroup
        parentHeight += helper.getOuterHeight(flippedTitleTextView)
        measureChildSimple(avatarImageView, widthSpec, heightSpec)
        var sidebarWidth = 0
        sidebarWidth += helper.getOuterWidth(avatarImageView)
        // The tags may use at most half of the width left beside the avatar
        val bodyWidth = (parentWidth - paddingLeft - paddingRight - sidebarWidth) / 2
        measureChildWithMargins(
            relatedTopicTagView,
            widthSpec,
            sidebarWidth + bodyWidth,
            heightSpec,
            0
        )
        // After adding a 100-wide topic tag, the pinned tag in the example above gets 250 - 100 =
        // 150.
        sidebarWidth += helper.getOuterWidth(relatedTopicTagView)
        // Pinned tag is measured in the space left beside the related topic tag
        measureChildWithMargins(
            pinnedTagView,
            widthSpec,
            sidebarWidth + bodyWidth,
            heightSpec,
            0
        )
        sidebarWidth += helper.getOuterWidth(pinnedTagView)

        // The title and the rows below it are measured with the avatar and both tag widths
        // excluded, matching the column they occupy in onLayout.
        measureChildWithMargins(titleTextView, widthSpec, sidebarWidth, heightSpec, 0)
        val titleTextViewOuterHeight = helper.getOuterHeight(titleTextView)

        measureChildWithMargins(retweetIconView, widthSpec, sidebarWidth, heightSpec, 0)
        // The author text is measured in what remains after the icon on the same row.
        measureChildWithMargins(
            retweetAuthorTextView,
            widthSpec,
            sidebarWidth + helper.getOuterWidth(retweetIconView),
            heightSpec,
            0
        )
        val retweetIconOuterHeight = helper.getOuterHeight(retweetIconView);
        val retweetAuthorOuterHeight = helper.getOuterHeight(retweetAuthorTextView);
        val retweetHeight = max(retweetIconOuterHeight, retweetAuthorOuterHeight)

        measureChildWithMargins(serviceIconView, widthSpec, sidebarWidth, heightSpec, 0)
        measureChildWithMargins(
            subtitleTextView,
            widthSpec,
            sidebarWidth + helper.getOuterWidth(serviceIconView),
            heightSpec,
            0
        )
        val serviceIconOuterHeight = helper.getOuterHeight(serviceIconView)
        val subtitleTextViewOuterHeight = helper.getOuterHeight(subtitleTextView)
        // The body height is the title, plus the repost row, plus the taller of service icon and
        // full subtitle.
        val bodyHeight = titleTextViewOuterHeight + retweetHeight +
                max(serviceIconOuterHeight, subtitleTextViewOuterHeight)

        // The pinned tag's height is not part of this maximum. Only avatar, body and topic tag
        // decide the content height.
        val contentHeight = max(
            helper.getOuterHeight(avatarImageView),
            max(bodyHeight, helper.getOuterHeight(relatedTopicTagView))
        )
        parentHeight +=
            contentHeight
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Colors and spans change only when the value actually changes. The background resource is
     * reapplied on every call.
     */
    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTitleColors()
            flippedTitleTextView.updateSpanColors(inverted)
            titleTextView.updateSpanColors(inverted)
            subtitleTextView.updateSpanColors(inverted)
            val context = context
            // Sets the subtitle's base text color separately from the span colors updated above.
            val timestampColor =
                if (inverted) context.getColorCompat(ColorRes2.inverted_subtitle_text_color) else context.getThemeData(
                    ColorRes.subtitle_text_color
                )
            subtitleTextView.setTextColor(timestampColor)
        }
        setBackgroundResource(if (inverted) DrawableRes.attribution_background_inverted else DrawableRes.attribution_background)
    }
}
