/*
 * Compose building blocks for a comment thread: headers describing what is being discussed, a
 * comment count, one row per comment, a flip attribution block, the comment input with mentions,
 * and the reply and overflow buttons these rows share. The composables keep almost no state of
 * their own. They read the values passed in and report taps through callbacks, so reply selection,
 * posting and thread expansion are owned by the caller. Only the input field (whether text is
 * present) and the overflow button (whether its menu is open) hold remembered state. Comment and
 * caption text go through MentionEditor into TextWithMentions, whose mention taps come back
 * through onMentionSelected.
 */
package app.commentary

import android.content.Context
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.feed.item.Mention
import app.feed.item.MentionEditor
import app.time.formatTimestamp
import app.ui.button.flButtonWithLoading
import app.ui.button.flIconButtonPainter
import app.ui.button.flIconButtonRes
import app.ui.typography.TypographyStyles
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.flipboard.data.models.Commentary
import mentions.TextFieldWithMentions
import mentions.TextWithMentions
import app.commentary.CommentUserAvatar as UserAvatar
import app.R.color as ColorIds
import app.R.drawable as IconIds
import app.R.string as StringIds

/**
 * Full-width label above the list that picks its string by count. A total of 1 uses
 * comment_count_single, while 0, 2 or any other value uses comment_count_multiple. The number is
 * passed as the format argument either way.
 */
@Composable
fun CommentCount(
    total: Int,
) {
    val countText = stringResource(
        if (total == 1) StringIds.comment_count_single else StringIds.comment_count_multiple,
        total
    )

    Text(
        text = countText,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(ColorIds.background_primary))
            .padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 8.dp),
        color = colorResource(ColorIds.text_secondary),
        style = TypographyStyles.LabelStyles.largeLabel
    )
}

/**
 * Input row for writing a comment: the current user's avatar, then a bordered box holding the
 * mention-aware text field and a post button. Text changes go to onCommentUpdated and also update
 * a local flag that drives the post button's active look. Posting itself is left to onPostComment.
 */
@Composable
fun CommentInputField(
    replyState: CommentResult,
    isPostingComment: Boolean,
    avatarUrl: String?,
    currentMentions: List<Mention>,
    currentUserName: () -> String?,
    imageLoader: ImageLoader,
    getMentionsString: () -> MentionEditor,
    onCommentUpdated: (String) -> Unit,
    onMentionUpdated: (Boolean) -> Unit,
    onPostComment: () -> Unit,
    onEditTextCreated: (AppCompatEditText) -> Unit,
) {
    // Remembered without keys, so it is seeded once from the editor's current text (true when that
    // text is non-empty). Afterwards it changes only through onCommentUpdated below, and a new
    // getMentionsString on recomposition does not reset it.
    var isCommentInputEmpty by remember { mutableStateOf(getMentionsString().text.isNotEmpty()) }

    Row(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(ColorIds.background_secondary))
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Current user avatar
        UserAvatar(
            size = 40.dp,
            name = currentUserName.invoke() ?: "",
            photoUrl = avatarUrl,
            backgroundColor = colorResource(ColorIds.avatar_background)
        )

        Spacer(modifier = Modifier.size(8.dp))

        // clip comes first, so both the border and the background that follow are cut to the same
        // 4.dp rounded shape.
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .clip(shape = RoundedCornerShape(4.dp))
                .border(1.dp, colorResource(ColorIds.border_default), shape = RoundedCornerShape(4.dp))
                .background(colorResource(ColorIds.background_primary)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field the remaining width, so the post button keeps its natural
            // size at the end. The field is editable only while replyState equals
            // CommentResult.Cancelled and shows up to 10 lines, starting from currentMentions. The
            // EditText it creates is handed out through onEditTextCreated.
            TextFieldWithMentions(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 10.5.dp),
                imageLoader = imageLoader,
                shouldBeEditable = replyState == CommentResult.Cancelled,
                hint = stringResource(StringIds.comment_input_hint),
                maxLines = 10,
                initialContent = currentMentions,
                getMentionsString = getMentionsString,
                onCommentUpdated = { content ->
                    onCommentUpdated.invoke(content)
                    isCommentInputEmpty = content.isNotEmpty()
                },
                onMentionUpdated = onMentionUpdated,
                onEditTextCreated = onEditTextCreated
            )

            // Post button
            flButtonWithLoading(
                text = stringResource(StringIds.comment_post),
                onClick = {
                    onPostComment.invoke()
                },
                enabled = isPostingComment,
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = 8.dp
                ),
                isActive = isCommentInputEmpty
            )
        }
    }
}

/**
 * One comment: avatar and author name (both call onClickAuthor), creation time, an optional reply
 * toggle, the overflow menu, the body with mentions and a link to expand replies. Child comments
 * get a 64.dp start inset instead of 16.dp, so they sit under their parent's text column.
 */
@Composable
fun CommentaryItem(
    commentary: Commentary,
    showReplyButton: Boolean,
    isUserReply: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    hasChildComments: (item: Commentary) -> Boolean,
    onExpandReplies: (Commentary) -> Unit,
    onReplySelect: () -> Unit,
    onReplyUnselect: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(ColorIds.background_primary))
            .padding(start = if (commentary.isChild) 64.dp else 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Row(
            verticalAlignment = Alignment.Top
        ) {
            // Commentary author avatar
            UserAvatar(
                size = 32.dp,
                name = commentary.authorName.orEmpty(),
                photoUrl = commentary.authorPhoto?.largestUrl,
                backgroundColor = colorResource(ColorIds.avatar_background),
                borderWidth = 0.75.dp,
                onClick = onClickAuthor
            )

            Spacer(modifier = Modifier.width(16.dp))

            // weight(1f) lets the name and time take the space left after the avatar and the 32.dp
            // buttons that follow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = commentary.authorName.orEmpty(),
                    modifier = Modifier.clickable(onClick = onClickAuthor),
                    color = colorResource(ColorIds.text_primary),
                    style = TypographyStyles.BodyStyles.bodySmall
                )

                Spacer(modifier = Modifier.height(2.dp))

                // Timestamp
                val timestamp = commentary.serverCreatedAt
                // A null serverCreatedAt yields an empty Text rather than removing it. Relative
                // days are turned off in the formatting.
                val formattedText = timestamp?.formatTimestamp(LocalContext.current, allowRelativeDays = false) ?: ""
                Text(
                    text = formattedText,
                    color = colorResource(ColorIds.text_secondary),
                    style = TypographyStyles.LabelStyles.smallLabel
                )
            }

            // The reply toggle is shown only when showReplyButton is true, and its selected look
            // comes from isUserReply. The overflow button after it is drawn in every case.
            if (showReplyButton) {
                // Reply button
                ReplyButton(
                    modifier = Modifier.size(32.dp),
                    selected = isUserReply,
                    iconTint = colorResource(ColorIds.icon_tint),
                    onSelect = onReplySelect,
                    onUnselect = onReplyUnselect
                )
            }

            // More actions overflow button
            MoreActionsOverflowButton(
                modifier = Modifier.size(32.dp),
                iconTint = colorResource(ColorIds.icon_tint),
                commentary = commentary,
                overflowOptions = overflowOptions
            )
        }

        // Keyed on commentary, so a different commentary in the same slot gets its own editor.
        val mentionsEditor = remember(commentary) { MentionEditor.fromCommentary(commentary) }

        // The 48.dp start padding equals the 32.dp avatar plus the 16.dp spacer, so the body lines
        // up under the author name.
        TextWithMentions(
            modifier = Modifier.padding(start = 48.dp, top = 8.dp, end = 8.dp),
            text = mentionsEditor,
            style = TypographyStyles.LabelStyles.mediumLabel,
            color = colorResource(ColorIds.text_primary),
            onInteract = onMentionSelected,
            hyperLinkColor = colorResource(ColorIds.link)
        )

        // Expand replies
        if (hasChildComments(commentary)) {
            // Nothing is shown when childrenCount is null, even if hasChildComments returned true.
            // A count above 1 uses the counted string; for example, 3 gives view_replies_count
            // with 3. A count of 1, or of 0 or less, uses the plain view_reply string.
            commentary.childrenCount?.let {
                val threadTitle = if (it > 1) {
                    stringResource(StringIds.view_replies_count, it)
                } else {
                    stringResource(StringIds.view_reply)
                }

                // Uses the same 48.dp inset as the body. A tap passes this commentary to
                // onExpandReplies.
                Text(
                    modifier = Modifier
                        .padding(start = 48.dp, top = 16.dp)
                        .clickable { onExpandReplies(commentary) },
                    text = threadTitle,
                    color = colorResource(ColorIds.text_action),
                    style = TypographyStyles.LabelStyles.smallLabel
                )
            }
        }
    }
}

/**
 * Header for the item the comments belong to: a drag handle, then an optional 48.dp cropped cover
 * image and up to two single-line texts, section title and caption. Each part is dropped when its
 * value is null. The 8.dp spacer belongs to the image and the 4.dp spacer to the title, so no gap
 * is left behind.
 */
@Composable
fun ContextItemHeader(
    contextItem: CommentContextItem,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(ColorIds.background_tertiary))
    ) {
        // Drag handle indicator
        DragHandle(colorResource(ColorIds.drag_handle))

        // Source info
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Source image
            contextItem.resolveSectionLinksHtml()?.let { coverUri ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(coverUri)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                )

                Spacer(modifier = Modifier.width(8.dp))
            }

            // Source title
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                contextItem.sectionTitle?.let {
                    Text(
                        text = it,
                        color = colorResource(ColorIds.text_emphasis),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TypographyStyles.SubtitleStyles.subtitleSmallAlt
                    )

                    Spacer(modifier = Modifier.height(4.dp))
                }

                contextItem.captionText?.let {
                    Text(
                        text = it,
                        color = colorResource(ColorIds.text_tertiary),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TypographyStyles.LabelStyles.captionRegular
                    )
                }
            }
        }
    }
}

/**
 * Status-style header on the accent background: drag handle, then the name rendered from HTML with
 * mentions, then the caption. When the resolved name is null, neither it nor its 16.dp spacer is
 * drawn.
 */
@Composable
internal fun ContextStatusHeader(
    contextItem: CommentContextItem,
    onMentionSelected: (Mention) -> Unit,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(ColorIds.background_accent))
            .padding(
                start = 16.dp,
                top = 0.dp,
                end = 16.dp,
                bottom = 16.dp
            )
    ) {
        // Drag handle indicator
        DragHandle(color = colorResource(ColorIds.drag_handle_on_accent))

        val name = contextItem.resolveNameHtml()
        if (name != null) {
            Spacer(modifier = Modifier.height(16.dp))

            // lineHeight is 1.45 times the style's font size; for example, a 14.sp size gives
            // 20.3.sp. Text is capped at 5 lines, and the token id from resolveNameTokenId goes
            // with the HTML into MentionEditor.fromHtml.
            TextWithMentions(
                text = MentionEditor.fromHtml(name, contextItem.resolveNameTokenId()),
                style = TypographyStyles.SubtitleStyles.subtitleSmallAlt,
                color = colorResource(ColorIds.text_emphasis),
                maxLines = 5,
                lineHeight = 1.45f * TypographyStyles.SubtitleStyles.subtitleSmallAlt.fontSize,
                onInteract = onMentionSelected,
                hyperLinkColor = colorResource(ColorIds.link_on_status),
                isHtml = true
            )
        }

        // The caption is skipped for magazine attributions. The null check here is what the !! on
        // captionText below relies on.
        if (contextItem.captionText != null && !contextItem.isMagazineAttribution) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = contextItem.captionText!!,
                color = colorResource(ColorIds.text_on_accent),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TypographyStyles.LabelStyles.mediumLabel
            )
        }
    }
}

/**
 * Drag handle indicator bar.
 */
@Composable
fun DragHandle(
    color: Color
) {
    // A 16.dp tall full-width strip centers a 32 by 6.dp bar. RoundedCornerShape(50) is a 50
    // percent corner, so the bar's short ends are fully round.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .width(32.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(color)
        )
    }
}

/**
 * Block describing a flip: an optional caption with mentions, then a 64.dp author avatar, a
 * clickable author and magazine line, the update time, an optional reply toggle and the overflow
 * menu. isFlipTone switches the block to accent colors. isMagazineAttribution both picks the
 * stronger or muted variant of some of those colors and hides the caption.
 */
@Composable
fun FlipAttributionWithCaption(
    flipAttribution: FlipAttribution,
    isExpandable: Boolean,
    showReplyButton: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onReplyUnselect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // A flip-tone magazine attribution gives background_accent, and any other flip tone gives
    // background_accent_muted. Everything not flip tone gives background_secondary.
    val borderColorId = when {
        flipAttribution.isFlipTone -> {
            if (flipAttribution.isMagazineAttribution) ColorIds.background_accent else ColorIds.background_accent_muted
        }
        else -> ColorIds.background_secondary
    }
    // Padding comes after background, so the chosen color also fills the 16.dp padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(borderColorId))
            .padding(16.dp),
    ) {
        val textColor = colorResource(if (flipAttribution.isFlipTone) ColorIds.text_emphasis else ColorIds.text_primary)
        // A caption is drawn only when present and not a magazine attribution. The 12.dp spacer
        // goes with it, so the avatar row moves up when the caption is absent.
        flipAttribution.captionText?.let { caption ->
            if (!flipAttribution.isMagazineAttribution) {
                val mentionEditor = MentionEditor.fromHtml(
                    caption,
                    flipAttribution.resolveNameTokenId()
                )
                TextWithMentions(
                    text = mentionEditor,
                    style = TypographyStyles.LabelStyles.mediumLabel,
                    color = textColor,
                    maxLines = 5,
                    lineHeight = TypographyStyles.LabelStyles.mediumLabel.fontSize * 1.45f,
                    hyperLinkColor = colorResource(if (flipAttribution.isFlipTone) ColorIds.link_on_accent else ColorIds.link),
                    onInteract = onMentionSelected,
                    isHtml = true
                )

                Spacer(modifier = Modifier.height(12.dp))
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            UserAvatar(
                size = 64.dp,
                name = flipAttribution.authorName.orEmpty(),
                photoUrl = flipAttribution.parentImage,
                backgroundColor = colorResource(ColorIds.avatar_background),
                onClick = onClickAuthor
            )

            Spacer(modifier = Modifier.width(16.dp))

            Column(modifier = Modifier.weight(1f)) {
                val usernameLinkColor = if (flipAttribution.isFlipTone) {
                    ColorIds.text_on_accent
                } else {
                    ColorIds.text_secondary
                }

                // This yields null when the author name or the magazine title is blank, and then
                // no attribution line is shown.
                flipAttribution.buildAttributionLink(
                    context = LocalContext.current,
                    spanColor = colorResource(usernameLinkColor)
                )?.let {
                    val textStyle = TypographyStyles.BodyStyles.bodySmall.copy(color = textColor)
                    // Taps are resolved by reading the "link" annotation at the tapped character
                    // offset. "author" calls onClickAuthor and "magazine" calls onClickMagazine. A
                    // tap on unannotated text does nothing.
                    ClickableText(
                        text = it,
                        style = textStyle,
                        onClick = { offset ->
                            when (it.getStringAnnotations("link", offset, offset).firstOrNull()?.item) {
                                "author" -> onClickAuthor()
                                "magazine" -> onClickMagazine()
                            }
                        }
                    )
                }

                // The time line is removed entirely when parentUpdatedAt is null or when
                // formatting returns null.
                flipAttribution.parentUpdatedAt
                    ?.formatTimestamp(LocalContext.current, allowRelativeDays = false)
                    ?.let { timestamp ->
                        Text(
                            text = timestamp,
                            color = colorResource(
                                if (flipAttribution.isFlipTone) {
                                    if (flipAttribution.isMagazineAttribution) ColorIds.text_on_accent_muted else ColorIds.text_on_accent
                                } else {
                                    ColorIds.text_secondary
                                }
                            ),
                            style = TypographyStyles.LabelStyles.mediumLabel
                        )
                    }
            }

            Spacer(modifier = Modifier.width(6.dp))

            // Reply button
            if (isExpandable) {
                // Here the toggle's presence follows isExpandable and its selected state follows
                // showReplyButton. In CommentaryItem, by contrast, showReplyButton decides
                // presence.
                ReplyButton(
                    modifier = Modifier.size(32.dp),
                    selected = showReplyButton,
                    iconTint = textColor,
                    onSelect = onReplySelect,
                    onUnselect = onReplyUnselect
                )
            }

            // More actions overflow button
            MoreActionsOverflowButton(
                modifier = Modifier.size(32.dp),
                iconTint = textColor,
                commentary = null,
                overflowOptions = overflowOptions
            )
        }
    }
}

/**
 * Overflow menu button with context-specific actions.
 */
@Composable
fun MoreActionsOverflowButton(
    modifier: Modifier,
    iconTint: Color,
    commentary: Commentary?,
    overflowOptions: List<OverflowMenuOption>,
) {
    // Each button instance keeps its own open state, so opening one row's menu leaves the others
    // closed. Dismissing the menu by tapping outside sets the state back to false.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        flIconButtonRes(
            icon = IconIds.ic_more_actions,
            onClick = { expanded = true },
            tint = iconTint
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Items appear in list order. A tap passes the given commentary to the option's
            // onAction and then closes the menu; from the flip attribution block that commentary
            // is null. An empty list opens an empty menu.
            overflowOptions.forEach { overflowMenuOption ->
                DropdownMenuItem(
                    onClick = {
                        overflowMenuOption.onAction(commentary)
                        expanded = false
                    }
                ) {
                    Text(
                        text = stringResource(overflowMenuOption.optionType.getLabelResId()),
                        style = TypographyStyles.LabelStyles.captionRegular
                    )
                }
            }
        }
    }
}

/**
 * Reply button that toggles between its selected and unselected state.
 */
@Composable
fun ReplyButton(
    modifier: Modifier,
    selected: Boolean,
    iconTint: Color,
    onSelect: () -> Unit,
    onUnselect: () -> Unit
) {
    // Stateless: the icon and the callback that fires both come from selected. The caller must
    // change selected for the icon to switch after a tap.
    val iconImage = if (selected) IconIds.ic_reply_selected else IconIds.ic_reply
    flIconButtonRes(
        icon = iconImage,
        onClick = {
            if (selected) {
                onUnselect()
            } else {
                onSelect()
            }
        },
        modifier = modifier,
        tint = iconTint
    )
}

/**
 * Banner showing who is being replied to, with a button to cancel the reply.
 */
@Composable
fun ReplyContextBanner(
    replyingToName: String,
    onReplyCancelled: () -> Unit,
) {
    // Cancel icon first, then the "replying to" text cut to one line with an ellipsis. Only the
    // icon reports cancellation.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(ColorIds.background_tertiary)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        flIconButtonPainter(
            painter = painterResource(IconIds.ic_cancel_reply),
            onClick = { onReplyCancelled() },
            size = 36.dp,
            iconSize = 20.dp,
            tint = colorResource(ColorIds.link)
        )

        Text(
            text = stringResource(StringIds.replying_to_name, replyingToName),
            modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            color = colorResource(ColorIds.text_tertiary),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TypographyStyles.LabelStyles.largeLabel
        )
    }
}

/**
 * Builds the attribution text with an "author" link over the author name and a
 * "magazine" link from the magazine title to the end; the text between them is
 * drawn in [spanColor].
 */
private fun FlipAttribution.buildAttributionLink(
    context: Context,
    spanColor: Color
): AnnotatedString? = authorDisplayName.let { authorName ->
    if (authorName.isNullOrBlank() || targetMagazineTitle.isNullOrBlank()) {
        // No attribution text is built if either the author name or the magazine title is null,
        // empty or only whitespace.
        null
    } else {
        context.getString(
            StringIds.flip_attribution_author_magazine,
            authorName,
            targetMagazineTitle
        ).let { usernameAndMagazine ->
            buildAnnotatedString {
                append(usernameAndMagazine)
                // The author link covers the first authorName.length characters, so it matches the
                // name only when the formatted string begins with it.
                addStringAnnotation("link", "author", 0, authorName.length)
                // lastIndexOf finds the title's final occurrence, and the colored span runs from
                // the end of the author name to that point. For example, if the resource gives
                // "Ann flipped into Cats" for author "Ann" and title "Cats", the span covers 3 to
                // 17 and the magazine link covers 17 to 21.
                val magazineStart = usernameAndMagazine.lastIndexOf(targetMagazineTitle)
                addStyle(
                    SpanStyle(color = spanColor),
                    usernameAndMagazine.indexOf(authorName) + authorName.length,
                    magazineStart
                )
                // The magazine link runs to the end of the string, so any text after the title is
                // also part of it.
                addStringAnnotation("link", "magazine", magazineStart, usernameAndMagazine.length)
            }
        }
    }
}
