/*
 * Shows the comment thread for one item in a bottom sheet and lets the user reply, mention other
 * users and confirm moderation actions. The companion factory packs the item and a navigation
 * context into the fragment arguments, and onCreate reads them back to initialize the commentary
 * view model. The content lambda collects flows from the commentary and mentions view models and
 * draws the list, the reply header, the composer and four dialogs from that state. User actions go
 * back to those view models as callbacks. The composer hands its edit text back through
 * setEditText so that picking a reply target can raise the keyboard.
 */
package app.commentary

import android.os.Bundle
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import com.flipboard.commentary.CommentaryViewModel
import com.flipboard.commentary.*
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import javax.inject.Inject
import app.config.ServerConfigProvider
import app.R
import app.dialog.FLAlertDialog
import coil.ImageLoader
import app.feed.item.Mention
import app.feed.item.authorSectionLink
import app.feed.item.magazineSectionLink
import mentions.MentionItem
import app.time.showKeyboard
import app.ui.button.ActionButton
import app.ui.button.ButtonStyles
import app.commentary.rememberFlow as rememberFlowWithLifecycle

/**
 * The sheet's UI comes only from the overridden content lambda; every other member feeds it
 * callbacks or prepares the view model it reads.
 */
class CommentaryComposeBottomSheet : BaseSheetFragment() {

    /**
     * Passed straight to CommentComposer, which uses it to load the composer avatar.
     */
    @Inject
    lateinit var imageLoader: ImageLoader

    /**
     * Only its communityGuidelinesUrl is read, as the link target in the toxic-comment dialog.
     */
    @Inject
    lateinit var flapConfig: ServerConfigProvider

    /**
     * Both view models are scoped to this fragment by viewModels(), so the thread, the reply
     * target and the mention state last as long as the fragment and are shared by every composable
     * below.
     */
    private val commentaryViewModel: CommentaryViewModel by viewModels()
    private val mentionsViewModel: MentionsViewModel by viewModels()
    /**
     * Stays null until the composer reports its edit text; while null, setReplyTarget changes the
     * target but cannot show the keyboard.
     */
    private var editText: AppCompatEditText? = null

    /**
     * The opt-in is required by stickyHeader. Each flow below is collected with an initial value,
     * so the first frame shows an empty thread, an idle post state and no suggestions until the
     * view models emit.
     */
    @OptIn(ExperimentalFoundationApi::class)
    override val content: @Composable ColumnScope.() -> Unit = {
        val commentaryState by rememberFlowWithLifecycle(commentaryViewModel.commentaryState)
            .collectAsState(initialCommentaryState())
        val postState by rememberFlowWithLifecycle(commentaryViewModel.postState)
            .collectAsState(PostState.Idle)
        val suggestions by rememberFlowWithLifecycle(mentionsViewModel.suggestions)
            .collectAsState(emptyList())
        val mentionedUsers by rememberFlowWithLifecycle(mentionsViewModel.mentionedUsers)
            .collectAsState(emptyList())
        val commentItem = commentaryViewModel.commentItem
        val commentCount = commentaryViewModel.commentCount.collectAsState().value
        val listState = rememberLazyListState()

        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The list either shows the thread or, while mention suggestions exist, only those
            // suggestions; the two are never mixed.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.commentary_background)),
                state = listState,
            ) {
                // A non-empty suggestion list hides the header, the comments and the load-more
                // button entirely, leaving only candidates to pick from.
                if (suggestions.isEmpty()) {
                    // Status items get a scrolling header whose mentions are clickable; any other
                    // item gets a sticky header that stays pinned while comments scroll under it.
                    if (commentItem.item.isStatus) {
                        item(key = "contextStatusHeader") {
                            ContextStatusHeader(commentItem.item) { mention ->
                                openSectionLinkForMention(mention, commentItem.item.sectionLinks)
                            }
                        }
                    } else {
                        stickyHeader(key = "contextItemHeader") {
                            ContextItemHeader(commentItem.item)
                        }
                    }
                    // The attribution row appears only when the item carries one, and it is
                    // highlighted while the reply target is the attribution itself.
                    commentItem.flipAttribution?.let { flipAttribution ->
                        item(key = "flipAttribution") {
                            FlipAttributionItem(
                                flipAttribution,
                                commentItem.canComment,
                                commentaryViewModel.replyTarget is ReplyTarget.FlipAttribution,
                                commentaryViewModel.overflowActions(LocalContext.current, true, null),
                                { setReplyTarget(target = ReplyTarget.FlipAttribution(flipAttribution.authorDisplayName)) },
                                { commentaryViewModel.updateReplyTarget(null) },
                                {
                                    // If the attribution has no section links or no author link
                                    // among them, the tap does nothing.
                                    flipAttribution.sectionLinks?.authorSectionLink()?.let { openSectionLink(it) }
                                },
                                {
                                    // The magazine tap follows the same rule as the author tap: no
                                    // matching link means no navigation.
                                    flipAttribution.sectionLinks?.magazineSectionLink()?.let { openSectionLink(it) }
                                },
                                { mention -> openSectionLinkForMention(mention, flipAttribution.sectionLinks) },
                            )
                        }
                    }
                    // The count header, the comments and the load-more button all depend on
                    // commentCount. With a count of 0, nothing is listed even if
                    // commentaryState.comments already holds entries.
                    if (commentCount > 0) {
                        item(key = "commentCount") {
                            CommentCountHeader(commentCount)
                        }
                        // Comment ids serve as LazyColumn keys, so each one must be non-null and
                        // distinct. A row is highlighted when the reply target is a Comment whose
                        // commentId equals this comment's id.
                        items(commentaryState.comments, key = { it.id!! }) { commentary ->
                            CommentaryItem(
                                commentary,
                                commentItem.canComment,
                                (commentaryViewModel.replyTarget as? ReplyTarget.Comment)?.commentId == commentary.id,
                                commentaryViewModel.overflowActions(LocalContext.current, false, commentary),
                                { commentaryState.isExpanded(it) },
                                { commentaryViewModel.toggleExpanded(it) },
                                {
                                    // This goes through setReplyTarget rather than the view model
                                    // directly, so the keyboard also opens when the composer's
                                    // edit text is known.
                                    setReplyTarget(
                                        target = ReplyTarget.Comment(commentary.id, commentary.authorDisplayName)
                                    )
                                },
                                { commentaryViewModel.updateReplyTarget(null) },
                                {
                                    commentary.sectionLinks?.authorSectionLink()?.let { openSectionLink(it) }
                                },
                                { mention -> openSectionLinkForMention(mention, commentary.sectionLinks) },
                            )
                        }
                        // The button appears only while the state reports more comments, and each
                        // press asks the view model for the next batch.
                        if (commentaryState.hasMoreComments) {
                            item(key = "loadMoreCommentsButton") {
                                ActionButton(
                                    stringResource(R.string.load_more_comments),
                                    { commentaryViewModel.loadMoreComments() },
                                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                    style = ButtonStyles.secondary(),
                                )
                            }
                        }
                    }
                } else {
                    // Suggestions are keyed by their id. After a selection the text is read from
                    // the mentions view model, so the commentary view model receives the text as
                    // it stands after selectMention has run.
                    items(suggestions, key = { it.id }) { suggestion ->
                        MentionItem(Modifier, suggestion, {
                            mentionsViewModel.selectMention(it)
                            commentaryViewModel.updateCommentText(mentionsViewModel.currentText.text)
                        })
                    }
                }
            }
        }

        if (commentItem.canComment) {
            // The reply header appears only when commenting is allowed and a target is set. A
            // target without a display name is shown with an empty string, and tapping the header
            // clears the target.
            commentaryViewModel.replyTarget?.let { replyTarget ->
                ReplyTargetHeader(replyTarget.displayName ?: "") {
                    commentaryViewModel.updateReplyTarget(null)
                }
            }
            // The composer reads the text through the mentions view model and writes changes to
            // the commentary view model, so both hold the same text while typing.
            Surface(elevation = 8.dp) {
                CommentComposer(
                    postState,
                    commentaryViewModel.composerInput,
                    commentaryViewModel.composerHint,
                    mentionedUsers,
                    commentaryViewModel.composerAvatarUrl,
                    imageLoader,
                    { mentionsViewModel.currentText },
                    { commentaryViewModel.updateCommentText(it) },
                    { mentionsViewModel.setMentionMode(it) },
                    {
                        // This call passes false as the third argument, while the toxic dialog's
                        // post-anyway button makes the same call with true. Mentions are cleared
                        // only in the completion callback.
                        commentaryViewModel.postComment(requireContext(), mentionsViewModel.currentText, false) {
                            mentionsViewModel.clearMentions()
                        }
                    },
                    { setEditText(editText = it) },
                )
            }
        }

        displayBlockUserConfirmationDialogIfPresent()
        displayDeleteConfirmationDialogIfPresent()
        displayReportConfirmationDialogIfPresent()
        displayToxicCommentDialogIfPresent()
    }

    /**
     * The four dialogs are drawn whether or not the user may comment. Each is driven by a
     * visibility flag in the view model, and dismissing one resets its flag to false.
     */
    @Composable
    private fun displayBlockUserConfirmationDialogIfPresent() {
        AnimatedVisibility(visible = commentaryViewModel.isBlockUserDialogVisible) {
            FLAlertDialog(
                onDismissRequest = { commentaryViewModel.showBlockUserDialog(false) },
                confirmButtonText = stringResource(R.string.confirm),
                onConfirmButtonClick = { commentaryViewModel.blockUser() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.block_user_title)) },
                text = { Text(stringResource(R.string.block_user_message)) },
            )
        }
    }

    @Composable
    private fun displayDeleteConfirmationDialogIfPresent() {
        // Confirming runs deleteComment in the view model; cancelling or dismissing only hides the
        // dialog.
        AnimatedVisibility(visible = commentaryViewModel.isDeleteDialogVisible) {
            FLAlertDialog(
                onDismissRequest = { commentaryViewModel.showDeleteDialog(false) },
                confirmButtonText = stringResource(R.string.delete),
                onConfirmButtonClick = { commentaryViewModel.deleteComment() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.delete_comment_title)) },
                text = { Text(stringResource(R.string.delete_comment_message)) },
            )
        }
    }

    @Composable
    private fun displayReportConfirmationDialogIfPresent() {
        // Works like the delete dialog, but confirming calls reportComment.
        AnimatedVisibility(visible = commentaryViewModel.isReportDialogVisible) {
            FLAlertDialog(
                onDismissRequest = { commentaryViewModel.showReportDialog(false) },
                confirmButtonText = stringResource(R.string.confirm),
                onConfirmButtonClick = { commentaryViewModel.reportComment() },
                dismissButtonText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.report_comment_title)) },
                text = { Text(stringResource(R.string.report_comment_message)) },
            )
        }
    }

    @Composable
    private fun displayToxicCommentDialogIfPresent() {
        // The buttons are reversed here: no confirm action is passed for the edit button, and the
        // dismiss button posts the comment anyway with the third argument set to true.
        AnimatedVisibility(visible = commentaryViewModel.isToxicCommentDialogVisible) {
            FLAlertDialog(
                onDismissRequest = { commentaryViewModel.showToxicCommentDialog(false) },
                confirmButtonText = stringResource(R.string.toxic_comment_edit),
                dismissButtonText = stringResource(R.string.toxic_comment_post_anyway),
                onDismissButtonClick = {
                    commentaryViewModel.postComment(requireContext(), mentionsViewModel.currentText, true) {
                        mentionsViewModel.clearMentions()
                    }
                },
                title = { Text(stringResource(R.string.toxic_comment_title)) },
                text = {
                    val linkText = stringResource(R.string.toxic_comment_link_text)
                    val message = stringResource(R.string.toxic_comment_message, linkText)
                    val annotatedText = buildAnnotatedString {
                        // The message is formatted with linkText as its argument, so the link
                        // range is found by searching for that text. For example, "Please read our
                        // guidelines" with linkText "guidelines" gives start 16 and end 26.
                        val start = message.indexOf(linkText)
                        val end = linkText.length + start
                        append(message)
                        addStyle(
                            SpanStyle(
                                color = colorResource(R.color.link_text),
                                textDecoration = TextDecoration.Underline,
                            ),
                            start,
                            end,
                        )
                        // The tag "URL" must match the tag queried in onClick, or taps would never
                        // find the guidelines address.
                        addStringAnnotation("URL", flapConfig.communityGuidelinesUrl, start, end)
                    }
                    val uriHandler = LocalUriHandler.current
                    ClickableText(
                        text = annotatedText,
                        modifier = Modifier.padding(16.dp).fillMaxWidth(),
                        onClick = { offset ->
                            annotatedText.getStringAnnotations("URL", offset, offset).firstOrNull()?.let {
                                // A tap outside the annotated range finds no annotation, so
                                // nothing is opened.
                                uriHandler.openUri(it.item)
                            }
                        },
                    )
                },
            )
        }
    }

    /**
     * Keeps a reference to the composer's edit text so the keyboard can be shown when replying.
     */
    fun setEditText(editText: AppCompatEditText) {
        // Each call replaces the stored reference, so the most recent edit text from the composer
        // is the one that receives the keyboard.
        this.editText = editText
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in newInstance.
        val item = arguments?.getParcelable<CommentItem>("argument_comment_item")
        if (item == null) {
            // Without an item the sheet closes and the view model is never initialized.
            dismiss()
        } else {
            // When no navigation context was passed, "social_card" is used.
            commentaryViewModel.initialize(item, arguments?.getString("argument_nav_context") ?: "social_card")
        }
    }

    private fun openSectionLinkForMention(mention: Mention, linksList: List<ValidSectionLink>?) {
        // The first link whose remoteId equals the mention's is used. A null list or no match
        // returns without doing anything.
        val link = linksList?.firstOrNull { it.remoteId == mention.remoteId } ?: return
        openSectionLink(link)
    }

    /**
     * Sets the reply target and shows the keyboard.
     */
    private fun setReplyTarget(target: ReplyTarget?) {
        commentaryViewModel.updateReplyTarget(target)
        // The keyboard opens only if the composer has already registered its edit text; the target
        // is updated either way.
        editText?.let { it.showKeyboard() }
    }

    private fun openSectionLink(link: ValidSectionLink) {
        // A null context, as when the fragment is not attached, skips navigation silently;
        // otherwise the view model's navFrom is passed on with the link.
        context?.let {
            commentaryViewModel
                .actionHandler
                .openSectionLink(it, link, commentaryViewModel.navFrom)
        }
    }

    companion object {
        /**
         * Writes the same two argument keys that onCreate reads, so changing one side requires
         * changing the other.
         */
        fun newInstance(commentItem: CommentItem, navContext: String) = CommentaryComposeBottomSheet().apply {
            arguments = Bundle().apply {
                putParcelable("argument_comment_item", commentItem)
                putString("argument_nav_context", navContext)
            }
        }
    }

}
