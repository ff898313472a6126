/*
 * Compose parts of the magazine info dialog: a top bar with close and follow actions, a header
 * with thumbnail, title and contributor names, the description, owner actions, a notification
 * toggle, a contributors header and single contributor rows. Each function takes plain values and
 * callbacks and keeps no state of its own, so what it shows changes only when the caller
 * recomposes it with new values. ActionButton is shared by the top bar and the contributor rows,
 * and generateContributorsDisplayString builds the header's line of names. Colours and strings
 * come from the app's resources at composition time.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import avatar.Avatar

import coil.compose.AsyncImage

import com.flipboard.data.models.Commentary

import components.IconActionButton
import components.IconLabelButton
import components.LabelButton

import flipboard.gui.MagazineInfoViewModel.InviteState
import flipboard.gui.MagazineInfoViewModel.SectionFollowState
import flipboard.gui.section.FeedItemUtils
import flipboard.model.Author

import java.util.Locale

import app.R.color as ColorIds
import app.R.drawable as DrawableIds
import app.R.string as StringIds

import theme.AppTypography
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications

/**
 * The bar shows whatever followState it is given and passes both taps up. The follow state changes
 * only when the caller recomposes it with a new value.
 */
@Composable
fun TopBar(
    followState: SectionFollowState,
    onCloseClick: () -> Unit,
    onActionClick: () -> Unit
) {
    // Horizontal padding is zero, so the close button starts at the row's edge while the trailing
    // side gets the 16dp spacer. The 12dp vertical padding sets the bar's height around the
    // buttons.
    Row(
        modifier = Modifier
            .background(colorResource(ColorIds.background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The close icon uses the primary text colour, and its tap only calls onCloseClick.
        IconActionButton(
            Icons.Filled.Close,
            { onCloseClick() },
            tint = colorResource(ColorIds.textPrimary)
        )
        // The weighted spacer pushes the action button to the trailing edge, after the close
        // button.
        Spacer(modifier = Modifier.weight(1f))
        // ContributorItem reuses this same ActionButton as a display-only owner badge, so style
        // changes here show in both places.
        ActionButton(
            followState = followState,
            onClick = onActionClick
        )
        // This leaves a fixed 16dp gap between the action button and the edge.
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Reusable action button component that can show Follow, Unfollow, or Owner badge.
 */
@Composable
private fun ActionButton(
    followState: SectionFollowState,
    onClick: () -> Unit
) {
    // Each state has its own label. Owner gets one too, since the button doubles as a badge.
    val buttonText = when (followState) {
        SectionFollowState.Owner -> stringResource(StringIds.owner)
        SectionFollowState.Follow -> stringResource(StringIds.follow)
        SectionFollowState.Unfollow -> stringResource(StringIds.unfollow)
        else -> ""
    }
    // Follow text uses its own colour because it sits on the filled primary background.
    val textColor = when (followState) {
        // Owner and Unfollow both fall through to the primary colour.
        SectionFollowState.Follow -> colorResource(ColorIds.followText)
        else -> colorResource(ColorIds.primary)
    }
    // Owner is filled with the badge colour and Follow with primary. Unfollow and None get no
    // fill.
    val backgroundColor: Color = when (followState) {
        SectionFollowState.Owner -> colorResource(ColorIds.ownerBadge)
        SectionFollowState.Follow -> colorResource(ColorIds.primary)
        else -> Color.Transparent
    }
    // Unfollow keeps a primary border on a transparent background, giving an outlined look. Follow
    // is filled with the same colour.
    val border = when (followState) {
        // Owner's border matches its fill, so the badge shows as one solid shape.
        SectionFollowState.Owner -> BorderStroke(1.dp, colorResource(ColorIds.ownerBadge))
        SectionFollowState.Follow -> BorderStroke(1.dp, colorResource(ColorIds.primary))
        else -> BorderStroke(1.dp, colorResource(ColorIds.primary))
    }

    // The None state hides the whole button. The empty-text and fallback branches above only apply
    // while it is hidden or animating out.
    AnimatedVisibility(visible = followState != SectionFollowState.None) {
        // Only Follow and Unfollow enable the click. For Owner the box still draws, but taps are
        // ignored and onClick is not called. The background and the border share one 8dp rounded
        // shape, so the fill and the outline line up.
        Box(
            modifier = Modifier
                .clickable(
                    enabled = followState == SectionFollowState.Follow || followState == SectionFollowState.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(backgroundColor, RoundedCornerShape(8.dp))
                .border(border, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The label is uppercased with Locale.ROOT and drawn at a fixed 10sp bold. The 8dp by
            // 6dp padding sets the button's size around it.
            Text(
                text = buttonText.uppercase(Locale.ROOT),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = textColor,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppTypography.fontFamily,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Displays the main information header of the magazine, including the thumbnail,
 * magazine title, author details, and contributors.
 */
@Composable
fun InfoHeader(
    magazineTitle: String,
    authorInfo: Author?,
    isMyCommentaryUnreviewedOrUnhidden: Boolean, // Pass pre-computed boolean
    magazineContributors: List<Commentary>,      // Pass pre-computed non-null list
    myComment: Commentary?,                      // Pass pre-computed myComment
    imageUrl: String?
) {
    // The pre-computed flag decides which name carries the pending marker, and it is passed
    // through unchanged.
    val attrContributors = generateContributorsDisplayString(
        author = authorInfo,
        isCurrentUserAuthor = isMyCommentaryUnreviewedOrUnhidden,
        magazineContributors = magazineContributors,
        myComment = myComment
    )
    // The row has no horizontal padding; the 16dp spacers at each end provide the inset instead.
    Row(
        modifier = Modifier
            .background(colorResource(ColorIds.background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        // The magazine title is used as the image content description.
        MagazineThumbnail(
            coverImage = magazineTitle,
            imageUrl = imageUrl
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the thumbnail and spacers. A
        // long title therefore ellipsizes on its one line rather than pushing the trailing spacer
        // out of the row.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
        ) {
            // Locale.ROOT keeps uppercasing independent of the device locale, for example avoiding
            // Turkish dotted and dotless i mappings.
            Text(
                text = magazineTitle.uppercase(Locale.ROOT),
                color = colorResource(ColorIds.primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.Title.medium
            )
            // Up to three lines are allowed because the contributor string can list several names.
            Text(
                text = attrContributors,
                color = colorResource(ColorIds.primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = AppTypography.Caption.medium
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Displays the thumbnail image of the magazine.
 */
@Composable
private fun MagazineThumbnail(
    coverImage: String,
    imageUrl: String?
) {
    // Both branches use this shape and size, so the placeholder and the loaded image fill the same
    // 56 by 69dp slot and the header does not shift when a URL arrives.
    val shape = RoundedCornerShape(8.dp)
    val thumbnailWidth = 56.dp
    val thumbnailHeight = 69.dp
    // A null or empty URL shows the placeholder box, so AsyncImage is only given non-empty models.
    if (imageUrl.isNullOrEmpty()) {
        // The placeholder gets a 2dp border and the thumbnail background fill in the same rounded
        // shape, and its content is clipped to it.
        Box(
            modifier = Modifier
                .width(thumbnailWidth)
                .height(thumbnailHeight)
                .border(BorderStroke(2.dp, colorResource(ColorIds.border)), shape)
                .background(colorResource(ColorIds.thumbnailBackground), shape)
                .clip(shape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is aligned to the bottom-start corner, 10dp in, which overrides the box's
            // centre alignment. It is tinted white whatever the theme.
            Icon(
                painter = painterResource(DrawableIds.magazinePlaceholder),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        // Crop fills the fixed 56x69dp frame and cuts off overflow instead of letterboxing.
        AsyncImage(
            model = imageUrl,
            contentDescription = coverImage,
            modifier = Modifier
                .width(thumbnailWidth)
                .height(thumbnailHeight)
                .clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Displays the descriptive text/information about the magazine.
 */
@Composable
fun InfoDescription(description: String) {
    // Only a 24dp top padding is applied. Width and line count are left to the parent, so a long
    // description wraps with no line limit.
    Text(
        text = description,
        modifier = Modifier.padding(top = 24.dp),
        color = colorResource(ColorIds.textDescription),
        style = AppTypography.Body.large
    )
}

/**
 * Displays the two actions available to the magazine owner.
 */
@Composable
fun OwnerActions(
    onPrimaryActionClick: () -> Unit,
    onSecondaryActionClick: () -> Unit
) {
    // Both buttons are centred horizontally and stacked with no gap between them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The primary action uses the link colour and the secondary the accent colour; each tap
        // goes straight to its own callback.
        LabelButton(
            onPrimaryActionClick,
            stringResource(StringIds.ownerPrimaryAction),
            color = colorResource(ColorIds.link)
        )
        LabelButton(
            onSecondaryActionClick,
            stringResource(StringIds.ownerSecondaryAction),
            color = colorResource(ColorIds.accent)
        )
    }
}

/**
 * Displays notification settings and information related to the magazine.
 */
@Composable
fun NotificationsSection(
    isSwitchChecked: Boolean,
    onNotificationChanged: (Boolean) -> Unit
) {
    // isSwitchChecked is shown as given, and every change goes through onNotificationChanged. The
    // caller must store the new value and recompose for the switch to move.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // This 12sp bold, 0.4sp-spaced heading style is written out again in ContributorHeader;
        // changing one leaves the other as it was.
        Text(
            text = stringResource(StringIds.notifications).uppercase(Locale.ROOT),
            color = colorResource(ColorIds.textSecondary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        // 22dp separates the heading from the toggle row.
        Spacer(modifier = Modifier.height(22.dp))
        // Tapping anywhere on the row flips the current value. The Switch reports its new value
        // through the same callback, so both paths yield the same change.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onNotificationChanged(!isSwitchChecked) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same string serves as the icon's content description and as the label beside it.
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = stringResource(StringIds.notificationToggle),
                modifier = Modifier.size(14.dp),
                tint = colorResource(ColorIds.icon)
            )
            Spacer(modifier = Modifier.width(16.dp))
            // The weight lets the label take the leftover width, keeping the Switch at the end.
            Text(
                text = stringResource(StringIds.notificationToggle),
                modifier = Modifier
                    .wrapContentHeight()
                    .weight(1f),
                color = colorResource(ColorIds.textPrimary),
                style = AppTypography.Body.medium
            )
            // The thumb is the accent colour when on and the off colour otherwise. The track
            // colours keep the SwitchDefaults values.
            Switch(
                checked = isSwitchChecked,
                onCheckedChange = onNotificationChanged,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(ColorIds.accent),
                    uncheckedThumbColor = colorResource(ColorIds.switchThumbOff)
                )
            )
        }
        // Equal 16dp spacers above and below the divider give it the same room on both sides.
        Spacer(modifier = Modifier.height(16.dp))
        // The divider separates the toggle from its explanatory text.
        Divider(color = colorResource(ColorIds.neutral))
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(StringIds.notificationsDescription),
            color = colorResource(ColorIds.textSecondary),
            style = AppTypography.Body.small
        )
    }
}

/**
 * Displays the contributor header, allowing users to view existing contributors
 * or invite new ones.
 */
@Composable
fun ContributorHeader(
    inviteState: SectionFollowState,
    addContributorsState: InviteState,
    toggleAddContributors: Boolean,
    showContributors: Boolean,
    onAddContributorClick: () -> Unit,
    onContributorsClick: () -> Unit
) {
    // Despite its name, this holds a colour id. Leave is shown in the accent colour, and the
    // toggle button below reuses it too.
    val addContributorButtonLabel = when (addContributorsState) {
        InviteState.Leave -> ColorIds.accent
        else -> ColorIds.link
    }

    // None maps to an empty label, but that state is hidden by the visibility check below.
    val addContributorButtonText: String = when (addContributorsState) {
        // Verify and InviteOthers share the link colour chosen above; only Leave differs.
        InviteState.Leave -> stringResource(StringIds.leave)
        InviteState.InviteOthers -> stringResource(StringIds.inviteOthers)
        InviteState.Verify -> stringResource(StringIds.verify)
        else -> ""
    }
    // The column starts 24dp below the section before it, the same gap the notifications section
    // uses.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(StringIds.contributors).uppercase(Locale.ROOT),
            color = colorResource(ColorIds.textSecondary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        // This leaves 12dp below the heading; the buttons underneath add their own bottom gaps.
        Spacer(modifier = Modifier.height(12.dp))

        // The contributors toggle is only offered to the owner
        val showContributorsToggle = inviteState == SectionFollowState.Owner && toggleAddContributors
        // When the contributors toggle is visible it supplies the 12dp bottom gap itself.
        // Otherwise the invite button below must supply it.
        val bottomPadding = if (showContributorsToggle) 0.dp else 12.dp

        // The button disappears entirely for InviteState.None.
        AnimatedVisibility(
            visible = addContributorsState != InviteState.None,
            modifier = Modifier.padding(bottom = bottomPadding)
        ) {
            // Both the text and the colour come from addContributorsState, but every tap goes to
            // the same onAddContributorClick. The caller must tell Leave, InviteOthers and Verify
            // apart from its own state.
            LabelButton(
                onAddContributorClick,
                addContributorButtonText,
                color = colorResource(addContributorButtonLabel)
            )
        }
        // The toggle is visible only to the owner and only when toggleAddContributors is set. Its
        // label switches between hide and show based on showContributors.
        AnimatedVisibility(
            visible = showContributorsToggle,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // A tap only calls onContributorsClick. The caller must flip showContributors for the
            // label to change.
            LabelButton(
                onContributorsClick,
                if (showContributors) stringResource(StringIds.hideContributors) else stringResource(StringIds.showContributors),
                color = colorResource(addContributorButtonLabel)
            )
        }
    }
}

/**
 * Displays a single contributor item (author or contributor).
 */
@Composable
fun ContributorItem(
    name: String,
    token: String?,
    profileImageUrl: String?,
    isWebShared: Boolean,
    showName: Boolean = false,
    showToken: Boolean = false,
    isOwner: Boolean = false,
    onItemClick: () -> Unit,
    onInviteClick: () -> Unit
) {
    // One radius is used for every rounded corner.
    val cornerRadius = 14.dp
    // showName rounds only the top corners and showToken only the bottom ones. With neither, the
    // item is square-cornered, so stacked items can join into one block.
    val itemShape = when {
        // With both flags set, the card is rounded on all four corners.
        showName && showToken -> RoundedCornerShape(cornerRadius)
        showName -> RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius)
        showToken -> RoundedCornerShape(bottomEnd = cornerRadius, bottomStart = cornerRadius)
        else -> RectangleShape
    }

    // Background comes before padding so the shape covers the full height. Clickable comes after
    // padding, so the tap area excludes the 8dp vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(ColorIds.surface), itemShape)
            .padding(vertical = 8.dp)
            .clickable(
                enabled = true,
                role = Role.Button,
                onClick = onItemClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 12dp leading gap precedes the 48dp avatar, which receives the name along with the
        // image URL.
        Spacer(modifier = Modifier.width(12.dp))

        // Profile Image
        Avatar(48.dp, name, profileImageUrl)

        // 16dp separates the avatar from the text column, which takes the remaining width through
        // its weight.
        Spacer(modifier = Modifier.width(16.dp))

        // Name and Token
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // The name is cut to one line with an ellipsis, while the token below may use up to
            // two.
            Text(
                text = name,
                color = colorResource(ColorIds.textPrimary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Without a token, only the name line is shown. showToken affects the shape only, not
            // this text.
            if (token != null) {
                Text(
                    text = token,
                    color = colorResource(ColorIds.textSecondary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }

        // Owner Badge
        if (isOwner) {
            // The badge is display-only; its click handler is empty and the Owner state is not
            // clickable anyway.
            ActionButton(
                followState = SectionFollowState.Owner,
                onClick = {}
            )
        }

        // This 8dp gap is always present, after the badge if there is one. When no invite button
        // follows, the row ends 8dp after its last visible element.
        Spacer(modifier = Modifier.width(8.dp))

        // Invite Button
        if (isWebShared && !isOwner) { // Don't show invite for owner
            // A tap on the invite icon calls onInviteClick, which is separate from the row's
            // onItemClick.
            IconLabelButton(
                DrawableIds.invite,
                onInviteClick,
                Modifier,
                true,
                "",
                colorResource(ColorIds.neutral)
            )
        }
    }
}

/**
 * Generates a user-friendly string of contributor names for display.
 */
@Composable
fun generateContributorsDisplayString(
    author: Author?,
    isCurrentUserAuthor: Boolean,
    magazineContributors: List<Commentary>,
    myComment: Commentary?
): String {
    // stringResource is the reason this function is @Composable: it reads resources and can only
    // be called during composition.
    val pendingString = "(" + stringResource(StringIds.pending) + ")"

    // With a display name of "A" and a pending string of "pending", this yields "A (pending)". If
    // myComment is null or has no display name, the result is null.
    val myCommentDisplayName: String? = myComment?.displayName()?.let { "$it $pendingString" }

    // Worked example with author B, own comment A and contributors [own comment, C]. When not
    // flagged, the list is [A (pending), B, C]. When flagged, it is [B (pending), A, C], because
    // the filter below then keeps the own comment's name as well.
    val contributors = mutableListOf<String>()
    // The user's own pending name is listed first, but only when they are not flagged as the
    // author. Otherwise the pending marker goes on the author name below, so it never appears
    // twice.
    if (myCommentDisplayName != null && !isCurrentUserAuthor) {
        contributors.add(myCommentDisplayName)
    }
    // With no author display name, the list holds only the own-comment entry and the contributors.
    if (author?.authorDisplayName != null) {
        contributors.add(
            if (isCurrentUserAuthor) {
                "${author.authorDisplayName} $pendingString"
            } else {
                // orEmpty keeps the type a non-null String; the null case is already excluded by
                // the check above.
                author.authorDisplayName.orEmpty()
            }
        )
    }
    // Contributors whose display name is null are dropped here rather than shown as blanks; the
    // resulting names follow the own-comment and author entries. The own comment is one of the
    // contributors, so it is left out here when it was already listed first.
    val contributorDisplayNames = magazineContributors
        .filter { isCurrentUserAuthor || it != myComment }
        .mapNotNull { it.displayName() }
    // The names added here passed an != test against myComment, so Commentary's equals decides
    // whether the own comment is recognised among the contributors.
    contributors.addAll(contributorDisplayNames)

    // The 3 is passed to joinNames as its limit. A null result becomes an empty string, so the
    // header line renders empty instead of failing.
    return FeedItemUtils.joinAuthorNames(contributors.toList(), 3).orEmpty()
}
