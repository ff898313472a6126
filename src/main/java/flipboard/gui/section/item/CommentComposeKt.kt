/*
 * Draws the comment parts of a status item with Jetpack Compose: an author header, a main comment
 * with stacked reply bubbles under it, and a header that credits a shared status to its author and
 * section. Every user action leaves through callbacks supplied by the caller, and the only state
 * kept here is the menu and dialog flags that CommentDropDownMenu remembers. StatusAuthorHeader
 * and CommentLine both reuse CommentDropDownMenu, which turns a menu choice into a confirmation
 * dialog and calls the delete, report or block callback only when that dialog is confirmed.
 * StatusComments shows the first comment in full, then the next two as smaller, fainter bubbles,
 * with empty bubbles where they are missing and a last bubble that is always empty.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import button.flIconButtonSized
import app.time.ClipboardHelper
import app.feed.url
import app.dialog.FLAlertDialog
import images.UserAvatar
import mentions.TextWithMentions
import app.R.color as ColorIds
import app.R.string as StringIds
import richtext.ImageSource
import richtext.MentionText
import app.R.string as SectionStringIds
import app.ui.typography.TypographyStyles.HeadlineStyles
import app.ui.typography.TypographyStyles.LabelStyles

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.coreActionsBar

/**
 * Wraps the shared core actions bar in 12 dp of vertical space above and below, passing the action
 * states and the selection callback straight through with padding turned on.
 */
@Composable
private fun ActionBarSection(
    actions: CoreActionStates,
    onMenuItemSelected: (CoreActionType, Boolean) -> Unit
) {
    Spacer(modifier = Modifier.height(12.dp))
    coreActionsBar(
        sections = actions,
        isPaddingOn = true,
        onMenuItemSelected = onMenuItemSelected
    )
    Spacer(modifier = Modifier.height(12.dp))
}

/**
 * Shows the author's avatar, name and post date in one row, with the comment menu at the end only
 * when a commentary is given. Tapping the avatar or the name goes through the same local helper,
 * so both open the same author link; with a null commentary, or no link flagged as the author's, a
 * tap does nothing.
 */
@Composable
internal fun StatusAuthorHeader(
    commentary: Commentary?,
    currentUserId: String,
    avatarUrl: String?,
    authorDisplayName: String,
    postDate: String,
    onAvatarSelected: (ValidSectionLink) -> Unit,
    onDeleteAction: (Commentary) -> Unit,
    onReportAction: (Commentary) -> Unit,
    onBlockAction: (Commentary) -> Unit,
    onMoreAction: (() -> Unit)?
) {
    // Opens the first section link that belongs to the author, if any.
    fun triggerAuthorLinkSelected() {
        // firstOrNull stops at the earliest link with isAuthor set, so if several match, the later
        // ones are ignored.
        commentary?.sectionLinks?.firstOrNull { it.isAuthor }?.let { link ->
            onAvatarSelected(link)
        }
    }

    Row(
        modifier = Modifier.padding(horizontal = 32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The function reference makes the avatar use the same lookup as the name below it.
        UserAvatar(
            diameter = 44.dp,
            name = authorDisplayName,
            url = avatarUrl,
            backgroundColor = colorResource(ColorIds.avatar_background),
            onClick = ::triggerAuthorLinkSelected
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the name and date column all the width left after the avatar and
        // spacer, which pushes the menu button to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // ClickableText makes the name itself a tap target; the character offset it reports is
            // not used.
            ClickableText(
                text = AnnotatedString(authorDisplayName),
                style = LabelStyles.captionRegular.copy(color = colorResource(ColorIds.clarity)),
                maxLines = 1,
                onClick = { triggerAuthorLinkSelected() }
            )
            Text(
                text = postDate,
                color = colorResource(ColorIds.haze),
                maxLines = 1,
                style = LabelStyles.captionRegular
            )
        }
        // Without a commentary there is nothing to copy, delete, report or block, so the menu
        // button is left out.
        if (commentary != null) {
            CommentDropDownMenu(
                commentary = commentary,
                currentUserId = currentUserId,
                onDeleteAction = onDeleteAction,
                onReportAction = onReportAction,
                onBlockAction = onBlockAction,
                onMoreAction = onMoreAction
            )
        }
    }
}

/**
 * Menu button with its entries and three confirmation dialogs for one commentary. Four remembered
 * flags drive it: menuExpanded opens and closes the list, and each moderation entry closes the
 * list and sets its own dialog flag, so the dialog shows on the next composition. The delete,
 * report and block callbacks run only from a dialog's confirm button; dismissing a dialog clears
 * its flag without calling anything. Copy and More act at once and close the list.
 */
@Composable
private fun CommentDropDownMenu(
    commentary: Commentary,
    currentUserId: String,
    onDeleteAction: (Commentary) -> Unit,
    onReportAction: (Commentary) -> Unit,
    onBlockAction: (Commentary) -> Unit,
    onMoreAction: (() -> Unit)? = null
) {
    // Read here during composition because the copy action runs inside a click lambda, where
    // composition locals cannot be read.
    val context = LocalContext.current
    // The flags are remembered per call site, so each comment's menu keeps its own open state and
    // dialog flags across recompositions.
    var menuExpanded by remember { mutableStateOf(false) }
    var deleteConfirmVisible by remember { mutableStateOf(false) }
    var reportConfirmVisible by remember { mutableStateOf(false) }
    var blockConfirmVisible by remember { mutableStateOf(false) }
    // Moderation entries are only offered for comments written by someone else.
    val isOwnComment = commentary.userId == currentUserId

    Box {
        // The click flips the flag, so a second tap on the button closes a menu that is open.
        flIconButtonSized(
            icon = Icons.Default.MoreVert,
            size = 24.dp,
            backgroundColor = Color.Transparent,
            tint = colorResource(ColorIds.clarity),
            onClick = { menuExpanded = !menuExpanded }
        )
        // A dismiss request, such as a tap outside the menu, only closes the list and sets no
        // dialog flag.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            // Copied into a local val so the smart cast to non-null holds inside the click lambda;
            // when the text is null the Copy entry is not shown.
            val text = commentary.text
            if (text != null) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    ClipboardHelper.copyText(context, text)
                }) {
                    Text(text = stringResource(StringIds.copy))
                }
            }
            if (!isOwnComment) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    deleteConfirmVisible = true
                }) {
                    Text(text = stringResource(StringIds.delete))
                }
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    reportConfirmVisible = true
                }) {
                    Text(text = stringResource(StringIds.report))
                }
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    blockConfirmVisible = true
                }) {
                    Text(text = stringResource(StringIds.block))
                }
            }
            // The More entry appears only when a callback is supplied; CommentLine never passes
            // one, so its menu never shows this entry.
            if (onMoreAction != null) {
                DropdownMenuItem(onClick = {
                    menuExpanded = false
                    onMoreAction()
                }) {
                    Text(text = stringResource(StringIds.more))
                }
            }
        }
    }

    // The dialogs are composed outside the Box, apart from the dropdown, which has already been
    // closed by the time a flag is set.
    if (deleteConfirmVisible) {
        FLAlertDialog(
            confirmButtonText = stringResource(StringIds.delete),
            dismissButtonText = stringResource(StringIds.cancel),
            onDismissRequest = { deleteConfirmVisible = false },
            onConfirmButtonClick = { onDeleteAction(commentary) },
            title = { Text(text = stringResource(StringIds.delete_comment_title)) },
            text = { Text(text = stringResource(StringIds.delete_comment_message)) }
        )
    }
    if (reportConfirmVisible) {
        // The title inserts the author's name, with an empty string in its place when the name is
        // null.
        FLAlertDialog(
            confirmButtonText = stringResource(StringIds.report),
            dismissButtonText = stringResource(StringIds.cancel),
            onDismissRequest = { reportConfirmVisible = false },
            onConfirmButtonClick = { onReportAction(commentary) },
            title = {
                Text(
                    text = stringResource(
                        StringIds.report_user_comment_format,
                        commentary.authorDisplayName ?: ""
                    )
                )
            },
            text = { Text(text = stringResource(StringIds.report_comment_message)) }
        )
    }
    if (blockConfirmVisible) {
        // Unlike the report dialog, this one puts the author's name in the body text rather than
        // in the title.
        FLAlertDialog(
            confirmButtonText = stringResource(StringIds.block),
            dismissButtonText = stringResource(StringIds.cancel),
            onDismissRequest = { blockConfirmVisible = false },
            onConfirmButtonClick = { onBlockAction(commentary) },
            title = { Text(text = stringResource(StringIds.block_user_title)) },
            text = {
                Text(
                    text = stringResource(
                        StringIds.block_user_format,
                        commentary.authorDisplayName ?: ""
                    )
                )
            }
        )
    }
}

/**
 * Full-size card for the main comment: at most three lines of text with clickable mentions, then a
 * small avatar, the author's name and the comment menu. The card is inset 48 dp on the left and 32
 * dp on the right, and tapping the card passes the whole commentary to onCommentSelected. The
 * opt-in is needed because the clickable Surface overload is experimental in Compose Material.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CommentLine(
    commentary: Commentary,
    currentUserId: String,
    onMentionSelected: (Commentary, ImageSource) -> Unit,
    onDeleteAction: (Commentary) -> Unit,
    onReportAction: (Commentary) -> Unit,
    onBlockAction: (Commentary) -> Unit,
    onCommentSelected: (Commentary) -> Unit
) {
    // A missing name becomes an empty string, which then feeds the avatar, the name line and the
    // hidden-comment placeholder.
    val authorDisplayName = commentary.authorDisplayName ?: ""
    val avatarUrl = commentary.authorImage?.url
    // The placeholder string is resolved on every composition, and remember rebuilds the text
    // whenever the commentary or the placeholder changes.
    val hiddenText = stringResource(StringIds.hidden_comment_format, authorDisplayName)
    // Hidden comments show a placeholder line instead of their own text.
    val mentionText = remember(commentary, hiddenText) {
        // isHidden is nullable, so only an explicit true hides the text; null and false both show
        // the commentary's own content.
        if (commentary.isHidden == true) {
            MentionText(hiddenText)
        } else {
            MentionText.fromCommentary(commentary)
        }
    }
    Row(modifier = Modifier.fillMaxWidth()) {
        Spacer(modifier = Modifier.width(48.dp))
        Surface(
            onClick = { onCommentSelected(commentary) },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(ColorIds.comment_background)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // maxLines = 3 cuts off long comments; the mention callback also receives the
                // commentary, so the caller knows which comment the mention came from.
                TextWithMentions(
                    text = mentionText,
                    modifier = Modifier.fillMaxWidth(),
                    style = LabelStyles.captionRegular,
                    color = colorResource(ColorIds.clarity),
                    maxLines = 3,
                    onMentionClick = { onMentionSelected(commentary, it) },
                    linkColor = colorResource(ColorIds.comment_link)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(
                        diameter = 24.dp,
                        name = authorDisplayName,
                        url = avatarUrl,
                        backgroundColor = colorResource(ColorIds.avatar_background)
                    )
                    Text(
                        text = authorDisplayName,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        color = colorResource(ColorIds.clarity),
                        maxLines = 1,
                        style = HeadlineStyles.headline4
                    )
                    // This weighted spacer takes up the free width, keeping the menu at the right
                    // edge of the card.
                    Spacer(modifier = Modifier.weight(1f))
                    CommentDropDownMenu(
                        commentary = commentary,
                        currentUserId = currentUserId,
                        onDeleteAction = onDeleteAction,
                        onReportAction = onReportAction,
                        onBlockAction = onBlockAction
                    )
                }
            }
        }
        Spacer(modifier = Modifier.width(32.dp))
    }
}

/**
 * Small, faded bubble used for the reply previews under the main comment. With a commentary it
 * shows a tiny avatar and the author's name; with null it draws an empty bubble placeholderHeight
 * tall, and tapping it does nothing. The caller sets the look through alpha, indent, minWidth,
 * avatarSize and style, and the modifier it passes fixes the row height, while widthIn lets the
 * bubble grow wider than minWidth to fit a longer name.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CommentLineExtra(
    modifier: Modifier = Modifier,
    commentary: Commentary?,
    alpha: Float,
    indent: Dp,
    minWidth: Dp,
    placeholderHeight: Dp,
    avatarSize: Dp,
    style: TextStyle,
    onCommentSelected: (Commentary) -> Unit
) {
    val authorDisplayName = commentary?.authorDisplayName ?: ""
    val avatarUrl = commentary?.authorImage?.url
    // alpha applies to the whole row, so the bubble and its contents fade together; the caller's
    // modifier comes first, so its fixed height sets the height of this row.
    Row(modifier = modifier.fillMaxWidth().alpha(alpha)) {
        Spacer(modifier = Modifier.width(indent))
        Surface(
            onClick = {
                if (commentary != null) {
                    onCommentSelected(commentary)
                }
            },
            modifier = Modifier.widthIn(min = minWidth),
            shape = RoundedCornerShape(12.dp),
            color = colorResource(ColorIds.comment_background)
        ) {
            if (commentary == null) {
                // Empty bubble used as a stacked-comments placeholder.
                Spacer(modifier = Modifier.height(placeholderHeight))
            } else {
                Row(
                    modifier = Modifier.padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(
                        diameter = avatarSize,
                        name = authorDisplayName,
                        url = avatarUrl,
                        backgroundColor = colorResource(ColorIds.avatar_background)
                    )
                    Text(
                        text = authorDisplayName,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = colorResource(ColorIds.clarity),
                        maxLines = 1,
                        style = style
                    )
                }
            }
        }
    }
}

/**
 * Lays out the main comment and a fading stack below it. comments must hold at least one entry,
 * because comments[0] throws on an empty list. Entries 1 and 2 are read with getOrNull, so a
 * one-item list gives two empty bubbles, and the third bubble is always empty. Each step down adds
 * 8 dp of indent and lowers alpha: 64 dp at 0.7, then 72 dp at 0.33, then 80 dp at 0.3. Entries
 * after index 2 are never shown.
 */
@Composable
internal fun StatusComments(
    comments: List<Commentary>,
    currentUserId: String,
    onMentionSelected: (Commentary, ImageSource) -> Unit,
    onDeleteAction: (Commentary) -> Unit,
    onReportAction: (Commentary) -> Unit,
    onBlockAction: (Commentary) -> Unit,
    onCommentSelected: (Commentary) -> Unit
) {
    Spacer(modifier = Modifier.height(24.dp))

    // Render the main comment
    CommentLine(
        comments[0],
        currentUserId,
        onMentionSelected,
        onDeleteAction,
        onReportAction,
        onBlockAction,
        onCommentSelected
    )

    // Render the following replies as fading stacked bubbles
    Spacer(modifier = Modifier.height(8.dp))
    // The row height equals placeholderHeight, so this row keeps the same size whether or not
    // there is a reply at index 1.
    CommentLineExtra(
        modifier = Modifier.height(24.dp),
        commentary = comments.getOrNull(1),
        alpha = 0.7f,
        indent = 64.dp,
        minWidth = 200.dp,
        placeholderHeight = 24.dp,
        avatarSize = 16.dp,
        style = HeadlineStyles.headline5,
        onCommentSelected = onCommentSelected
    )
    Spacer(modifier = Modifier.height(8.dp))
    CommentLineExtra(
        modifier = Modifier.height(22.dp),
        commentary = comments.getOrNull(2),
        alpha = 0.33f,
        indent = 72.dp,
        minWidth = 144.dp,
        placeholderHeight = 22.dp,
        avatarSize = 14.dp,
        style = HeadlineStyles.headline6,
        onCommentSelected = onCommentSelected
    )
    Spacer(modifier = Modifier.height(8.dp))
    // commentary is always null here, so this bubble never has content and never calls
    // onCommentSelected.
    CommentLineExtra(
        modifier = Modifier.height(12.dp),
        commentary = null,
        alpha = 0.3f,
        indent = 80.dp,
        minWidth = 56.dp,
        placeholderHeight = 12.dp,
        avatarSize = 12.dp,
        style = HeadlineStyles.headline6,
        onCommentSelected = onCommentSelected
    )
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * Header on the top-bar background that shows a status's text, then its author with a shared-in
 * line that names the section. The text block is skipped when the text is null or empty, and the
 * shared-in line is skipped when the excerpt has no title. Mention taps go to onTextSelected, and
 * onLinkSelected is passed to the text as its click handler.
 */
@Composable
internal fun FlipAttributionHeader(
    status: Commentary,
    excerpt: ValidSectionLink,
    onLinkSelected: () -> Unit,
    onTextSelected: (ImageSource) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(ColorIds.top_bar_background))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Content text with mentions
        if ((status.text ?: "").isNotEmpty()) {
            // Keyed on status, so the parsed mentions are rebuilt when another status is shown.
            val mentionText = remember(status) { MentionText.fromCommentary(status) }
            TextWithMentions(
                text = mentionText,
                modifier = Modifier.fillMaxWidth(),
                style = LabelStyles.captionRegular,
                color = colorResource(ColorIds.clarity),
                maxLines = 4,
                onMentionClick = onTextSelected,
                linkColor = colorResource(ColorIds.top_bar_link),
                enabled = true,
                onClick = onLinkSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start
        ) {
            // Unlike in StatusAuthorHeader, this avatar has no click handler.
            UserAvatar(
                diameter = 40.dp,
                name = status.authorDisplayName ?: "",
                url = status.authorImage?.url,
                backgroundColor = colorResource(ColorIds.avatar_background)
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = status.authorDisplayName ?: "",
                    color = colorResource(ColorIds.clarity),
                    maxLines = 1,
                    style = LabelStyles.smallLabel
                )
                val sectionTitle = excerpt.title
                if (sectionTitle != null) {
                    // Formats the localized line with the title inserted, then finds the title in
                    // the result so only that part gets the brighter color; for example, a
                    // 6-character title found at index 10 gets a span from 10 up to 16.
                    val fullText = stringResource(SectionStringIds.shared_in_format, sectionTitle)
                    // Highlight the section title inside the formatted line.
                    val start = fullText.indexOf(sectionTitle)
                    Text(
                        text = AnnotatedString(
                            fullText,
                            spanStyles = listOf(
                                AnnotatedString.Range(
                                    SpanStyle(color = colorResource(ColorIds.clarity)),
                                    start,
                                    sectionTitle.length + start
                                )
                            )
                        ),
                        color = colorResource(ColorIds.haze),
                        maxLines = 1,
                        style = LabelStyles.smallLabel
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
