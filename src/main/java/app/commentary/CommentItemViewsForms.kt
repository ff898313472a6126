/*
 * Adapts the comment sheet's call sites to the shared composables and models; each function
 * renames parameters, fills defaults or computes one value before delegating. CommentComposer
 * treats a null post state as Success. flButtonWithLoading enables its button only when both
 * enabled and isActive are true. The CommentContextItem and FlipAttribution extensions expose
 * model fields under the names the views read. resolveSectionLinksHtml falls back from the item's
 * own image to the first section link that has an image, and gives null when neither exists.
 */
package app.commentary

import android.content.Context
import android.text.format.DateUtils
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.core.text.HtmlCompat
import app.R
import app.feed.item.Mention
import app.feed.item.MentionEditor
import app.time.ageMillis
import app.time.formatAbsoluteTime
import app.ui.typography.TypographyStyles
import coil.ImageLoader
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

// The forms in which the comment views (CommentItemViewsKt, CommentaryComposeBottomSheet) call the
// shared composables and read the comment models.

/** The comment count above the comments. */
@Composable
fun CommentCountHeader(total: Int) = CommentCount(total)

/** The flip attribution (caption) of the item, with its reply and overflow buttons. */
@Composable
fun FlipAttributionItem(
    flipAttribution: FlipAttribution,
    canReply: Boolean,
    isReplyTarget: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onReplyUnselect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) = FlipAttributionWithCaption(
    flipAttribution, canReply, isReplyTarget, overflowOptions,
    onReplySelect, onReplyUnselect, onClickAuthor, onClickMagazine, onMentionSelected
)

/** Who the next comment answers, with a button that cancels the reply. */
@Composable
fun ReplyTargetHeader(replyingToName: String, onReplyCancelled: () -> Unit) =
    ReplyContextBanner(replyingToName, onReplyCancelled)

/** The comment composer: the user's avatar, the text field with mentions and the post button. */
@Composable
fun CommentComposer(
    postState: CommentResult?,
    inputEnabled: Boolean,
    userName: String?,
    currentMentions: List<Mention>,
    avatarUrl: String?,
    imageLoader: ImageLoader,
    getMentionsString: () -> MentionEditor,
    onCommentUpdated: (String) -> Unit,
    onMentionUpdated: (Boolean) -> Unit,
    onPostComment: () -> Unit,
    onEditTextCreated: (AppCompatEditText) -> Unit,
) = CommentInputField(
    postState ?: CommentResult.Success,
    inputEnabled,
    avatarUrl,
    currentMentions,
    { userName },
    imageLoader,
    getMentionsString,
    onCommentUpdated,
    onMentionUpdated,
    onPostComment,
    onEditTextCreated,
)

/** [app.time.formatTimestamp]; without [allowRelativeDays], ages of a day or more show the date. */
fun Long.formatTimestamp(context: Context, allowRelativeDays: Boolean): String =
    if (!allowRelativeDays && ageMillis() >= DateUtils.DAY_IN_MILLIS) {
        // Reached only with relative days off and an age of at least DateUtils.DAY_IN_MILLIS
        // (86,400,000 ms); for example, 25 hours (90,000,000 ms) lands here and shows the absolute
        // time.
        formatAbsoluteTime(context, false)
    } else {
        // Anything under a day old, and every age when relative days are allowed, goes to the
        // shared formatter; the full name picks the app.time function over this extension of the
        // same name.
        app.time.formatTimestamp(this, context, false)
    }

/** [mentions.TextFieldWithMentions] under the comment composer's names. */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    imageLoader: ImageLoader,
    shouldBeEditable: Boolean,
    hint: String? = null,
    maxLines: Int = 1,
    initialContent: List<Mention> = emptyList(),
    getMentionsString: () -> MentionEditor,
    onCommentUpdated: (String) -> Unit,
    onMentionUpdated: (Boolean) -> Unit,
    onEditTextCreated: ((AppCompatEditText) -> Unit)? = null
) = mentions.TextFieldWithMentions(
    modifier = modifier,
    imageLoader = imageLoader,
    // After a post the field is reset to the (cleared) mentions text.
    forceUpdate = shouldBeEditable,
    hint = hint,
    maxLines = maxLines,
    mentions = initialContent,
    getCurrentMentionString = getMentionsString,
    onValueChange = onCommentUpdated,
    onMentionUpdated = onMentionUpdated,
    onEditTextCreated = onEditTextCreated
)

/** [mentions.TextWithMentions] under the comment views' names; [isHtml] text has its markup dropped. */
@Composable
fun TextWithMentions(
    text: MentionEditor,
    modifier: Modifier = Modifier,
    style: TextStyle = TypographyStyles.LabelStyles.instance.captionRegular,
    color: Color = colorResource(R.color.text_primary),
    maxLines: Int = Int.MAX_VALUE,
    lineHeight: TextUnit = TextUnit.Unspecified,
    onInteract: (Mention) -> Unit,
    hyperLinkColor: Color,
    isHtml: Boolean = false,
) {
    // Keyed on text and isHtml, so the HTML parsing reruns only when one of them changes, not on
    // every recomposition.
    val shown = remember(text, isHtml) {
        // Plain text passes through as the same editor. HTML is rendered to plain text by
        // HtmlCompat and trimmed, because fromHtml leaves trailing newlines after block tags. The
        // result goes into a new editor that also takes the original's mentions; for example,
        // "<p>Hi</p>" becomes "Hi".
        if (!isHtml) text else MentionEditor(
            HtmlCompat.fromHtml(text.text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        ).also { it.mentions += text.mentions }
    }
    // The shared composable names things differently: style becomes textStyle, onInteract becomes
    // onMentionSelected, and hyperLinkColor colours the mention chips' content.
    mentions.TextWithMentions(
        mentionsString = shown,
        modifier = modifier,
        textStyle = style,
        color = color,
        maxLines = maxLines,
        lineHeight = lineHeight,
        onMentionSelected = onInteract,
        chipContentColor = hyperLinkColor,
    )
}

/** [app.ui.button.flButtonWithLoading] that is enabled only while [isActive] too. */
@Composable
fun flButtonWithLoading(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    isActive: Boolean,
) = app.ui.button.flButtonWithLoading(
    text = text,
    onClick = onClick,
    modifier = modifier,
    enabled = enabled && isActive,
)

/** The comment's message with its mentioned users. */
fun MentionEditor.Companion.fromCommentary(commentary: Commentary): MentionEditor =
    mentions.TextWithMentions.fromCommentary(commentary)

/** An editor over [html] whose mentions are resolved from [sectionLinks]. */
fun MentionEditor.Companion.fromHtml(html: String, sectionLinks: List<ValidSectionLink>?): MentionEditor =
    with(MentionEditor) { html.toMentionEditorWith(sectionLinks) }

/** The label of an overflow menu option. */
fun OverflowOptionType.getLabelResId(): Int = getLabelResId(this)

/** The cover image of the item's source. */
fun CommentContextItem.resolveSectionLinksHtml(): String? =
    imageUrl ?: sectionLinks?.firstNotNullOfOrNull { it.imageURL }

/**
 * The item's title under the name the comment views read; it is null when the item has no title.
 */
val CommentContextItem.sectionTitle: String?
    get() = title

/** The attribution line of a status item (HTML). */
fun CommentContextItem.resolveNameHtml(): String? = attribution

/** The section links that resolve the mentions in the name. */
fun CommentContextItem.resolveNameTokenId(): List<ValidSectionLink>? = sectionLinks

/** A flipped item's caption is shown with its flip attribution, not in the header. */
val CommentContextItem.isMagazineAttribution: Boolean
    get() = isFlipAttribution

/** The section links that resolve the mentions in the caption. */
fun FlipAttribution.resolveNameTokenId(): List<ValidSectionLink>? = sectionLinks

/** Attributions of a status item take the accent tone of the status header. */
val FlipAttribution.isFlipTone: Boolean
    get() = contextItemIsStatus

/** When the attribution is the context item, its caption already shows in the header. */
val FlipAttribution.isMagazineAttribution: Boolean
    get() = isContextItem

/**
 * The flip author's display name; it may be null.
 */
val FlipAttribution.authorName: String?
    get() = authorDisplayName

/**
 * The flip author's avatar URL, under the name the views use for the parent image; it may be null.
 */
val FlipAttribution.parentImage: String?
    get() = authorAvatarUrl

/**
 * When the flip was created (dateCreated); it is null when the model has no date, so a caller that
 * formats it with formatTimestamp must handle that case first.
 */
val FlipAttribution.parentUpdatedAt: Long?
    get() = dateCreated
