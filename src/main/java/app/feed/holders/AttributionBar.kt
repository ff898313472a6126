/*
 * Fills an item view's attribution row: an avatar and name for an actor taken from an author
 * section link, plus a reason line. bind picks one of two paths by whether the item is a status.
 * Status items take an actor only when their service is "flipboard" and may add a tweet or YouTube
 * source line with a tinted logo. Other items take an actor by section type and fall back to the
 * item's or the root item's simple reason. Both paths set hasActor before reading it for the
 * reason, and both reset every view they touch so a recycled view keeps nothing from its previous
 * item.
 */
package app.feed.holders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import app.util.ColorHelper
import app.util.StringFormatter
import app.util.getColor
import app.util.getDrawable
import app.util.getThemeData
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Note
import flipboard.service.Section
import kj.ImageLoader
import app.feed.SectionActions
import app.feed.insertHashMark
import app.feed.isFromSocialFollow
import app.feed.isFromSocialFollowFlip
import app.feed.isFromSocialFollowLike
import app.R.attr as ColorRes
import app.R.color as ColorRes2
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.string as StringRes

/**
 * Binds the actor attribution (avatar, name and reason) of an item view.
 */
class AttributionBar(
    /**
     * The [Section] this item lives inside.
     */
    private val section: Section,
    itemView: View,
    private val actionHandler: SectionActions,
    isOverlay: Boolean,
    /**
     * if true, then the attribution container is also set gone when the attribution is hidden
     */
    private val alsoSetContainerGoneWhenHidingBar: Boolean = false
) {
    private var item: FeedItem? = null
    private val attributionContainer: View = itemView.findViewById(IdRes.item_attribution_container)
    private val actorAvatar: FLMediaView = itemView.findViewById(IdRes.item_attribution_actor_avatar)
    private val actorName: TextView = itemView.findViewById(IdRes.item_attribution_actor_name)
    private val reasonView: TextView = itemView.findViewById(IdRes.item_attribution_reason)

    private val context: Context = itemView.context

    /** the color for items when they're hosted in an overlay */
    private val overlayTextColor = getColor(context, ColorRes2.overlay_text)
    /** the color for items when they're hosted outside an overlay */
    private val textColor = if (isOverlay) overlayTextColor else getThemeData(context, ColorRes.textSecondary)

    /**
     * True only when the last bind found an author link with a non-blank name and showed its
     * avatar; both update paths overwrite it on every bind, and the hidden path always sets it
     * false.
     */
    var hasActor: Boolean = false
        private set

    fun hasActor(): Boolean = hasActor

    init {
        // Colors are applied once here because isOverlay is fixed for the bar's lifetime: the name
        // takes the primary text color and the reason the secondary one, or both take the overlay
        // color.
        val titleColor = if (isOverlay) overlayTextColor else getThemeData(context, ColorRes.textPrimary)
        actorName.setTextColor(titleColor)
        reasonView.setTextColor(textColor)
    }

    fun bind(item: FeedItem, hideAttribution: Boolean) {
        this.item = item
        if (item.isStatus) {
            attributionContainer.setOnClickListener(null) // clear any section click handler
            // In Android, setOnClickListener(null) still marks a view clickable, so clickable is
            // turned off afterwards to leave the status row without click handling.
            attributionContainer.setClickable(false)
            updateStatusAttribution(item)
        } else {
            attributionContainer.setOnClickListener { actionHandler.likeItem(item) }
            updateAttribution(item, hideAttribution)
        }
    }

    /**
     * Update the actor attribution container, icon, name, and reason.
     */
    private fun updateAttribution(item: FeedItem, hideAttribution: Boolean) {
        // A bundle section or one carrying nglConfigs hides attribution just as the caller's flag
        // does. The avatar, name, reason and its icon are all cleared, but the container itself
        // goes away only when the constructor flag asks for it.
        if (hideAttribution
                || section.isBundle
                || section.nglConfigs != null) {
            hasActor = false
            if (alsoSetContainerGoneWhenHidingBar) {
                attributionContainer.visibility = View.GONE
            }
            actorAvatar.visibility = View.GONE
            setTextOrHide(actorName, null)
            setTextOrHide(reasonView, null)
            // Removes any Twitter or YouTube icon left on this view by an earlier status bind.
            reasonView.setCompoundDrawables(null, null, null, null)
        } else {
            // Restores a container that an earlier hidden bind may have set gone.
            attributionContainer.visibility = View.VISIBLE

            // gather the actor if possible
            var sectionLink: FeedSectionLink? = null
            // Profile sections never get an actor here. Elsewhere the author link is used for
            // magazine, community and likes sections, or for items that came from a social follow.
            if (!section.isProfile) {
                if (section.isMagazine || section.isCommunity || section.isLikes) {
                    sectionLink = item.primaryItem.authorSectionLink
                } else if (isFromSocialFollow(item)) {
                    sectionLink = item.primaryItem.authorSectionLink
                }
            }
            // The display name wins over the username. An empty but non-null display name does not
            // fall back, so it counts as blank below and no actor is shown.
            val actorText: String? = sectionLink?.authorDisplayName ?: sectionLink?.authorUsername

            // populate actor UI if possible
            if (sectionLink == null || actorText.isNullOrBlank()) {
                hasActor = false
                actorAvatar.visibility = View.GONE
                setTextOrHide(actorName, null)
            } else {
                hasActor = true
                actorAvatar.visibility = View.VISIBLE
                ImageLoader.newRequestBuilder(context).circleCrop()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(sectionLink.authorImage)
                    .into(actorAvatar)
                setTextOrHide(actorName, actorText)
            }

            // fall back to the section's own reason when the item has none
            val reasonSimple: Note? = item.reasonSimple ?: section.rootItem.reasonSimple

            // Magazine and community sections show no reason.
            val showReason = !section.isMagazine && !section.isCommunity
            var reasonText: CharSequence? = null
            if (showReason) {
                // With an actor, or inside a profile, the reason describes the action.
                // Social-follow likes get the liked string. Follow flips, profile sections and
                // likes sections get the found-in-magazine reason. Any other case leaves the
                // reason null.
                if (hasActor || section.isProfile) {
                    when {
                        isFromSocialFollowLike(item) -> reasonText = context.getString(StringRes.attribution_liked)
                        isFromSocialFollowFlip(item) || section.isProfile || section.isLikes -> reasonText = item.buildMagazineReason(context, section.isProfile)
                    }
                } else if (reasonSimple != null && !section.matchesLink(reasonSimple.sectionLinks?.firstOrNull())) {
                    val link = reasonSimple.sectionLinks?.firstOrNull()
                    // For a link of type "topic", insertHashMark is applied to the text using the
                    // topic title. Other link types, or no link at all, show the text unchanged.
                    reasonText = if (link?.type == "topic") {
                        reasonSimple.text?.insertHashMark(link.title)
                    } else {
                        reasonSimple.text
                    }
                }
            }
            setTextOrHide(reasonView, reasonText)
            // Clears an icon a previous status bind may have set, since this path never shows one.
            reasonView.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Update the attribution container, icon, name, and reason.
     */
    private fun updateStatusAttribution(item: FeedItem) {
        // Only items from the "flipboard" service get an actor; items from other services go
        // straight to the no-actor branch.
        val sectionLink = if (item.service == "flipboard") item.primaryItem.authorSectionLink else null
        val actorText: String? = sectionLink?.authorDisplayName ?: sectionLink?.authorUsername

        // populate actor UI if possible
        if (sectionLink == null || actorText.isNullOrBlank()) {
            hasActor = false
            actorAvatar.visibility = View.GONE
            setTextOrHide(actorName, null)
        } else {
            hasActor = true
            actorAvatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context).circleCrop()
                .placeholder(DrawableRes.avatar_placeholder)
                .load(sectionLink.authorImage)
                .into(actorAvatar)
            setTextOrHide(actorName, actorText)
        }

        // Populate the source of an attribution tweet, if this is one.
        val attributionText: String?
        if (item.primaryItem.isAttributionTweet) {
            val attributionActor = item.primaryItem.authorDisplayName
            if (attributionActor.isNullOrBlank()) {
                attributionText = null
            } else if (!item.primaryItem.isRetweetText) {
                attributionText = StringFormatter.format(context.getString(StringRes.attribution_tweet_format), attributionActor)
            } else {
                val quotedActor = item.primaryItem.findOriginal().authorDisplayName
                attributionText = if (quotedActor == null) {
                    null
                } else {
                    StringFormatter.format(context.getString(StringRes.attribution_retweet_format), attributionActor, quotedActor)
                }
            }
        } else if (item.primaryItem.isAttributionYouTube) {
            attributionText = context.getString(StringRes.attribution_youtube)
        } else if (hasActor && !section.isMagazine && !section.isCommunity) {
            attributionText = item.buildMagazineReason(context, section.isProfile)
        } else {
            attributionText = null
        }
        setTextOrHide(reasonView, attributionText)

        // display the Twitter or YouTube logo inside the source attribution
        var reasonIcon: Drawable? = null
        val iconRes: Int?
        iconRes = if (!attributionText.isNullOrBlank()) {
            if (item.primaryItem.isAttributionTweet) {
                DrawableRes.ic_twitter
            } else if (item.primaryItem.isAttributionYouTube) {
                DrawableRes.ic_youtube
            } else {
                null
            }
        } else {
            null
        }
        if (iconRes != null) {
            // The icon takes the reason's text color. Its bounds are set by hand because
            // setCompoundDrawables uses a drawable's existing bounds rather than its intrinsic
            // size.
            reasonIcon = ColorHelper.tint(getDrawable(context, iconRes)!!, textColor)
            val iconSize = context.resources.getDimensionPixelSize(DimenRes.attribution_icon_size)
            reasonIcon.setBounds(0, 0, iconSize, iconSize)
        }
        // This is called on every status bind, so a null icon removes one left by an earlier bind.
        reasonView.setCompoundDrawables(reasonIcon, null, null, null)
    }

    companion object {

        /**
         * Returns the "found in" reason for the item's magazine, or null when the magazine has no
         * title and the item is shown in a profile section.
         */
        private fun FeedItem.buildMagazineReason(context: Context, isInProfileSection: Boolean): String? {
            // Example: a magazine titled "Travel" yields the found-in format string with "Travel"
            // filled in, whatever the section type.
            val magazineSectionLink = primaryItem.magazineSectionLink
            val magazineTitle = magazineSectionLink?.title
            var magazineReason: String? = null
            if (magazineTitle.isNullOrBlank()) {
                if (!isInProfileSection) {
                    magazineReason = context.getString(StringRes.found_in_magazine_default)
                }
            } else {
                magazineReason = StringFormatter.format(context.getString(StringRes.found_in_magazine_format), magazineTitle)
            }
            return magazineReason
        }
    }
}
