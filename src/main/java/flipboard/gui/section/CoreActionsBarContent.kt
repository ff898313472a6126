/*
 * Draws a row of four post actions (like, comment, flip and share) from one CoreActionStates
 * value. CoreActionsBar lays the buttons out in a fixed order and pairs each with a file-level
 * CoreActionConfig. CoreActionButton merges that static config with the live per-action data to
 * choose the icon, tint, click handling and count text. Every click goes back through one optional
 * callback, which receives the action type and whether the gesture was a long press.
 */
package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.R as ThemeR
import app.mraid.fixedSp
import app.feed.formatCount

/**
 * Buttons stay clickable when onCoreActionClick is null, but a tap then does nothing, because each
 * call goes through a safe invoke.
 */
@Composable
fun CoreActionsBar(
    coreActionStates: CoreActionStates,
    centerAllActions: Boolean = false,
    onDarkBackground: Boolean = false,
    onCoreActionClick: ((CoreActionType, Boolean) -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CoreActionButton(
            config = likeAction,
            actionData = coreActionStates.like,
            onDarkBackground = onDarkBackground,
            onCoreActionClick = onCoreActionClick
        )
        CoreActionButton(
            config = commentAction,
            actionData = coreActionStates.comment,
            onDarkBackground = onDarkBackground,
            onCoreActionClick = onCoreActionClick
        )
        // When not centring, the weighted spacer takes all the free width, so like and comment sit
        // at the start and flip and share sit at the end; when centring, no spacer is added and
        // SpaceEvenly shares the space among all four.
        if (!centerAllActions) {
            Spacer(Modifier.weight(1f))
        }
        CoreActionButton(
            config = flipAction,
            actionData = coreActionStates.flip,
            onDarkBackground = onDarkBackground,
            onCoreActionClick = onCoreActionClick
        )
        CoreActionButton(
            config = shareAction,
            actionData = coreActionStates.share,
            onDarkBackground = onDarkBackground,
            onCoreActionClick = onCoreActionClick
        )
    }
}

/**
 * The config says what an action can do (selectable, count tappable, count display), and
 * actionData supplies its live state (active, enabled, visible, count); most visual choices below
 * need both.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CoreActionButton(
    config: CoreActionConfig,
    actionData: CoreActionsData,
    onDarkBackground: Boolean,
    onCoreActionClick: ((CoreActionType, Boolean) -> Unit)? = null
) {
    // A config that is not selectable ignores actionData.active, so such a button always uses
    // iconResId and the tint.
    val isActiveState = config.isSelectable && actionData.active
    val tintRes = if (onDarkBackground) ThemeR.color.core_action_on_dark else ThemeR.color.core_action
    val iconRes = when {
        isActiveState -> config.selectedIconResId
        else -> config.iconResId
    }
    // Color.Unspecified leaves the painter untinted, so an active icon whose config has
    // tintSelectedIcon false keeps the drawable's own colours.
    val iconTint = if (isActiveState && !config.tintSelectedIcon) {
        Color.Unspecified
    } else {
        colorResource(tintRes)
    }
    // the count keeps its space but is not shown when it is zero
    val isHidden = config.countDisplay == flipboard.gui.section.CoreActionConfig.VisibilityMode.INVISIBLE_IF_ZERO &&
                   actionData.count == 0
    
    // Clip comes before the click modifiers so the press ripple keeps the rounded corners, and
    // padding comes after them so the touch area includes it. Long press is offered only when the
    // count is tappable, the action is visible and the count is not hidden, so a zero count under
    // INVISIBLE_IF_ZERO also turns long press off.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .then(
                if (config.isCountTappable && actionData.visible && !isHidden) {
                    // a long press reports true, a plain tap false
                    Modifier.combinedClickable(
                        enabled = actionData.enabled,
                        onLongClick = {
                            onCoreActionClick?.invoke(config.type, true)
                        },
                        onClick = {
                            onCoreActionClick?.invoke(config.type, false)
                        }
                    )
                } else {
                    // This path has no long press, so every tap here reports false.
                    Modifier.clickable(enabled = actionData.enabled, onClick = {
                        onCoreActionClick?.invoke(config.type, false)
                    })
                }
            )
            .alpha(if (actionData.enabled) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = stringResource(config.contentDescriptionResId),
            tint = iconTint
        )
        // ALWAYS_GONE drops the count text entirely; otherwise the fixed 48dp width keeps each
        // button the same size whatever the count. The whole row is already at 0.5 alpha when
        // disabled, so the count's own 0.5 gives an effective 0.25.
        if (config.countDisplay != flipboard.gui.section.CoreActionConfig.VisibilityMode.ALWAYS_GONE) {
            Text(
                actionData.count.formatCount(),
                modifier = Modifier
                    .width(48.dp)
                    .padding(start = 8.dp)
                    .alpha(if (isHidden) 0f else if (!actionData.enabled) 0.5f else 1f),
                color = colorResource(tintRes),
                fontSize = fixedSp(12)
            )
        }
    }
}

/**
 * A liked item (the active state) shows the "active" drawable in its own colours; an item not
 * liked shows the "inactive" one, tinted as the other actions are.
 */
private val likeAction = CoreActionConfig(
    type = flipboard.gui.section.CoreActionType.LIKE,
    contentDescriptionResId = R.string.flip_button_clicked_like,
    iconResId = R.drawable.ic_core_like_inactive,
    isSelectable = true,
    selectedIconResId = R.drawable.ic_core_like_active,
    tintSelectedIcon = false,
    isCountTappable = true
)

/**
 * Only the type, description and icon are set; every other field takes CoreActionConfig's
 * defaults.
 */
private val commentAction = CoreActionConfig(
    type = flipboard.gui.section.CoreActionType.COMMENT,
    contentDescriptionResId = R.string.comment,
    iconResId = R.drawable.ic_core_comment
)

/**
 * Its count is tappable, so a visible flip count that is shown also accepts a long press.
 */
private val flipAction = CoreActionConfig(
    type = flipboard.gui.section.CoreActionType.FLIP,
    contentDescriptionResId = R.string.flip_to_magazine,
    iconResId = R.drawable.ic_core_flip,
    isCountTappable = true
)

/**
 * Only the icon is drawn, and the count text never appears.
 */
private val shareAction = CoreActionConfig(
    type = flipboard.gui.section.CoreActionType.SHARE,
    contentDescriptionResId = R.string.share,
    iconResId = R.drawable.ic_core_share,
    countDisplay = flipboard.gui.section.CoreActionConfig.VisibilityMode.ALWAYS_GONE
)
