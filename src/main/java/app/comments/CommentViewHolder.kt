/*
 * Binds one comment into a RecyclerView row: avatar, author name, linkified body, relative time,
 * optional service icon, start padding by nesting depth, and a footer of clickable reply and more
 * spans followed by the vote label. bind must run before any click, because the click handlers
 * read the lateinit comment and replyItem it sets. A reply tap retargets the shared
 * CommentInputHandler and focuses its input; a more tap calls onReplyClick; vote taps update the
 * toggles and footer locally, then report to OnVoteListener. setLoading swaps the actions area for
 * a removal progress indicator.
 */
package app.comments

import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kj.ImageLoader
import app.feed.SocialHelper
import app.feed.TextSpanUtils
import app.R
import app.time.formatCompactRelativeTime
import app.util.DimensionUtils
import app.util.ColorHelper.getColorFilterForResource
import app.util.getThemeData
import flipboard.activities.BaseActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class CommentViewHolder(
    val commentaryHandler: CommentInputHandler,
    private val onVoteListener: OnVoteListener,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Called after the toggles and footer have already been updated locally; action is one of
     * "upvote", "cancel_upvote", "downvote" or "cancel_downvote".
     */
    internal interface OnVoteListener {
        fun onVote(
            activity: BaseActivity,
            comment: Commentary,
            vote: Commentary.CommentVote,
            action: String
        )
    }

    /**
     * Nesting depth set by bind; it drives the start padding and, at level 1 with a parent, which
     * comment a reply targets.
     */
    var indentLevel: Int = 0
        private set
    private val avatarImageView: ImageView by bindView(R.id.avatar_view)
    private val usernameTextView: TextView by bindView(R.id.author_text_view)
    private val commentBodyTextView: TextView by bindView(R.id.comment_text_view)
    private val commentActionsTextView: TextView by bindView(R.id.comment_actions_text_view)
    private val timestampTextView: TextView by bindView(R.id.timestamp_text_view)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.upvote_btn)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.downvote_btn)
    private val serviceIconView: FLMediaView by bindView(R.id.service_icon)
    private val commentActionsView: View by bindView(R.id.comment_actions_container)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removal_status_container)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.indeterminate_commenting_view)
    private val replyLabel: String by bindString(R.string.comment_action_reply)
    private val separator: String by bindString(R.string.space_dot_space)
    private val seeMoreLabel: String by bindString(R.string.comment_action_more)
    private val upvoteLabel: String by bindString(R.string.comment_action_promoted)
    private val downvoteLabel: String by bindString(R.string.comment_action_demoted)
    private val avatarSize: Int by bindDimen(R.dimen.comment_avatar_size)
    private val basePadding: Int by bindDimen(R.dimen.comment_indent)
    private val indentStep: Int by bindDimen(R.dimen.comment_indent_step)
    private val context = itemView.context
    private lateinit var replyItem: FeedItem
    /**
     * Set by bind; the click listeners and spans read it, so a click before the first bind would
     * throw UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    private var parentComment: Commentary? = null
    /**
     * Invoked when the footer's more link is tapped.
     */
    var onReplyClick: (() -> Unit)? = null

    init {
        // Tinted once per holder, since bind never touches the spinner drawable.
        commentRemovingProgressView.indeterminateDrawable.setColorFilter(
            getColorFilterForResource(itemView.context, R.color.gray_medium)
        )

        // Shared by the name and avatar views; does nothing when the comment has no author section
        // link.
        val onAuthorClickListener = View.OnClickListener {
            val authorLink = comment.findAuthorSectionLink()
            if (authorLink != null) {
                SectionLauncher.Factory.fromFeedLinkWithReferrer(
                    authorLink
                ).launch(
                    itemView.context, "social_card"
                )
            }
        }
        usernameTextView.setOnClickListener(onAuthorClickListener)
        avatarImageView.setOnClickListener(onAuthorClickListener)
        upvoteToggle.setOnClickListener {
            // Clicks are ignored unless the context resolves to a BaseActivity.
            val activity = DimensionUtils.findActivity(itemView.context) as? BaseActivity
            if (activity != null) {
                // If this check fails, the toggles stay unchanged and a login dialog is shown
                // instead.
                if (SocialHelper.isFlipboardAccountAuthor(comment)) {
                    // Up and down are exclusive: clearing the other toggle first means the footer
                    // and listener see a single vote, e.g. tapping up while down is checked yields
                    // UP, and tapping up again yields NONE.
                    downvoteToggle.isChecked = false
                    val toggle = !upvoteToggle.isChecked
                    upvoteToggle.isChecked = toggle
                    val vote = if (toggle) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
                    commentActionsTextView.text = buildVoteText(vote)

                    onVoteListener.onVote(activity, comment, vote, if (toggle) "upvote" else "cancel_upvote")
                } else {
                    SocialHelper.showLoginRequiredDialog(activity)
                }
            }
        }
        // Mirror of the upvote handler with the roles of the two toggles swapped.
        downvoteToggle.setOnClickListener {
            val activity = DimensionUtils.findActivity(itemView.context) as? BaseActivity
            if (activity != null) {
                if (SocialHelper.isFlipboardAccountAuthor(comment)) {
                    upvoteToggle.isChecked = false
                    val toggle = !downvoteToggle.isChecked
                    downvoteToggle.isChecked = toggle
                    val vote =
                        if (toggle) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
                    commentActionsTextView.text = buildVoteText(vote)

                    onVoteListener.onVote(activity, comment, vote, if (toggle) "downvote" else "cancel_downvote")
                } else {
                    SocialHelper.showLoginRequiredDialog(activity)
                }
            }
        }
    }

    /**
     * Linear indent: with basePadding 16 and indentStep 24, level 0 gives 16 and level 2 gives 16
     * + 2 * 24 = 64 pixels.
     */
    private fun computePaddingForLevel(indentationLevel: Int): Int =
        basePadding + (indentationLevel) * indentStep

    /**
     * Builds a reply span, a separator and a more span; the reply span and its separator are left
     * out for responses or when the current user has no uid.
     */
    private fun buildFooterText(): SpannableStringBuilder {
        var spannableStringBuilder = SpannableStringBuilder()
        val shouldShowReply = !comment.isResponse && FlipboardManager.instance.currentUser.hasUid()
        if (shouldShowReply) {
            val addedCommentClickSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val activity = itemView.context
                    val handler = commentaryHandler
                    // Resets the shared input before retargeting it.
                    handler.commentInput?.reset()
                    // For a level-1 row with a parent, the reply targets the parent comment and
                    // this row's author is added as a mention; otherwise this comment itself is
                    // the target.
                    if (indentLevel == 1 && parentComment != null) {
                        handler.commentInput?.addMention(
                            comment.findAuthorSectionLink()?.userID,
                            comment.authorDisplayName
                        )
                        commentaryHandler.setReplyToComment(replyItem, parentComment!!)
                    } else {
                        commentaryHandler.setReplyToComment(replyItem, comment)
                    }

                    // Focusing the input and requesting the keyboard lets the user type at once.
                    handler.commentInput?.let {
                        it.requestFocus()
                        DimensionUtils.showSoftKeyboard(activity, it, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Drops the default link underline and uses the theme's action color, as the
                    // more span below also does.
                    ds.isUnderlineText = false
                    val context = itemView.context
                    ds.color = context.getThemeData(R.attr.commentActionTextColor)
                }
            }
            spannableStringBuilder = TextSpanUtils.appendSpan(
                spannableStringBuilder, replyLabel, addedCommentClickSpan
            )
            spannableStringBuilder.append(separator)
        }

        val seeMoreClickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onReplyClick?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = itemView.context.getThemeData(R.attr.commentActionTextColor)
            }
        }
        // The more link is appended in every case.
        return TextSpanUtils.appendSpan(
            spannableStringBuilder, seeMoreLabel, seeMoreClickSpan
        )
    }

    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        // Starts from a fresh footer each time, so repeated calls never stack vote labels.
        var spannableStringBuilder = buildFooterText()

        // NONE adds nothing; UP or DOWN appends a separator and the bold promoted or demoted
        // label.
        if (vote != Commentary.CommentVote.NONE) {
            spannableStringBuilder.append(separator)
            spannableStringBuilder = TextSpanUtils.appendStyledText(
                spannableStringBuilder,
                if (vote == Commentary.CommentVote.UP) upvoteLabel else downvoteLabel,
                FlipboardManager.instance.boldTypeface
            )
        }

        return spannableStringBuilder
    }

    private fun applyDimming(hidden : Boolean) {
        // Hidden comments draw these four views at 40% opacity; the footer and vote toggles stay
        // at full opacity.
        avatarImageView.alpha = if (hidden) 0.4f else 1f
        timestampTextView.alpha = if (hidden) 0.4f else 1f
        usernameTextView.alpha = if (hidden) 0.4f else 1f
        commentBodyTextView.alpha = if (hidden) 0.4f else 1f
    }

    private fun updateVoteState(vote: Commentary.CommentVote) {
        // Brings both toggles and the footer in line with the given vote; bind passes the
        // comment's stored vote state.
        upvoteToggle.isChecked = (vote == Commentary.CommentVote.UP)
        downvoteToggle.isChecked = (vote == Commentary.CommentVote.DOWN)
        commentActionsTextView.text = buildVoteText(vote)
    }

    fun bind(
        comment: Commentary,
        replyItem: FeedItem,
        indentLevel: Int,
        parentComment: Commentary? = null
    ) {
        // Stored first because the footer spans and click handlers built below read these fields.
        this.comment = comment
        this.parentComment = parentComment
        this.indentLevel = indentLevel
        this.replyItem = replyItem

        // Clears any loading state left by an earlier binding of this recycled holder.
        setLoading(false)

        usernameTextView.text = comment.authorDisplayName
        // Only the start padding varies with depth; the other sides keep their current values.
        itemView.setPaddingRelative(
            computePaddingForLevel(indentLevel),
            itemView.paddingTop,
            itemView.paddingEnd,
            itemView.paddingBottom
        )

        val avatarImagePlaceHolder =
            FeedItemUtils.createAvatarDrawable(
                context,
                comment.authorDisplayName,
                avatarSize
            )

        // Cleared first so a recycled row does not keep the previous author's image; a blank or
        // missing image URL falls back to the generated placeholder.
        avatarImageView.setImageDrawable(null)
        if (!comment.authorImage?.image.isNullOrBlank()) {
            ImageLoader.newRequestBuilder(context)
                .withDefaultBorder()
                .withItemImageUrl(comment.authorImage?.image)
                .placeholder(avatarImagePlaceHolder)
                .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarImagePlaceHolder)
        }

        commentBodyTextView.text = TextSpanUtils.linkifyString(
            comment.text,
            comment.sectionLinks,
            null,
            null,
            "sectionLink",
            context.getThemeData(R.attr.sectionLinkTextColor),
            null
        )

        // Long press is enabled only for comments that can be deleted or that pass the Flipboard
        // comment check.
        itemView.isLongClickable = comment.canDelete || SocialHelper.isFlipboardComment(comment)
        val relTimeText = comment.dateCreated.formatCompactRelativeTime(itemView.context)
        timestampTextView.text = relTimeText

        // Any service other than null or "flipboard" shows the icon view; an image loads into it
        // only when the config supplies an icon.
        val hasServiceIcon = comment.service != null && comment.service != "flipboard"
        if (hasServiceIcon) {
            val section =
                FlipboardManager.instance.getConfigService(comment.service)
            val serviceInfo = section.getIcon()
            if (serviceInfo != null) {
                ImageLoader.newRequestBuilder(context)
                    .withItemImageUrl(serviceInfo)
                    .into(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasServiceIcon) View.VISIBLE else View.GONE

        // Set here, then replaced by updateVoteState below; enableLinks makes the ClickableSpans
        // respond to taps.
        commentActionsTextView.text = buildFooterText()
        TextSpanUtils.enableLinks(commentActionsTextView)
        applyDimming(comment.hidden)

        updateVoteState(comment.getCommentVoteState())

        commentResponseHeader.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        // Responses and users without a uid get no vote buttons, matching the reply link left out
        // of the footer.
        val shouldHideVote = comment.isResponse || (!FlipboardManager.instance.currentUser.hasUid())
        upvoteToggle.visibility = if (shouldHideVote) View.GONE else View.VISIBLE
        downvoteToggle.visibility = if (shouldHideVote) View.GONE else View.VISIBLE
    }

    /**
     * While loading, author taps are disabled and the actions row is swapped for the removal
     * progress row.
     */
    fun setLoading(isLoading: Boolean) {
        avatarImageView.isClickable = !isLoading
        usernameTextView.isClickable = !isLoading
        commentRemovingStatusView.visibility = if (isLoading) View.VISIBLE else View.GONE
        commentActionsView.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    companion object
}
