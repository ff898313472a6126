/*
 * Shows one status feed item as a Compose layout inside a classic Android view. It draws the
 * caption, an optional image, the author, comments from the thread and an actions bar. bind copies
 * fields from a FeedItem into Compose state and into the shared action states, and Content reads
 * that state to draw the item, so each bind updates the view. bind must run before the view is
 * attached or composed, because item and section are lateinit and both are read there. The NGL
 * flag picks between a fixed-height layout (ContentNGL) and a measured, fade-in layout
 * (ContentFlipping).
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.tag.TagViewComposables.PinnedItemTagView as PinnedBadge
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import app.R
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FeedActionsListenerAlt
import flipboard.gui.section.FlipUiConfig
import flipboard.gui.section.ItemViewHolder
import flipboard.gui.section.SectionInputRequest
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SheetConfig
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import helpers.SocialActions
import app.feed.getActivity as getFlipboardActivity
import coil.compose.AsyncImage as NetworkImage
import app.commentary2.CommentaryMapper
import app.feed.item.Mention
import mentions.TextWithMentions
import mentionviews.MentionText
import theme.Theme
import timeformat.TimeUtil
import typography.ExpandableText
import typography.TextStyles

/**
 * A view that can be recycled. Every field the layout reads is reset on each bind, so a view
 * reused for another item shows nothing left over from the earlier one.
 */
class StatusItemComposeView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractComposeView(context, attrs, defStyleAttr), SectionItemView {
    /**
     * Only bind assigns these two. Reading them before a bind that had a non-null item and section
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * When true, Content uses ContentNGL with fixed heights; otherwise it uses ContentFlipping,
     * which sizes its parts from measured heights.
     */
    private var ngl = false

    /**
     * A top inset in pixels, given by setPosition. Content turns it into dp for its top padding.
     */
    private var offset = 0

    // The attach listener added by the last bind, so the next bind can take it off again.
    private var attachListener: View.OnAttachStateChangeListener? = null

    fun isNGL(): Boolean {
        return ngl
    }

    fun setNGL(isNGL: Boolean) {
        ngl = isNGL
    }

    /**
     * Backed by Compose state, so each write from bind makes Content recompose with the new value.
     */
    private var captionItem by mutableStateOf<Commentary?>(null)

    private var flipAttribution by mutableStateOf<Commentary?>(null)

    private var image by mutableStateOf<Image?>(null)

    private var authorAvatarUrl by mutableStateOf<String?>(null)

    private var authorDisplayName by mutableStateOf("")

    private var authorPostDate by mutableStateOf("")

    private var pinned by mutableStateOf(false)

    private var comments by mutableStateOf(emptyList<Commentary>())

    /**
     * The holder is never reassigned. bind and updateActionStates change its like, comment, flip
     * and share members in place, and CoreActionsBar reads those members.
     */
    private val coreActionStates by mutableStateOf(CoreActionStates())

    /**
     * Comes from the host activity's ViewModelStore, so every item view in that activity shares
     * one FeedActionsViewModel. The actionHandler initializer below reads it, so it is resolved
     * while the view is being built.
     */
    private val feedActionsViewModel by getFlipboardActivity().viewModels<FeedActionsViewModel>()

    /**
     * Each argument is a factory lambda. It reads item and section only when the handler calls it,
     * so clicks act on the current binding even though the handler is built once, before any bind.
     */
    private val actionHandler = feedActionsViewModel.createCoreActionClickHandler(
            { SectionNavigation(getFlipboardActivity(), section, "layout") },
            { ItemViewHolder.FeedItemViewHolder(item, this) },
            { SectionInputRequest.ItemRequest(item) },
            { FeedActionsListenerAlt.FeedItemTarget(item, this, item.topicName) },
            { SheetConfig.ItemSheetConfig(item) },
    )

    override fun getItem(): FeedItem = item

    override fun getView(): StatusItemComposeView = this

    /**
     * Stores the offset for Content's top padding and always reports that the position was
     * accepted.
     */
    override fun setPosition(offset: Int): Boolean {
        this.offset = offset
        return true
    }

    /**
     * Copies the item into view state, sets up the action states and re-targets the commentary
     * observer. A null item or section returns early and keeps whatever the last bind set.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null || section == null) {
            return
        }
        val uManager = FlipboardManager.instance.currentUser
        this.item = item
        this.section = section
        tag = item
        pinned = item.pinned

        // For an image item, the primary item is the actionable one and its original gives the
        // author and caption. Otherwise the item itself is actionable.
        val (original, actionable) = if (item.isImage) {
            item.primaryItem.findOriginal() to item.primaryItem
        } else {
            item.findOriginal() to item
        }
        // flipAttribution is only set when the actionable item differs from its original, that is
        // when the item reached this feed by being flipped. Otherwise it is cleared, so a reused
        // view does not keep the value from an earlier item.
        flipAttribution = if (original != actionable) {
            CommentaryMapper.feedItemToCommentary(actionable)
        } else {
            null
        }

        // Author usernames of the current user's profile sections. They decide below whether a
        // commenter can be offered a follow.
        val followedAuthorUsernames = uManager.sections.filter { it.isProfile }.mapNotNull { it.sectionMeta.authorUsername }
        // Keeps only "comment" items for which isAuthor(uManager) is false and whose author is not
        // muted. distinctBy keeps the first comment per userID, so three comments from user A and
        // one from B give two entries. All comments with a null userID share one key.
        val threadComments = item.referredByItems?.filter { it.type == "comment" && !it.isAuthor(uManager) && !uManager.isMuted(it.authorSectionLink?.userID) }
            ?.distinctBy { it.authorSectionLink?.userID } ?: emptyList()
        // canFollow is set for authors not in the followed list. Sorting on canFollow == false
        // puts true or null before false, and the sort is stable. So [followed X, new Y] becomes
        // [Y, X].
        comments = threadComments.map { CommentaryMapper.feedItemToCommentary(it, !followedAuthorUsernames.contains(it.authorUsername)) }
            .sortedWith(compareBy { it.canFollow == false })
        // needFlipTitle is false for image items and true otherwise.
        captionItem = CommentaryMapper.feedItemToCommentary(original, needFlipTitle = !item.isImage)
        // A missing avatar becomes an empty string, not null.
        authorAvatarUrl = original.authorImage?.largestAvailableUrl ?: ""
        authorDisplayName = original.authorDisplayName ?: ""
        authorPostDate = TimeUtil.formatRelativeDate(original.dateCreated, context, false)
        image = original.availableImage
        pinned = item.pinned

        // Like is enabled only for likeable items when the current user is not read-only. Like and
        // flip are visible only in sections with social enabled.
        coreActionStates.like.enabled = item.isLikeable && !FlipboardManager.instance.currentUser.isReadOnly
        coreActionStates.like.visible = section.isSocialEnabled
        coreActionStates.comment.enabled = true
        coreActionStates.flip.enabled = item.canShareLink
        coreActionStates.flip.visible = section.isSocialEnabled
        coreActionStates.share.enabled = item.canShareUrl()

        // Sets the first like state and counts now. Later changes come through the observer below.
        updateActionStates(item)
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateActionStates(item)
            }
        }
        // The commentary observer is tied to window attach and detach, so it is added or removed
        // as the view enters or leaves the window. The previous bind's listener is removed and its
        // observer taken off that bind's item, so only the current item updates the counts.
        attachListener?.let {
            removeOnAttachStateChangeListener(it)
            it.onViewDetachedFromWindow(this)
        }
        // The listener captures this bind's item and observer, so the matching removal at the next
        // bind affects only that item.
        attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                item.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                item.removeObserver(commentaryObserver)
            }
        }.also { addOnAttachStateChangeListener(it) }
    }

    override fun isSticky() = false

    /**
     * Updates like state and like, comment and flip counts from the item's commentary. It reads
     * section, so it must only run after bind.
     */
    private fun updateActionStates(item: FeedItem) {
        coreActionStates.like.active = item.isLiked
        coreActionStates.like.count = item.commentary.likeCount(section.isSocialEnabled)
        coreActionStates.comment.count = item.commentary.commentCount()
        coreActionStates.flip.count = item.commentary.shareCount(section.isSocialEnabled)
    }

    /**
     * Keeps pinned in step with the section's pinned state for this item. It throws if the view is
     * attached before any successful bind.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section.observePinnedState(this, item.id)
                .subscribe { pinned = it }
    }

    /**
     * Opens the linked section with "layout" as the launch source.
     */
    private fun openSectionLink(link: ValidSectionLink) {
        SectionLauncher.fromLink(link).launch(context, "layout")
    }

    /**
     * Finds the commentary's section link whose remoteId matches the mention. It does nothing if
     * there is no match.
     */
    private fun openMention(commentary: Commentary, mention: Mention) {
        val link = commentary.sectionLinks?.firstOrNull { it.remoteId == mention.remoteId } ?: return
        SectionLauncher.fromLink(link).launch(context, "layout")
    }

    /**
     * Passes comment handling to the shared view model with the "layout_item" source and a request
     * built from the current item.
     */
    private fun openComments() {
        feedActionsViewModel.handleCommentAction(
                SectionNavigation(getFlipboardActivity(), section, "layout_item"),
                SectionInputRequest.ItemRequest(item)
        )
    }

    @Composable
    override fun Content() {
        Theme {
            Column(
                    modifier = Modifier
                            .fillMaxSize()
                            .padding(top = with(LocalDensity.current) { offset.toDp() })
                            .background(colorResource(R.color.background_primary))
            ) {
                // Copying the state into locals gives one consistent read per composition and lets
                // the null checks below smart-cast.
                val caption = captionItem
                val attribution = flipAttribution
                val imageUrl = image?.largestAvailableUrl
                val commentList = comments
                // Comments are hidden for flipped items. A flip with two comments shows the
                // attribution header but no comments; a plain item with two comments shows them.
                val showComments = commentList.isNotEmpty() && attribution == null
                val hasImage = imageUrl != null
                if (attribution != null) {
                    // The first linked section that is not the author is where the item was flipped into
                    val magazineLink = attribution.sectionLinks?.firstOrNull { !it.isAuthor }
                    // With no non-author link, no header is drawn even though the item is a flip.
                    if (magazineLink != null) {
                        FlipAttributionHeader(attribution, magazineLink, { openComments() }, { openMention(attribution, it) })
                    }
                }
                if (isNGL()) {
                    ContentNGL(caption, imageUrl, showComments, hasImage, authorAvatarUrl, authorDisplayName, authorPostDate)
                } else {
                    ContentFlipping(caption, imageUrl, showComments, hasImage, authorAvatarUrl, authorDisplayName, authorPostDate)
                }
                if (showComments) {
                    val currentUserId = FlipboardManager.instance.currentUser.uid
                    StatusComments(
                            commentList,
                            currentUserId,
                            { commentary, selectedMention -> openMention(commentary, selectedMention) },
                            { SocialActions.openAuthorOptions(it.id, it.service, it.authorUserId, it.authorUsername, section, item, this@StatusItemComposeView) },
                            { SocialActions.openUserOptions(it.authorUserId, this@StatusItemComposeView) },
                            { SocialActions.openUserProfile(it.service, it.authorUserId, it.authorUsername) },
                            { openComments() },
                    )
                }
                // Always drawn last, below the content and any comments, and always driven by the
                // shared coreActionStates.
                CoreActionsBar(coreActionStates, onCoreActionClick = actionHandler)
            }
        }
    }

    /**
     * A layout with fixed heights. The image and caption sit in a column of computed height, and
     * the author section comes after it.
     */
    @Composable
    private fun ContentNGL(
            captionItem: Commentary?,
            imageUrl: String?,
            showComments: Boolean,
            hasImage: Boolean,
            avatarUrl: String?,
            displayName: String,
            postDate: String,
    ) {
        val hasImageUrl = imageUrl != null
        val captionText = captionItem?.text ?: ""
        val hasCaption = !captionItem?.text.isNullOrEmpty()
        val imageHeight = 300.dp
        // With an image, the caption gets 150dp. Without one, a caption over 50 characters gets
        // 380dp, and a shorter one gets 120dp.
        val captionHeight = when {
            hasImageUrl -> 150.dp
            captionText.length > 50 -> 380.dp
            else -> 120.dp
        }
        // Image plus caption gives 450dp, image alone gives 300dp, and no image gives
        // captionHeight (120dp or 380dp) even when there is no caption.
        val contentHeight = if (hasImageUrl && hasCaption) imageHeight + captionHeight else if (hasImageUrl) imageHeight else captionHeight
        Column(modifier = Modifier.height(contentHeight)) {
            if (imageUrl != null) {
                Box(modifier = Modifier.fillMaxWidth().height(imageHeight)) {
                    NetworkImage(
                            imageUrl,
                            captionText,
                            Modifier.fillMaxWidth().height(imageHeight),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.Crop,
                    )
                    if (pinned) {
                        PinnedBadge(Modifier.padding(16.dp).align(Alignment.BottomStart))
                    }
                }
            }
            if (captionItem != null && !captionItem.text.isNullOrEmpty()) {
                // Without an image, the pinned badge sits above the caption. With an image, the
                // badge is drawn on the image instead, and a 16dp spacer takes its place here.
                if (imageUrl == null && pinned) {
                    PinnedBadge(Modifier.padding(8.dp))
                } else {
                    Spacer(modifier = Modifier.height(16.dp))
                }
                CaptionSection(captionItem, captionHeight, showComments, hasImage)
            }
        }
        // Placed outside the fixed-height column, so its height is added to contentHeight.
        AuthorSection(captionItem, avatarUrl, displayName, postDate)
    }

    /**
     * Sizes the image from measured heights over several passes. On the first pass only the author
     * column is drawn. Once it is measured, the caption is drawn, and once the caption is
     * measured, the image gets the height left over. Content stays transparent until the image or
     * text-only layout is shown.
     */
    @Composable
    private fun ColumnScope.ContentFlipping(
            captionItem: Commentary?,
            imageUrl: String?,
            showComments: Boolean,
            hasImage: Boolean,
            avatarUrl: String?,
            displayName: String,
            postDate: String,
    ) {
        val density = LocalDensity.current
        // Measured heights of the author section and the caption, used to size the image
        var authorHeight by remember { mutableStateOf(0.dp) }
        var captionHeight by remember { mutableStateOf(0.dp) }
        val hasCaption = captionItem != null && !captionItem.text.isNullOrEmpty()
        var contentVisible by remember { mutableStateOf(false) }
        // Animates between fully transparent and fully opaque when contentVisible changes, so the
        // item fades in.
        val alpha by animateFloatAsState(if (contentVisible) 1f else 0f)
        // weight(1f) takes the vertical space left in Content's column, which is the space above
        // the comments and the actions bar.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).alpha(alpha)) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Example: maxHeight 600dp and authorHeight 84dp give 516dp available and
                // captionMaxHeight 500dp. With captionHeight 154dp, the image gets 346dp.
                val availableHeight = maxHeight - authorHeight
                val captionMaxHeight = availableHeight - 16.dp
                // Needs the caption column to have been measured once. Its measured height always
                // has 4dp added, so even an empty caption column lets the image show on the next
                // pass.
                val showImage = imageUrl != null && captionHeight > 0.dp
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Until the author column reports its height, nothing in this box is drawn.
                    if (authorHeight > 0.dp) {
                        if (showImage) {
                            val imageHeight = captionMaxHeight - captionHeight
                            // The box is at least 200dp tall. The image inside is fixed at
                            // imageHeight.
                            Box(modifier = Modifier.fillMaxWidth().heightIn(200.dp, imageHeight)) {
                                NetworkImage(
                                        imageUrl,
                                        captionItem?.text,
                                        Modifier.fillMaxWidth().height(imageHeight),
                                        alignment = Alignment.Center,
                                        contentScale = ContentScale.Crop,
                                )
                                if (pinned) {
                                    PinnedBadge(Modifier.padding(16.dp).align(Alignment.BottomStart))
                                }
                            }
                            // Set during composition once the image is placed, which starts the
                            // fade-in. With an image present but the caption not yet measured, the
                            // content stays hidden.
                            contentVisible = true
                        } else if (imageUrl == null) {
                            contentVisible = true
                        }
                        Column(modifier = Modifier.fillMaxWidth().onGloballyPositioned {
                            // Stores the measured caption height plus 4dp. The next pass reads it
                            // to compute imageHeight.
                            captionHeight = with(density) { it.size.height.toDp() } + 4.dp
                        }) {
                            if (captionItem != null && hasCaption) {
                                // Without an image, the pinned badge sits above the caption; with
                                // an image it is drawn on the image, and a 16dp spacer is used
                                // here.
                                if (!showImage && pinned) {
                                    PinnedBadge(Modifier.padding(8.dp))
                                } else {
                                    Spacer(modifier = Modifier.height(16.dp))
                                }
                                // The caption is bounded by captionMaxHeight, the whole space left
                                // after the author section, not by its own measured height.
                                CaptionSection(captionItem, captionMaxHeight, showComments, hasImage)
                            }
                        }
                    }
                }
            }
            Column(modifier = Modifier.fillMaxWidth().onGloballyPositioned {
                // The author section's measured height plus 4dp. availableHeight above subtracts
                // this value.
                authorHeight = with(density) { it.size.height.toDp() } + 4.dp
            }) {
                AuthorSection(captionItem, avatarUrl, displayName, postDate)
            }
        }
    }

    /**
     * Draws the caption as plain resizable text when it has no mentions, or as text with clickable
     * mentions when it has some. An empty caption draws nothing.
     */
    @Composable
    private fun CaptionSection(captionItem: Commentary, maxHeight: Dp?, showComments: Boolean, hasImage: Boolean) {
        val text = captionItem.text ?: ""
        // Keyed on captionItem, so a recycled view bound to another caption rebuilds its mentions.
        val textWithMentions = remember(captionItem) { TextWithMentions.fromCommentary(captionItem) }
        val hasMentions = textWithMentions.mentions.isNotEmpty()
        // Captions next to an image are allowed 4 lines, and captions alone are allowed 12.
        val maxLines = if (hasImage) 4 else 12
        // Expanding has no extra effect here beyond what the text composables do themselves.
        val onExpand = {}
        if (text.isNotEmpty() && !hasMentions) {
            // The largest font size is 32sp when comments are shown below and 52sp when they are
            // not.
            val maxFontSize = if (showComments) 32.sp else 52.sp
            val textColor = colorResource(R.color.text_primary)
            val textStyle = TextStyles.Status.headline
            ExpandableText(
                    text,
                    20.sp,
                    Modifier.fillMaxWidth().heightIn(max = maxHeight ?: 400.dp).padding(horizontal = 32.dp),
                    maxHeight,
                    textColor,
                    textStyle,
                    maxFontSize,
                    maxLines,
                    lineHeightMultiplier = 1.45f,
                    onExpand = onExpand,
                    onClick = { openComments() },
            )
        } else if (text.isNotEmpty()) {
            val modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp)
            val textColor = colorResource(R.color.text_primary)
            val styles = TextStyles.Status
            // Line height is 1.45 times the body font size, the same multiplier as the plain path.
            // A 16sp body gives 23.2sp.
            val lineHeight = styles.body.fontSize * 1.45f
            MentionText(
                    textWithMentions,
                    modifier,
                    styles.body,
                    textColor,
                    maxHeight,
                    maxLines,
                    lineHeight,
                    { selectedMention -> openMention(captionItem, selectedMention) },
                    20.dp,
                    colorResource(R.color.brand_link),
                    mentionStyle = styles.mention,
                    expandable = true,
                    onExpand = onExpand,
                    onClick = { openComments() },
            )
        }
    }

    @Composable
    private fun AuthorSection(captionItem: Commentary?, avatarUrl: String?, displayName: String, postDate: String) {
        Spacer(modifier = Modifier.height(24.dp))
        val currentUserId = FlipboardManager.instance.currentUser.uid
        StatusAuthorHeader(
                captionItem,
                currentUserId,
                avatarUrl,
                displayName,
                postDate,
                { openSectionLink(it) },
                { SocialActions.openAuthorOptions(it.id, it.service, it.authorUserId, it.authorUsername, section, item, this) },
                { SocialActions.openUserOptions(it.authorUserId, this) },
                { SocialActions.openUserProfile(it.service, it.authorUserId, it.authorUsername) },
                {
                    // Opens the item through the shared view model with the "layout" source and a
                    // flip UI config for the current item and this view.
                    feedActionsViewModel.handleOpenItemAction(
                            SectionNavigation(getFlipboardActivity(), section, "layout"),
                            FlipUiConfig.ItemFlipUiConfig(item, this)
                    )
                },
        )
    }
}
