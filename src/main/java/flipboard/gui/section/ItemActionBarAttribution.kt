/*
 * Shows who attributed a feed item, as a horizontal row with a face-pile avatar, a type badge, a
 * one-line title and a subtitle. Callers use bindItem or bindFlipAttribution. Both store the
 * section and item in the lateinit fields that buildTitle, buildSubtitle and buildAuthorText read,
 * so no builder may run before a bind. The text is assembled as spannables: names in the medium
 * typeface, handles in the secondary theme colour, and clickable spans that open a section through
 * SectionLauncher. Link colours are read from inverted while the text is built, so inverted should
 * be set before binding.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.util.StringFormatter
import app.util.getColor
import app.util.getThemeData
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ItemFromServer
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.TextSpanUtils
import app.feed.TypefaceStyleSpan
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

/**
 * Coloured and clickable attribution text is built fresh on each bind; nothing from an earlier
 * bind is kept except the two lateinit fields.
 */
class ItemActionBarAttribution : LinearLayout {
    /**
     * Delegated view lookups by id; the ids must exist in the item_action_bar_attribution layout,
     * which the constructor inflates into this view.
     */
    private val avatarView: OverlappingFacePileView by ViewBindings.bind(this, IdRes.attribution_avatar)
    private val badgeView: AttributionBadgeView by ViewBindings.bind(this, IdRes.attribution_badge)
    private val titleView: FLTextView by ViewBindings.bind(this, IdRes.attribution_title)
    private val subtitleView: FLTextView by ViewBindings.bind(this, IdRes.attribution_subtitle)

    /**
     * Set only by the bind methods; reading either field before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Inflating with this as root attaches the layout's children here, so the bound views
        // below exist only after this call.
        LayoutInflater.from(context).inflate(LayoutRes.item_action_bar_attribution, this)
        orientation = HORIZONTAL

        avatarView.setAvatarSize(resources.getDimensionPixelSize(DimenRes.attribution_avatar_size))
    }

    /**
     * Switches between the inverted text colour and the theme's primary text colour. The chosen
     * colour is applied to both text views, and each view is asked to update its span colours.
     * Text that is already built is not rebuilt.
     */
    var inverted = false
        set(isInverted) {
            val textColor = if (isInverted) {
                getColor(context, ColorRes2.text_inverted)
            } else {
                getThemeData(context, ColorRes.textColorPrimary)
            }

            val list = listOf(titleView, subtitleView)
            for (view in list) {
                view.setTextColor(textColor)
                view.updateSpanColors(isInverted)
                field = isInverted
            }
        }

    /**
     * Expects exactly one "%s" in the template. The span position is taken from the raw template
     * and then shifted by the argument's length. Example: for "Added to %s" with "Tech", start is
     * 9, the text becomes "Added to Tech", and the clickable, medium-typeface span covers 9 to 13.
     * A template with no "%s" gives start -1, which setSpan rejects.
     */
    private fun buildClickableText(
        formattedString: String,
        formatArgument: String,
        clickableSpan: TextSpanUtils.ColoredClickableSpan
    ): SpannableStringBuilder {
        val start = formattedString.indexOf("%s")
        val s = StringFormatter.format(formattedString, formatArgument)
        val end = start + formatArgument.length
        val sb = SpannableStringBuilder(s)
        sb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val typeface = FlipboardManager.instance.mediumTypeface
        sb.setSpan(TypefaceStyleSpan(typeface), start, end, 0)
        return sb
    }

    /**
     * Splices the argument in by hand instead of formatting it, so the spans on formatArgument
     * survive. Example: for "Retweeted by %s", index is 13; the result is "Retweeted by " plus the
     * styled argument plus whatever follows index 15. Only the first "%s" is replaced, and a
     * resource without one makes subSequence throw.
     */
    private fun formatResourceWith(formattedStringResource: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val string = context.resources.getString(formattedStringResource)
        val index = string.indexOf("%s")
        val sb = SpannableStringBuilder()

        sb.append(string.subSequence(0, index))
        sb.append(formatArgument)
        sb.append(string.subSequence(index + 2, string.length))

        return sb
    }

    /**
     * If any item is a retweet whose original has an author name, the pile shows just that
     * original author. Otherwise it gets one face per item that has a display name, in list order.
     * An empty list yields an empty pile.
     */
    private fun buildFacePileItems(items: List<FeedItem>): List<OverlappingFacePileView.FacePileItem> {
        // A retweet shows the author of the original content
        val retweetItem = items.firstOrNull { it.isRetweetText() }
        val original: ItemFromServer? = if (retweetItem != null && retweetItem.isRetweetText()) {
            retweetItem.findOriginal()
        } else {
            null
        }
        if (original != null) {
            val authorDisplayName = original.getAuthorDisplayName()
            if (authorDisplayName != null) {
                return listOf(
                    OverlappingFacePileView.FacePileItem(
                        authorDisplayName, original.getAuthorImage()?.getSmallestAvailableUrl()
                    )
                )
            }
        }
        return items.mapNotNull { authorItem ->
            authorItem.getAuthorDisplayName()?.let {
                OverlappingFacePileView.FacePileItem(
                    it, authorItem.getAuthorImage()?.getSmallestAvailableUrl()
                )
            }
        }
    }

    /**
     * Branches are tried in order. The first two test the bound item's primary item: retweet, then
     * quote tweet. The rest test the first list item: add, like, tweet. Any other case returns
     * null, which clears the subtitle. items.first() throws on an empty list.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        // Shadows the item field; from here on, item is the primary item, while this.item would
        // still be the bound item.
        val item = item.getPrimaryItem()
        return when {
            item.isRetweetText() -> {
                val name = item.getAuthorDisplayName()
                when {
                    // A null or empty retweeter name is returned unchanged, which leaves the
                    // subtitle blank.
                    name.isNullOrEmpty() -> {
                        name
                    }
                    // When the retweeter's author section is the current section, the name is
                    // bolded rather than linked, and the handle is appended.
                    isAuthorInSection(item, section) -> {
                        val sb = SpannableStringBuilder(name)
                        val typeface = FlipboardManager.instance.mediumTypeface
                        sb.setSpan(TypefaceStyleSpan(typeface), 0, sb.length, 0)
                        item.getAuthorUsername()?.let {
                            sb.append(" ")
                            sb.append(styleHandle(it))
                        }
                        formatResourceWith(StringRes.retweeted_by_format, sb)
                    }
                    else -> {
                        buildAuthorText(item)?.let { formatResourceWith(StringRes.retweeted_by_format, it) }
                    }
                }
            }
            // Attribution for quote tweets
            item.isAttributionTweet() && item.findOriginal() != item -> {
                val original = item.findOriginal()
                var authorDisplayName = original.getAuthorDisplayName()
                // A missing name becomes empty, so the quote-attribution text can still carry the
                // handle.
                if (authorDisplayName == null) {
                    authorDisplayName = ""
                }
                val sb = SpannableStringBuilder(authorDisplayName)
                val typeface = FlipboardManager.instance.mediumTypeface
                sb.setSpan(TypefaceStyleSpan(typeface), 0, sb.length, 0)
                original.getAuthorUsername()?.let {
                    sb.append(" ")
                    sb.append(styleHandle(it))
                }
                formatResourceWith(StringRes.quote_tweet_attribution_format, sb)
            }
            firstItem.isAttributionAdd() -> {
                val linkedSection = firstItem.getMagazineSectionLink()
                val title = linkedSection?.title
                if (linkedSection != null && !title.isNullOrBlank()) {
                    // The magazine title is clickable only when it points somewhere other than
                    // this section's TOC section. Otherwise, and when there is no link or the
                    // title is blank, the plain "added this story" text is used.
                    if (section.getTocSection().remoteid != linkedSection.remoteid) {
                        val color = if (inverted) {
                            getColor(context, ColorRes2.text_inverted)
                        } else {
                            getThemeData(context, ColorRes.textColorLink)
                        }
                        val clickableSpan = SectionLinkSpan(color, linkedSection, this)
                        buildClickableText(
                            context.resources.getString(StringRes.added_to_magazine_format),
                            title,
                            clickableSpan
                        )
                    } else {
                        context.resources.getString(StringRes.added_this_story)
                    }
                } else {
                    context.resources.getString(StringRes.added_this_story)
                }
            }
            firstItem.isAttributionLike() -> {
                context.resources.getString(StringRes.liked_this_story)
            }
            firstItem.isAttributionTweet() -> {
                // Tweet attribution
                val link = firstItem.getAuthorSectionLink()
                // shortSummary may be null through the safe call; isNullOrEmpty below covers both
                // null and "" and falls back to the default tweet subtitle.
                link?.shortSummary.let {
                    if (it.isNullOrEmpty()) {
                        context.resources.getString(StringRes.tweet_attribution_subtitle)
                    } else {
                        it
                    }
                }
            }
            else -> {
                null
            }
        }
    }

    /**
     * Formats the handle with the handle template and colours the whole result in the theme's
     * secondary text colour.
     */
    private fun styleHandle(twitterHandle: String): SpannableString {
        val s = StringFormatter.format(context.getString(StringRes.twitter_handle_format), twitterHandle)
        val sb = SpannableString(s)
        val color = getThemeData(context, ColorRes.textColorSecondary)
        sb.setSpan(ForegroundColorSpan(color), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    /**
     * Returns a linkified display name when the author has a section link whose remoteid does not
     * contain the current section's remote id. Otherwise it returns the plain name, which may be
     * null. The containment here runs from the link id to the section id, the reverse of
     * isAuthorInSection.
     */
    private fun buildAuthorText(feedItem: FeedItem): CharSequence? {
        val link = feedItem.getAuthorSectionLink()
        return if (link != null && link.remoteid?.contains(section.getRemoteId()) != true) {
            val color = if (inverted) {
                getColor(context, ColorRes2.text_inverted)
            } else {
                getThemeData(context, ColorRes.textColorLink)
            }
            TextSpanUtils.linkifyStringWithFlag(feedItem.getAuthorDisplayName(), listOf(link), section, null, "layout", color, false, null)
        } else {
            feedItem.getAuthorDisplayName()
        }
    }

    /**
     * True only when the author link and its remoteid both exist and the current section's remote
     * id contains that id; every other case is false.
     */
    private fun isAuthorInSection(feedItem: FeedItem, section: Section): Boolean {
        val feedSectionLink = feedItem.getAuthorSectionLink()
        return feedSectionLink?.remoteid?.let {
            section.getRemoteId().contains(it)
        } ?: false
    }

    private fun setBadge(item: FeedItem) {
        // Checks run in order, so an item that is both an add and a like gets the ADD badge.
        val attribution = when {
            item.isAttributionAdd() -> {
                AttributionBadgeView.AttributionType.ADD
            }
            item.isAttributionLike() -> {
                AttributionBadgeView.AttributionType.LIKE
            }
            item.isAttributionTweet() -> {
                AttributionBadgeView.AttributionType.TWEET
            }
            else -> null
        }
        if (attribution != null) {
            badgeView.setAttribution(attribution)
            badgeView.setVisibility(View.VISIBLE)
        } else {
            // GONE, rather than INVISIBLE, so the badge takes no space when the type has no badge.
            badgeView.setVisibility(View.GONE)
        }
    }

    /**
     * Branch order: a retweet primary item shows the original author of the first list item. Next
     * comes a nested repost of the bound item, then a quote tweet, then a single attribution, then
     * collapsed attributions. A case that matches none returns empty text. An empty list throws at
     * first().
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        val sb = SpannableStringBuilder()
        val firstItem = items.first()
        val item = item.getPrimaryItem()
        if (item.isRetweetText()) {
            // Hydrate spans with user info for the original content
            val original = firstItem.findOriginal()
            sb.append(buildAuthorText(original))
            original.getAuthorUsername()?.let {
                sb.append(" ")
                sb.append(styleHandle(it))
            }
        } else {
            when {
                // Nested repost view item
                this.item.isStatus() && this.item.isAttributionAdd() && this.item.findOriginal() != this.item -> {
                    val original = this.item.findOriginal()
                    // Appended only when a name exists, because buildAuthorText can return null.
                    if (original.getAuthorDisplayName() != null) {
                        sb.append(buildAuthorText(original))
                    }
                    original.getAuthorUsername()?.let {
                        sb.append(" ")
                        sb.append(styleHandle(it))
                    }

                }
                // Quote tweet attribution
                firstItem.isAttributionTweet() && item.findOriginal() != item -> {
                    // The author is bolded without a link when their section is the current one.
                    // Otherwise the name is linked if present.
                    if (isAuthorInSection(this.item, section)) {
                        val displayName = this.item.getAuthorDisplayName() ?: ""
                        val titleStyled = SpannableStringBuilder(displayName)
                        val typeface = FlipboardManager.instance.mediumTypeface
                        titleStyled.setSpan(TypefaceStyleSpan(typeface), 0, titleStyled.length, 0)
                        sb.append(titleStyled)
                    } else if (this.item.getAuthorDisplayName() != null) {
                        sb.append(buildAuthorText(this.item))
                    }
                    this.item.getAuthorUsername()?.let {
                        sb.append(" ")
                        sb.append(styleHandle(it))
                    }
                }
                // Single attribution item
                items.size == 1 -> {
                    val authorText = buildAuthorText(firstItem)
                    if (authorText != null) {
                        sb.append(authorText)
                        if (firstItem.isAttributionTweet()) {
                            firstItem.getAuthorUsername()?.let {
                                sb.append(" ")
                                sb.append(styleHandle(it))
                            }
                        }
                    }
                }
                // Collapsed attributions
                items.size > 1 -> {
                    // Fallback view with more than one attribution item
                    val mainAuthor = firstItem.getAuthorDisplayName()
                    if (mainAuthor != null && mainAuthor.isNotEmpty()) {
                        // Example: with four items, the count passed is 3 and the "and others"
                        // format is used; with exactly two, the count is 1 and the "and one other"
                        // format is used.
                        val resourceString = if (items.size > 2) {
                            StringRes.author_and_others_format
                        } else {
                            StringRes.author_and_one_other_format
                        }
                        var string = resources.getString(resourceString)
                        string = StringFormatter.format(string, mainAuthor, (items.size - 1))
                        sb.append(string)
                        // The author's position is found by searching the formatted text, so only
                        // the first occurrence of the name gets the clickable, medium-typeface
                        // span.
                        val i0 = sb.indexOf(mainAuthor)
                        val color =
                            if (inverted) getColor(context, ColorRes2.text_inverted) else getThemeData(context, ColorRes.textColorLink)
                        // A click opens the first item's author section through AuthorLinkSpan.
                        val clickableSpan = AuthorLinkSpan(color, firstItem, this)
                        sb.setSpan(clickableSpan, i0, i0 + mainAuthor.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        val typeface = FlipboardManager.instance.mediumTypeface
                        sb.setSpan(TypefaceStyleSpan(typeface), i0, i0 + mainAuthor.length, 0)
                    }
                }
            }
        }
        return sb
    }

    fun bindFlipAttribution(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val referredByItems = item.getReferredByItems()
        val flipAttribution = item.getFlipAttributionItem()
        // Both the referred-by list and the flip attribution are required; without either, the
        // whole row is hidden.
        if (referredByItems != null && flipAttribution != null) {
            val link = flipAttribution.getAuthorSectionLink()
            val shortSummary = link?.shortSummary
            // A flip attribution with no plain text and no short summary is collapsed with the
            // referred-by items of the same type. Each author username is kept once, the first
            // occurrence winning. Example: three likes from two users give two items, so the title
            // reads "author and one other".
            val items = if (flipAttribution.getPlainText().isNullOrEmpty() && shortSummary.isNullOrEmpty()) {
                referredByItems.filter { it.getType() == flipAttribution.getType() }.distinctBy { it.getAuthorUsername() }
            } else {
                listOf(flipAttribution)
            }
            titleView.text = buildTitle(items)
            // Called after the text is set, so the title fits on one line.
            TextSpanUtils.ellipsizeToLines(titleView, 1)
            val subtitle = buildSubtitle(items)
            if (subtitle is SpannedString) {
                TextSpanUtils.ellipsizeToLines(subtitleView, 1)
            }
            subtitleView.text = subtitle
            avatarView.setFacePileList(buildFacePileItems(items))
            // A tap opens the author's section only when a single attribution is shown; tapping a
            // pile of several faces does nothing.
            avatarView.setOnClickListener {
                if (items.size == 1) {
                    val lastItem = items.lastOrNull()
                    if (lastItem != null) {
                        val authorLink = lastItem.getAuthorSectionLink()
                        if (authorLink != null) {
                            val sectionLink = SectionLauncher.fromLink(authorLink)
                            sectionLink.launch(context, "layout")
                        }
                    }
                }
            }
            // The badge comes from the flip attribution itself, not from the collapsed list.
            setBadge(flipAttribution)
        } else {
            setVisibility(View.GONE)
        }
    }

    /**
     * Always builds a one-item list, so buildTitle takes the retweet, repost, quote or single-item
     * path, never the collapsed one. This method does not change the row's visibility.
     */
    fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val items: List<FeedItem> =
            // A nested repost is attributed to its original item
            if (item.isStatus() && item.getPrimaryItem().isAttributionAdd() && item.findOriginal() != item) {
                listOf(item.findOriginal())
            } else {
                listOf(item)
            }

        titleView.text = buildTitle(items)
        subtitleView.text = buildSubtitle(items)
        avatarView.setFacePileList(buildFacePileItems(items))
        setBadge(items.first())
    }

    /**
     * Opens the item author's section when clicked, and does nothing if the author has no section
     * link.
     */
    internal class AuthorLinkSpan(color: Int, private val item: FeedItem, private val attribution: ItemActionBarAttribution) : TextSpanUtils.ColoredClickableSpan(color) {
        override fun onClick(widget: View) {
            val link = item.getAuthorSectionLink()
            if (link != null) {
                val sectionLink = SectionLauncher.fromLink(link)
                sectionLink.launch(attribution.context, "layout")
            }
        }

        /**
         * Overrides the default clickable-span drawing so that only the colour changes, with no
         * underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /**
     * Opens the given magazine section on click, with the same "layout" source string used
     * elsewhere in this view.
     */
    internal class SectionLinkSpan(color: Int, private val link: FeedSectionLink, private val attribution: ItemActionBarAttribution) : TextSpanUtils.ColoredClickableSpan(color) {
        override fun onClick(view: View) {
            val sectionLink = SectionLauncher.fromLink(link)
            sectionLink.launch(attribution.context, "layout")
        }

        /**
         * Sets only the colour, like AuthorLinkSpan, so the magazine title is not underlined.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }
}
