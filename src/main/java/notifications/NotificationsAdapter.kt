/*
 * Turns a list of notification models into RecyclerView rows: header, loading, network-error and
 * several notification layouts that share one row design. getItemViewType picks an ItemViewType
 * from the model's type and its notification type, and onCreateViewHolder turns that value back
 * into the matching holder. On bind, the adapter passes in the section and the persisted
 * newest-read timestamp, and holders use that timestamp to show or hide their unread indicator. A
 * row click calls back into the adapter, which moves the timestamp forward and redraws the row,
 * then the holder opens a section, URL or comments.
 */
package notifications

import android.content.Context
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.commentary2.CommentaryLauncher
import kj.ImageLoader
import app.feed.TypefaceStyleSpan
import app.feed.recordException
import app.time.formatCompactRelativeTime
import app.util.getThemeData
import app.util.longPreference
import app.util.setTextOrHide

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.service.getSharedPrefs

import app.R.attr as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes

/**
 * The adapter keeps the current section and the item list between calls to updateItems, and every
 * holder receives both on each bind.
 */
class NotificationsAdapter(private var flActivity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var section: Section? = null
    private val _items = mutableListOf<NotificationItemModel>()
    // Persisted timestamp of the newest notification the user has opened
    private val timestampStore = getSharedPrefs().longPreference()
    /**
     * Reads and writes go through the timestampStore delegate, so assigning this property persists
     * the new value in shared preferences.
     */
    private var newestReadNotificationTimestamp: Long by timestampStore

    override fun getItemCount(): Int = _items.size

    /**
     * The enum ordinal is the view type, and onCreateViewHolder maps it back with fromValue.
     * Reordering ItemViewType changes the ordinals, but both methods use the same enum, so they
     * stay consistent.
     */
    override fun getItemViewType(position: Int): Int {
        val notificationItem: NotificationItemModel = _items[position]
        return when(notificationItem.type) {
            NotificationItemModel.ViewType.HEADER -> ItemViewType.HEADER
            NotificationItemModel.ViewType.LOAD_MORE -> ItemViewType.LOAD_MORE
            NotificationItemModel.ViewType.NETWORK_ERROR -> ItemViewType.NETWORK_ERROR
            else -> when (notificationItem.notificationItem?.notificationType) {
                NotificationType.TYPE_RETWEET -> ItemViewType.ITEM_RETWEET
                NotificationType.TYPE_ADD -> ItemViewType.ITEM_ADD
                NotificationType.TYPE_COMMENT -> ItemViewType.ITEM_COMMENT
                NotificationType.TYPE_LIKE -> ItemViewType.ITEM_LIKE
                // Both follow-you and invite-accepted notifications use the accept-invite holder,
                // which shows a follow button.
                NotificationType.TYPE_FOLLOW_YOU,
                NotificationType.TYPE_INVITE_ACCEPT -> ItemViewType.ITEM_ACCEPT_INVITE
                else -> ItemViewType.ITEM_DEFAULT
            }
        }.ordinal
    }

    /**
     * Returns the backing mutable list typed as a read-only List, so later updateItems calls
     * change what earlier callers see.
     */
    fun getItems(): List<NotificationItemModel> = _items

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Rows whose model has no notificationItem are left unbound. The loading and error holders
        // implement neither binder, so they never need data.
        val feedItem = _items[position].notificationItem ?: return
        if (holder is ItemBinder) {
            holder.bind(flActivity, feedItem, section, newestReadNotificationTimestamp)
        }
        if (holder is ClickBinder) {
            // The callback runs on click, not on bind. It captures the position of this bind and
            // the item's creation date. It raises the stored timestamp first, then asks for a
            // rebind of that row so bindIndicator sees the new value.
            holder.bindClick(flActivity, section, feedItem) {
                if (holder is BaseNotificationViewHolder) {
                    updateNewestReadTimestamp(feedItem.dateCreated)
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * The when has no else branch because fromValue always returns a valid ItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when(ItemViewType.fromValue(viewType)) {
            ItemViewType.HEADER -> HeaderViewHolder(flActivity, parent)
            ItemViewType.LOAD_MORE -> LoadMoreViewHolder(flActivity, parent)
            ItemViewType.NETWORK_ERROR -> NetworkErrorViewHolder(flActivity, parent)
            ItemViewType.ITEM_COMMENT -> CommentViewHolder(flActivity, parent)
            ItemViewType.ITEM_ACCEPT_INVITE -> AcceptInviteViewHolder(flActivity, parent)
            ItemViewType.ITEM_RETWEET -> RetweetViewHolder(flActivity, parent)
            ItemViewType.ITEM_LIKE -> LikeViewHolder(flActivity, parent)
            ItemViewType.ITEM_ADD -> AddViewHolder(flActivity, parent)
            ItemViewType.ITEM_DEFAULT -> FeedItemViewHolder(flActivity, parent)
        }

    /**
     * Replaces the whole list and section at once and refreshes every row, with no item-level
     * diffing.
     */
    fun updateItems(section: Section?, newItems: List<NotificationItemModel>) {
        this.section = section
        this._items.clear()
        this._items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * The stored timestamp only moves forward. For example, with 1000 stored, opening an item
     * dated 900 leaves 1000, and opening one dated 1500 stores 1500. Any item dated at or before
     * the stored value then counts as read.
     */
    fun updateNewestReadTimestamp (newTimestamp: Long) {
        if (newTimestamp > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = newTimestamp
        }
    }

    enum class ItemViewType {
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        ITEM_COMMENT,
        ITEM_ACCEPT_INVITE,
        ITEM_RETWEET,
        ITEM_LIKE,
        ITEM_ADD,
        ITEM_DEFAULT;

        companion object {
            /**
             * Any out-of-range value, such as -1 or 99, maps to ITEM_DEFAULT instead of throwing.
             */
            fun fromValue(value: Int): ItemViewType {
                val viewType = ItemViewType.values().find { it.ordinal == value }
                return viewType ?: ITEM_DEFAULT
            }
        }
    }

    /**
     * Every holder takes a default view argument, so the layout is inflated with attachToRoot
     * false and RecyclerView attaches it. The header shows only the item's title.
     */
    private class HeaderViewHolder(context: Context, parent: ViewGroup, view: View = LayoutInflater.from(context).inflate(LayoutRes.notification_row_header, parent, false)) : RecyclerView.ViewHolder(view), ItemBinder {
        private val titleView: TextView = view.findViewById(IdRes.title)

        override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadNotificationTimestamp: Long) {
            titleView.text = feedItem.title
        }
    }

    private class LoadMoreViewHolder(context: Context, parent: ViewGroup, view: View = LayoutInflater.from(context).inflate(LayoutRes.notification_row_loading, parent, false)) : RecyclerView.ViewHolder(view)

    private class NetworkErrorViewHolder(context: Context, parent: ViewGroup, view: View = LayoutInflater.from(context).inflate(LayoutRes.notification_row_network_error, parent, false)) : RecyclerView.ViewHolder(view)

    /**
     * Template for all notification rows: bind calls a fixed sequence of open hooks, and
     * subclasses override single hooks to show attribution badges, captions or action buttons. By
     * default a hook either binds shared data or hides its view.
     */
    private abstract class BaseNotificationViewHolder(context: Context, parent: ViewGroup, view: View = LayoutInflater.from(context).inflate(LayoutRes.row_notification, parent, false)) : RecyclerView.ViewHolder(view), ItemBinder, ClickBinder {
        private val avatarView: ImageView = view.findViewById(IdRes.row_notification_author_avatar)
        private val indicatorView: View = view.findViewById(IdRes.row_notification_indicator_view)
        private val attributionBadge: AttributionBadgeView = view.findViewById(IdRes.row_notification_attribution_badge)
        private val titleView: TextView = view.findViewById(IdRes.row_notification_title_text)
        private val textView: TextView = view.findViewById(IdRes.row_notification_text)
        private val captionView: TextView = view.findViewById(IdRes.row_notification_caption)
        private val imageView: FLMediaView = view.findViewById(IdRes.row_notification_item_image)
        private val replyButton: View = view.findViewById(IdRes.row_notification_reply_button)
        private val followButton: FollowButton = view.findViewById(IdRes.row_notification_follow_button)

        /**
         * Every follow button in the list reports the same origin string, set once when the holder
         * is created instead of on each bind.
         */
        init {
            followButton.from = "notification_list"
        }

        protected open fun bindDate(feedItem: FeedItem, newestReadNotificationTimestamp: Long) = bindIndicator(feedItem, newestReadNotificationTimestamp)

        protected open fun bindTitleText(feedItem: FeedItem) = bindTitle(feedItem)

        protected open fun bindBody(context: Context, feedItem: FeedItem) = bindText(context, feedItem)

        protected open fun bindCaption(context: Context, feedItem: FeedItem) = hideCaption()

        protected open fun bindActions(context: Context, feedItem: FeedItem, section: Section?) = hideActions()

        protected open fun bindAuthor(context: Context, feedItem: FeedItem) = bindAvatar(context, feedItem)

        protected open fun bindAttribution() = hideAttribution()

        protected open fun bindContentImage(context: Context, feedItem: FeedItem) = bindImage(context, feedItem)

        /**
         * The image is cleared first, so a recycled holder never shows the previous item's picture
         * while the new one loads or is hidden. Each hook sets visibility explicitly, because
         * recycled views keep their old state.
         */
        override fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadNotificationTimestamp: Long) {
            imageView.clear()
            bindDate(feedItem, newestReadNotificationTimestamp)
            bindAuthor(context, feedItem)
            bindTitleText(feedItem)
            bindBody(context, feedItem)
            bindCaption(context, feedItem)
            bindContentImage(context, feedItem)
            bindAttribution()
            bindActions(context, feedItem, section)
        }

        /**
         * If the context is not a FlipboardActivity, no click listener is set, so the row does
         * nothing and the read timestamp is never updated from it.
         */
        override fun bindClick(context: Context, section: Section?, feedItem: FeedItem, updateReadTimestamp: () -> Unit) {
            val activity = context as? FlipboardActivity ?: return
            itemView.setOnClickListener {
                onItemClick(updateReadTimestamp, feedItem, activity, section, it)
            }
        }

        /**
         * The avatar click listener is reset on every bind, so it always refers to the current
         * feedItem and not to one from a previous use of the holder.
         */
        private fun bindAvatar(context: Context, feedItem: FeedItem) {
            ImageLoader.newRequestBuilder(context)
                    .withDefaultBorder()
                    .placeholderRes(DrawableRes.avatar_placeholder)
                    .fromImage(feedItem.authorImage)
                    .into(avatarView)

            avatarView.setOnClickListener {
                onAvatarClick(feedItem, this, context, it)
            }
        }

        /**
         * Returns null when originalText is null. Otherwise the first occurrence of the author's
         * display name is made bold and clickable. For example, "Ann liked your post" with name
         * "Ann" gets both spans over 0 until 3, and later occurrences of the name stay plain.
         */
        protected fun buildText(context: Context, originalText: String?, feedItem: FeedItem): SpannableStringBuilder? {
            var text: SpannableStringBuilder? = null
            if (originalText != null) {
                val builder = SpannableStringBuilder(originalText)
                val name = feedItem.authorDisplayName
                if (name != null) {
                    val index = builder.indexOf(name)
                    if (index != -1) {
                        val nameRange = (index + name.length)
                        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the name's start joins
                        // the span and text appended after the name does not.
                        builder.setSpan(TypefaceStyleSpan(FlipboardManager.instance.getTypefaceByName("bold")), index, nameRange, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        builder.setSpan(AuthorClickableSpan(feedItem, context), index, nameRange, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
                text = builder
            }
            return text
        }

        /**
         * The leading space separates the relative time from the text it is appended to. The color
         * span covers the whole builder, from 0 to length.
         */
        protected fun buildDateSpan(context: Context, feedItem: FeedItem): Spannable = SpannableStringBuilder().apply {
            append(" ${feedItem.dateCreated.formatCompactRelativeTime(context)}");
            setSpan(ForegroundColorSpan(getThemeData(context, ColorRes.notification_date_color)), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        /**
         * The holder is passed in explicitly so the private openAuthorProfile can be called.
         * Nothing happens when the item has no userid.
         */
        private fun onAvatarClick(feedItem: FeedItem, holder: BaseNotificationViewHolder, context: Context, view: View) {
            val userid = feedItem.userid
            if (userid != null) {
                holder.openAuthorProfile(context, userid)
            }
        }

        /**
         * An image on the first referred item takes priority. Only when that is absent does the
         * content image's best-fit URL for a square notification_image_size box get used, and when
         * both are missing the image view is cleared and collapsed.
         */
        protected fun bindImage(context: Context, feedItem: FeedItem) {
            val referredByItems = feedItem.referredByItems
            var imageUrl: String? = if (referredByItems?.isNotEmpty() == true) referredByItems[0].imageUrl else null
            val imageSize = context.resources.getDimensionPixelSize(DimenRes.notification_image_size)
            if (imageUrl == null) {
                imageUrl = feedItem.contentImage?.getBestFitUrl(imageSize, imageSize)
            }
            if (imageUrl != null) {
                imageView.visibility = View.VISIBLE
                ImageLoader.newRequestBuilder(context)
                        .withItemImageUrl(imageUrl)
                        .into(imageView)
            } else {
                hideImage()
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the indicator's space, so read and unread rows line up.
         * The comparison is strict, so an item dated exactly at the stored timestamp counts as
         * read.
         */
        private fun bindIndicator(feedItem: FeedItem, newestReadNotificationTimestamp: Long) {
            indicatorView.visibility = if (feedItem.dateCreated > newestReadNotificationTimestamp) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }

        /**
         * When the item has no text, buildText returns null, the apply block is skipped and the
         * text view is emptied. The date is appended only when showDate is true.
         */
        protected fun bindText(context: Context, feedItem: FeedItem, showDate: Boolean = true) {
            textView.text = buildText(context, feedItem.text, feedItem)?.apply {
                if (showDate) append(buildDateSpan(context, feedItem))
            }
        }

        /**
         * setTextOrHide is used so that a missing content title does not leave an empty title view
         * behind.
         */
        private fun bindTitle(feedItem: FeedItem) = titleView.setTextOrHide(feedItem.contentTitle)

        private fun openAuthorProfile(context: Context, userid: String) {
            val currentUser = Section.forUserId(userid)
            SectionLauncher.fromSection(currentUser).launch(context, "notification_list")
        }

        /**
         * Subclasses call this from bindAttribution to show a badge, while the base default hides
         * it.
         */
        protected fun showAttribution(attributionType: AttributionBadgeView.AttributionType) {
            attributionBadge.visibility = View.VISIBLE
            attributionBadge.setAttribution(attributionType)
        }

        private fun hideAttribution() {
            attributionBadge.visibility = View.GONE
        }

        private fun hideActions() {
            replyButton.visibility = View.GONE
            followButton.visibility = View.GONE
        }

        private fun hideCaption() {
            captionView.visibility = View.GONE
        }

        private fun hideImage() {
            imageView.clear()
            imageView.visibility = View.GONE
        }

        /**
         * These accessors let subclasses change views that are private to the base holder inside
         * their bindActions and bindCaption overrides.
         */
        fun getFollowButton() = followButton
        fun getCaptionView() = captionView
        fun getReplyButton() = replyButton

        /**
         * The read timestamp is updated before any other check, so a click marks the item read
         * even when the activity is not visible or no branch below matches.
         */
        private fun onItemClick(updateReadTimestamp: () -> Unit, feedItem: FeedItem, activity: FlipboardActivity, section: Section?, view: View) {
            updateReadTimestamp()
            // Items with referred items, other than plain follows, go to a destination based on
            // the type. Everything else opens its first section link, or its action URL when it
            // has no section link.
            if (feedItem.notificationType != NotificationType.TYPE_FOLLOW && feedItem.hasReferredByItems()) {
                if (!activity.isVisible) {
                    return
                }

                // A magazine link is preferred over a community link.
                val sectionLink = feedItem.magazineSectionLink ?: feedItem.communitySectionLink
                when {
                    feedItem.notificationType == NotificationType.TYPE_ADD && sectionLink != null -> {
                        // For a non-grouped add, the first referred item is converted with
                        // toValidItem and put in FeedItemCache under the section link's remoteid
                        // before the section opens. Grouped adds, or items that fail conversion,
                        // are not cached.
                        val itemToCache = if (!feedItem.grouped) feedItem.referredByItems?.firstOrNull()?.toValidItem() else null
                        if (itemToCache != null) FeedItemCache.put(sectionLink.remoteid, itemToCache.legacyItem as FeedItem)
                        SectionLauncher.fromSectionLink(sectionLink).launch(activity, "notification_list")
                    }
                    feedItem.notificationType == NotificationType.TYPE_ACCEPTED_YOUR_INVITE && sectionLink != null ->
                        SectionLauncher.fromSectionLink(sectionLink).launch(activity, "notification_list")
                    // Milestone and stats notifications go through the URL handler. Unlike the
                    // fallback branch below, this call has no try/catch.
                    feedItem.actionURL != null
                            && feedItem.notificationType in listOf(NotificationType.MILESTONE, NotificationType.STATS) ->
                        FlipboardUrlHandler.handleUrl(activity, Uri.parse(feedItem.actionURL), "notification_list", null)
                    // The last resort opens the comments of the first referred item, and only when
                    // a section is known. The call passes false where the reply buttons pass true.
                    section != null ->
                        feedItem.referredByItems?.get(0)?.let {
                            CommentaryLauncher.openComments(activity, section, it, "notification_list", false, null)
                        }
                }
            } else {
                if (feedItem.sectionLinks?.isNotEmpty() == true) {
                    feedItem.sectionLinks?.firstOrNull()?.let {
                        SectionLauncher.fromSectionLink(it).launch(activity, "notification_list")
                    }
                } else {
                    feedItem.actionURL?.let {
                        // Parsing or handling failures are recorded together with the URL and are
                        // not rethrown, so a bad action URL does not break the click.
                        try {
                            FlipboardUrlHandler.handleUrl(activity, Uri.parse(it), "notification_list", null)
                        } catch (e: Exception) {
                            recordException(e, it)
                        }
                    }
                }
            }
        }

        /**
         * Clicking the bold author name in a notification's text opens that author's profile
         * section, and nothing happens when the item has no userid.
         */
        private class AuthorClickableSpan(private val feedItem: FeedItem, private val context: Context) : ClickableSpan() {
            override fun onClick(widget: View) {
                val userid = feedItem.userid
                if (userid != null) {
                    val currentUser = Section.forUserId(userid)
                    SectionLauncher.fromSection(currentUser).launch(context, "notification_list")
                }
            }

            /**
             * The default link underline is removed, and the name is drawn in the theme's
             * notification_name_color instead of the default link color.
             */
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = getThemeData (context, ColorRes.notification_name_color)
            }
        }
    }

    /**
     * Used for unlisted notification types. Its image hook binds the same way as the base default.
     */
    private class FeedItemViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        override fun bindContentImage(context: Context, feedItem: FeedItem) = super.bindImage(context, feedItem)
    }

    private class CommentViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        /**
         * Comment rows never show the follow button. Reply shows only when there is a referred
         * item to open, and a reply whose section is null does nothing.
         */
        override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
            getFollowButton().visibility = View.GONE
            val referredByItems = feedItem.referredByItems
            if (referredByItems?.isNotEmpty() == true) {
                getReplyButton().visibility = View.VISIBLE
                getReplyButton().setOnClickListener {
                    onReplyClick(section, referredByItems, context, it)
                }
            } else {
                getReplyButton().visibility = View.GONE
            }
        }

        override fun bindAttribution() {
            super.showAttribution(AttributionBadgeView.AttributionType.COMMENT)
        }

        /**
         * getOrNull guards against an empty list, although bindActions already shows the button
         * only for non-empty lists.
         */
        private fun onReplyClick(section: Section?, referredByItems: List<FeedItem>, context: Context, view: View) {
            if (section != null) {
                referredByItems.getOrNull(0)?.let {
                    val activity = context as? FlipboardActivity ?: return
                    CommentaryLauncher.openComments(activity, section, it, "notification_list", true, null)
                }
            }
        }
    }

    private class AcceptInviteViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        /**
         * The follow button follows the feed section that the current user gets or creates for the
         * item's first section link. Without section links the button is hidden.
         */
        override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
            getReplyButton().visibility = View.GONE
            val sectionLinks = feedItem.sectionLinks
            if (sectionLinks?.isNotEmpty() == true) {
                getFollowButton().visibility = View.VISIBLE
                getFollowButton().setSection(FlipboardManager.instance.currentUser.getOrCreateFeedSection(sectionLinks[0]))
            } else {
                getFollowButton().visibility = View.GONE
            }

        }
    }

    /**
     * Retweet rows reuse the ADD attribution badge.
     */
    private class RetweetViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        override fun bindAttribution() {
            super.showAttribution(AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindContentImage(context: Context, feedItem: FeedItem) = super.bindImage(context, feedItem)
    }

    private class LikeViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        override fun bindAttribution() {
            super.showAttribution(AttributionBadgeView.AttributionType.LIKE)
        }

        override fun bindContentImage(context: Context, feedItem: FeedItem) = super.bindImage(context, feedItem)
    }

    /**
     * Add rows split the text across two views. When the first referred item has status text, that
     * text becomes the caption with the date, and the body leaves out the date, so the date is
     * shown once.
     */
    private class AddViewHolder(context: Context, parent: ViewGroup) : BaseNotificationViewHolder(context, parent) {
        override fun bindActions(context: Context, feedItem: FeedItem, section: Section?) {
            getFollowButton().visibility = View.GONE
            val replyButton = getReplyButton()
            val referrerStatusText = getReferrerStatusText(feedItem)
            // Reply is shown only when all three are present: non-empty status text, a referred
            // item and a section, because onAddClick needs a non-null section.
            val hasStatus = referrerStatusText?.isNotEmpty() == true
            val referredByItem = feedItem.referredByItems?.firstOrNull()
            if (hasStatus && referredByItem != null && section != null) {
                replyButton.visibility = View.VISIBLE
                replyButton.setOnClickListener {
                    onAddClick(context, section, referredByItem, it)
                }
            } else {
                replyButton.visibility = View.GONE
            }
        }

        override fun bindAttribution() {
            super.showAttribution(AttributionBadgeView.AttributionType.ADD)
        }

        override fun bindCaption(context: Context, feedItem: FeedItem) {
            // The caption gets the same author-name spans as the body. When there is no status
            // text, buildText returns null, the date is not appended and setTextOrHide hides the
            // caption.
            val caption = buildText(context, getReferrerStatusText(feedItem), feedItem)
            caption?.append(buildDateSpan(context, feedItem))
            getCaptionView().setTextOrHide(caption)
        }

        override fun bindContentImage(context: Context, feedItem: FeedItem) = super.bindImage(context, feedItem)

        override fun bindBody(context: Context, feedItem: FeedItem) {
            // showDate is true exactly when the referrer status text is null or empty, which means
            // the caption does not already carry the date.
            bindText(context, feedItem, getReferrerStatusText(feedItem).isNullOrEmpty())
        }

        private fun getReferrerStatusText(feedItem: FeedItem) = feedItem.referredByItems?.firstOrNull()?.statusText

        private fun onAddClick(context: Context, section: Section, feedItem: FeedItem, view: View) {
            val activity = context as? FlipboardActivity ?: return
            CommentaryLauncher.openComments(activity, section, feedItem, "notification_list", true, null)
        }
    }

    /**
     * Implemented by holders that display item data. The adapter type-checks for it, so holders
     * without it, such as loading and error rows, are skipped.
     */
    private interface ItemBinder {
        fun bind(context: Context, feedItem: FeedItem, section: Section?, newestReadNotificationTimestamp: Long)
    }

    /**
     * Implemented by holders whose rows react to clicks. The callback lets the holder ask the
     * adapter to mark the item read without holding a reference to the adapter.
     */
    private interface ClickBinder {
        fun bindClick(context: Context, section: Section?, feedItem: FeedItem, updateReadTimestamp: () -> Unit)
    }
}
