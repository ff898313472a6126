/*
 * Renders a set of preview cards: a loading or error card, a picked website, an existing article
 * or status, and an uploaded image, plus a top bar and a bottom bar of icon buttons. Each renderer
 * takes an explicit Composer and a changed bit set and opens a restart group. It compares each
 * argument against the slot table in a 3-bit slot to build a dirty mask, and skips its body when
 * every slot reads unchanged and the composer allows skipping. The public show functions at the
 * end call the renderers with currentComposer and changed 0. The loading and error cards share
 * ProcessingItemCore, while the article, status and website previews share one stacked layout:
 * backdrop image, header row, text column and DismissButton.
 */
package zenvevik.dialogs

import app.R as IconR
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.res.painterResource
import app.state.UiState
import app.time.formatTimestamp
import app.R
import app.ui.button.flIconButtonPainter
import app.ui.button.flIconButtonSized
import app.ui.button.flIconButtonVector
import app.ui.typography.TypographyStyles
import ui.images.AsyncImageGif
import ui.images.UserAvatar

/**
 * Lays out a full-width row, arranged SpaceBetween, holding a close icon bound to onClose and then
 * one animated slot. When isEnabled is true, the slot appears while showDismiss or showBack holds.
 * It shows a 24dp progress indicator if showBack is true, otherwise a back arrow enabled by
 * showDismiss. When isEnabled is false, the slot appears with showClose and shows a back arrow
 * enabled by showClose. Both arrows call onBack.
 */
private fun TopBar(isEnabled: Boolean, showBack: Boolean, showClose: Boolean, showDismiss: Boolean, onBack: () -> Unit, onClose: () -> Unit, composer: Composer, changed: Int) {
    // Opens the restart group keyed by this constant. Both the run path and the skip path must
    // reach endRestartGroup below, or the composer's group stack is left unbalanced.
    val group = composer.startRestartGroup(-1461518714)
    // Each argument owns a 3-bit slot of changed, starting at bit 1: mask 14 here, then 112, 896
    // and so on, each 14 shifted left by 3 per slot. A zero slot means the caller knows nothing,
    // so the value is compared with the slot table and gets 4 if it differs or 2 if it is equal. A
    // nonzero slot from the caller is kept as it is.
    val dirty1 = if ((changed and 14) == 0) (if (group.changed(isEnabled)) 4 else 2) or changed else changed
    val dirty2 = if ((changed and 112) == 0) dirty1 or (if (group.changed(showBack)) 32 else 16) else dirty1
    val dirty3 = if ((changed and 896) == 0) dirty2 or (if (group.changed(showClose)) 256 else 128) else dirty2
    val dirty4 = if ((changed and 7168) == 0) dirty3 or (if (group.changed(showDismiss)) 2048 else 1024) else dirty3
    val dirty5 = if ((57344 and changed) == 0) dirty4 or (if (group.changed(onBack)) 16384 else 8192) else dirty4
    // Worked numbers for the skip test: 74898 is 2+16+128+1024+8192+65536, the unchanged value 2
    // placed in each of the six slots. 374491 masks bit 0 plus the 2 and 8 bits of every slot. So
    // the body is skipped only when all six slots read exactly unchanged and bit 0 is clear; a
    // restart call, which sets bit 0, always runs it.
    val dirty = if ((458752 and changed) == 0) dirty5 or (if (group.changed(onClose)) 131072 else 65536) else dirty5
    // Skip only when no argument changed and the composer allows skipping
    if ((374491 and dirty) != 74898 || !group.skipping) {
        // traceEventStart here pairs with the traceEventEnd at the end of the body; both sit
        // behind the same isTraceInProgress check, so tracing costs nothing when it is off.
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-1461518714, dirty, -1, "com.example.compose.dialogs.TopBar (ComposeDialog.kt:625)")
        }
        // The horizontal padding of 0dp keeps the close button and the animated slot flush with
        // the parent's edges, while 12dp of vertical padding sets the bar's spacing above and
        // below.
        val rowModifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = androidx.compose.ui.unit.Dp(0f), vertical = androidx.compose.ui.unit.Dp(12f))
        val verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        val horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
        // Row children are emitted in order, so the close button sits at the start and
        // SpaceBetween pushes the animated slot to the far end.
        group.call { androidx.compose.foundation.layout.Row(rowModifier, horizontalArrangement, verticalAlignment) { val group = currentComposer; val rowScope = this
        group.call { flIconButtonVector(androidx.compose.material.icons.Icons.Filled.Close, onClose, enabled = false, tint = group.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }) }
        if (isEnabled) {
            // The two isEnabled branches open groups with different keys. Flipping isEnabled
            // therefore replaces the whole subtree, including AnimatedVisibility's remembered
            // transition, instead of reusing the other branch's slots.
            group.startReplaceableGroup(-2096071327)
            // with(rowScope) selects the RowScope overload of AnimatedVisibility, whose default
            // enter and exit animations expand and shrink horizontally together with a fade.
            group.call { with(rowScope) { androidx.compose.animation.AnimatedVisibility(showDismiss || showBack, content = ({ _: androidx.compose.animation.AnimatedVisibilityScope, visibilityComposer: Composer, visibilityChanged: Int ->
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventStart(949363023, visibilityChanged, -1, "com.example.compose.dialogs.TopBar.<anonymous>.<anonymous> (ComposeDialog.kt:646)")
                }
                // showBack takes priority over showDismiss: with both true, the spinner is drawn
                // and no back arrow is shown.
                if (showBack) {
                    visibilityComposer.startReplaceableGroup(-258014724)
                    visibilityComposer.call { CircularProgressIndicator(androidx.compose.ui.Modifier.padding(androidx.compose.ui.unit.Dp(12f)).size(androidx.compose.ui.unit.Dp(24f))) }
                    visibilityComposer.endReplaceableGroup()
                } else {
                    visibilityComposer.startReplaceableGroup(-258014501)
                    visibilityComposer.call { flIconButtonVector(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, onBack, enabled = showDismiss, tint = visibilityComposer.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }) }
                    visibilityComposer.endReplaceableGroup()
                }
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventEnd()
                }
            }).asComposable()) } }
            group.endReplaceableGroup()
        } else {
            group.startReplaceableGroup(-2096070610)
            group.call { with(rowScope) { androidx.compose.animation.AnimatedVisibility(showClose, content = ({ _: androidx.compose.animation.AnimatedVisibilityScope, visibilityComposer: Composer, visibilityChanged: Int ->
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventStart(-649851994, visibilityChanged, -1, "com.example.compose.dialogs.TopBar.<anonymous>.<anonymous> (ComposeDialog.kt:663)")
                }
                visibilityComposer.call { flIconButtonVector(androidx.compose.material.icons.Icons.AutoMirrored.Filled.ArrowBack, onBack, enabled = showClose, tint = visibilityComposer.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }) }
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventEnd()
                }
            }).asComposable()) } }
            group.endReplaceableGroup()
        }
        } }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        // On the skip path the composer jumps past this group's stored content, leaving the
        // previously emitted row in place untouched.
        group.skipToGroupEnd()
    }
    // endRestartGroup returns null when there is nothing to restart. Otherwise the lambda stored
    // through updateScope lets the runtime recompose just this function later, using the arguments
    // captured here.
    val scope = group.endRestartGroup()
    if (scope != null) {
        // changed or 1 sets bit 0, which the skip mask includes, so a restarted call never skips
        // its body. The caller's original per-argument slots are carried over unchanged.
        val restart = { restartComposer: Composer, _: Int -> TopBar(isEnabled, showBack, showClose, showDismiss, onBack, onClose, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Lays out up to four icon buttons in a padded row. Each button has a surface background, iconTint
 * tint, 48dp size and 20dp icon, and the buttons are separated by 12dp spacers. The third button
 * and its leading spacer appear only when showMiddle is true. The second, third and fourth buttons
 * take isEnabled for their enabled argument.
 */
private fun BottomBar(isEnabled: Boolean, showMiddle: Boolean, onFirst: () -> Unit, onSecond: () -> Unit, onThird: () -> Unit, onFourth: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.startRestartGroup(-1830729804)
    val dirty1 = if ((changed and 14) == 0) (if (group.changed(isEnabled)) 4 else 2) or changed else changed
    val dirty2 = if ((changed and 112) == 0) dirty1 or (if (group.changed(showMiddle)) 32 else 16) else dirty1
    val dirty3 = if ((changed and 896) == 0) dirty2 or (if (group.changed(onFirst)) 256 else 128) else dirty2
    val dirty4 = if ((changed and 7168) == 0) dirty3 or (if (group.changed(onSecond)) 2048 else 1024) else dirty3
    val dirty5 = if ((57344 and changed) == 0) dirty4 or (if (group.changed(onThird)) 16384 else 8192) else dirty4
    // Uses the same six-slot layout and skip numbers as TopBar, with isEnabled, showMiddle and the
    // four callbacks in slots 0 to 5.
    val dirty = if ((458752 and changed) == 0) dirty5 or (if (group.changed(onFourth)) 131072 else 65536) else dirty5
    if ((374491 and dirty) != 74898 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-1830729804, dirty, -1, "com.example.compose.dialogs.BottomBar (ComposeDialog.kt:676)")
        }
        // spacing serves both as the row's padding on every side and as the width of each spacer
        // placed between buttons.
        val spacing = androidx.compose.ui.unit.Dp(12f)
        // Despite its name, innerPadding is passed as each button's cornerRadius, not applied as
        // padding anywhere.
        val innerPadding = androidx.compose.ui.unit.Dp(8f)
        val buttonSize = androidx.compose.ui.unit.Dp(48f)
        val iconSize = androidx.compose.ui.unit.Dp(20f)
        val fullWidth = androidx.compose.ui.Modifier.fillMaxWidth()
        val rowModifier = fullWidth.padding(spacing)
        // SpaceEvenly shares any leftover width around the buttons, on top of the fixed 12dp
        // spacers between them.
        val horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly
        val verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        group.call { androidx.compose.foundation.layout.Row(rowModifier, horizontalArrangement, verticalAlignment) { val group = currentComposer; val rowScope = this
        val firstIcon = group.call { painterResource(IconR.drawable.firstAction) }
        // A single color id serves every button background and is read again through colorResource
        // for each button.
        val surfaceColorId = R.color.surface
        val firstBackground = group.call { androidx.compose.ui.res.colorResource(surfaceColorId) }
        val firstTint = group.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }
        group.call { flIconButtonPainter(firstIcon, onFirst, background = firstBackground, size = buttonSize, iconSize = iconSize, cornerRadius = innerPadding, enabled = false, tint = firstTint) }
        group.call { Spacer(androidx.compose.ui.Modifier.width(spacing)) }
        val secondIcon = group.call { painterResource(IconR.drawable.secondAction) }
        val secondBackground = group.call { androidx.compose.ui.res.colorResource(surfaceColorId) }
        val secondTint = group.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }
        val secondBackgroundColor = secondBackground
        // Moves the isEnabled bits into the slot of the buttons' enabled argument
        val enabledBits = (dirty shl 21) and 0x1c00000
        group.call { flIconButtonPainter(secondIcon, onSecond, background = secondBackgroundColor, size = buttonSize, iconSize = iconSize, cornerRadius = innerPadding, enabled = isEnabled, tint = secondTint) }
        // The group around the optional third button lets it be inserted or removed as one unit.
        // The fourth button's slots after it stay consistent whether showMiddle is true or false.
        group.startReplaceableGroup(1530896211)
        if (showMiddle) {
            group.call { Spacer(androidx.compose.ui.Modifier.width(spacing)) }
            val thirdIcon = group.call { painterResource(IconR.drawable.thirdAction) }
            val thirdBackground = group.call { androidx.compose.ui.res.colorResource(surfaceColorId) }
            val thirdTint = group.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }
            group.call { flIconButtonPainter(thirdIcon, onThird, background = thirdBackground, size = buttonSize, iconSize = iconSize, cornerRadius = innerPadding, enabled = isEnabled, tint = thirdTint) }
        }
        group.endReplaceableGroup()
        // This spacer is always emitted, so the fourth button is spaced from the second button
        // when showMiddle is false and from the third when it is true.
        group.call { Spacer(androidx.compose.ui.Modifier.width(spacing)) }
        val fourthIcon = group.call { painterResource(IconR.drawable.fourthAction) }
        val fourthBackground = group.call { androidx.compose.ui.res.colorResource(surfaceColorId) }
        val fourthTint = group.call { androidx.compose.ui.res.colorResource(R.color.iconTint) }
        group.call { flIconButtonPainter(fourthIcon, onFourth, background = fourthBackground, size = buttonSize, iconSize = iconSize, cornerRadius = innerPadding, enabled = isEnabled, tint = fourthTint) }
        } }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> BottomBar(isEnabled, showMiddle, onFirst, onSecond, onThird, onFourth, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Shows the loading form of the processing card by calling ProcessingItemCore with isLoading true
 * and no icon. Core draws no dismiss button while loading, so onDismiss is passed along but
 * nothing in this card calls it.
 */
internal fun ProcessingItemLoading(title: String, body: String, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.startRestartGroup(966733286)
    var dirty = changed
    // There are three slots here, for title, body and onDismiss. Each is compared against the slot
    // table only when the caller left its slot at zero.
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(title)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(body)) 32 else 16)
    }
    if ((changed and 896) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 256 else 128)
    }
    // 731 is 1+10+80+640, covering bit 0 plus the 2 and 8 bits of the three slots, and 146 is
    // 2+16+128, all three unchanged. Any changed or unknown argument, or a restart, makes the body
    // run.
    if ((dirty and 731) != 146 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(966733286, dirty, -1, "com.example.compose.dialogs.ProcessingItemLoading (ComposeDialog.kt:591)")
        }
        // Shifting left by 3 moves each slot up one position, because Core's slot 0 is isLoading.
        // Title moves from mask 14 to 112, body from 112 to 896, and onDismiss from 896 to 7168.
        val shifted = dirty shl 3
        // Or-ing 6 fills Core's isLoading slot so the literal true is not compared; 6 masked with
        // 10 gives 2, which reads as unchanged. defaults 16 marks the icon as defaulted. Example:
        // a dirty of 4+16+128 (title changed, body and onDismiss unchanged) shifts to 32, 128 and
        // 1024, giving 1190. Core then sees only title as changed.
        ProcessingItemCore(true, title, body, onDismiss, null, group, (shifted and 112) or 6 or (shifted and 896) or (shifted and 7168), 16)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        scope.updateScope { restartComposer: Composer, _: Int -> ProcessingItemLoading(title, body, onDismiss, restartComposer, changed or 1) }
    }
}

/**
 * Shows the error form of the processing card: ProcessingItemCore with isLoading false and the
 * filled Info icon. The card therefore draws the icon and, when onDismiss is non-null, a dismiss
 * button.
 */
internal fun ProcessingItemError(title: String, body: String, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.startRestartGroup(1069726898)
    var dirty = changed
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(title)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(body)) 32 else 16)
    }
    if ((changed and 896) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 256 else 128)
    }
    if ((dirty and 731) != 146 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(1069726898, dirty, -1, "com.example.compose.dialogs.ProcessingItemError (ComposeDialog.kt:596)")
        }
        // rememberVectorPainter keeps the painter in the slot table, so recompositions with the
        // same vector hand Core the same Painter instance rather than a new one each time.
        val errorIcon = group.call { androidx.compose.ui.graphics.vector.rememberVectorPainter(androidx.compose.material.icons.Icons.Filled.Info) }
        val shifted = dirty shl 3
        // defaults is 0 here, so Core compares the icon in slot 4 (mask 57344) against the slot
        // table itself instead of treating it as defaulted.
        ProcessingItemCore(false, title, body, onDismiss, errorIcon, group, (shifted and 112) or 6 or (shifted and 896) or (shifted and 7168), 0)
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        scope.updateScope { restartComposer: Composer, _: Int -> ProcessingItemError(title, body, onDismiss, restartComposer, changed or 1) }
    }
}

/**
 * Draws a full-width, flat, 12dp-rounded card with a 1dp border. Inside is a centered column
 * holding a 24dp progress indicator when isLoading is true, else the icon when present, else
 * nothing. Below that come title and body text, each preceded by a 16dp spacer. A dismiss button
 * sits at the card's top end only when isLoading is false and onDismiss is non-null.
 */
private fun ProcessingItemCore(isLoading: Boolean, title: String, body: String, onDismiss: (() -> Unit)?, icon: androidx.compose.ui.graphics.painter.Painter?, composer: Composer, changed: Int, defaults: Int) {
    var dirty = changed
    var myIcon = icon
    val group = composer.startRestartGroup(365900479)
    // Bits 0 to 4 of defaults belong to the five parameters in order. A set bit skips the
    // comparison and forces that slot to 6, whose 2 and 8 bits read as unchanged.
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 14) == 0) {
        dirty = (if (group.changed(isLoading)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(title)) 32 else 16)
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 384
    } else if ((changed and 896) == 0) {
        dirty = dirty or (if (group.changed(body)) 256 else 128)
    }
    if ((defaults and 8) != 0) {
        dirty = dirty or 3072
    } else if ((changed and 7168) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 2048 else 1024)
    }
    // The icon flag is kept in a local because it is needed twice: here to force slot 4, and again
    // to null the icon once the body runs.
    val iconDefaulted = defaults and 16
    if (iconDefaulted != 0) {
        dirty = dirty or 24576
    } else if ((57344 and changed) == 0) {
        dirty = dirty or (if (group.changed(icon)) 16384 else 8192)
    }
    val finalDirty = dirty
    // 46811 is 1+10+80+640+5120+40960 and 9362 is 2+16+128+1024+8192, meaning all five slots are
    // unchanged and bit 0 is clear. When called from ProcessingItemLoading, slots 0 and 4 are
    // forced to 6, so only title, body or onDismiss can make this body run.
    if ((finalDirty and 46811) != 9362 || !group.skipping) {
        // A defaulted icon is replaced by null only on the run path; on the skip path myIcon still
        // holds the argument.
        if (iconDefaulted != 0) {
            myIcon = null
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(365900479, finalDirty, -1, "com.example.compose.dialogs.ProcessingItemCore (ComposeDialog.kt:544)")
        }
        val cardModifier = androidx.compose.ui.Modifier.fillMaxWidth()
        val elevation = androidx.compose.ui.unit.Dp(0f)
        val cardShape = RoundedCornerShape(androidx.compose.ui.unit.Dp(12f))
        val cardColor = group.call { androidx.compose.ui.res.colorResource(R.color.surface) }
        val border = BorderStroke(androidx.compose.ui.unit.Dp(1f), group.call { androidx.compose.ui.res.colorResource(R.color.border) })
        // The icon is copied into a val so the card content lambda can smart-cast it after the
        // null check. A captured var could not be smart-cast to a non-null Painter.
        val contentIcon = myIcon
        // The card content lambda has its own one-slot skip test: 11 masks bit 0 plus the slot's 2
        // and 8 bits, and 2 means unchanged. The lambda therefore skips only when Card reports
        // nothing new and skipping is allowed.
        group.call { androidx.compose.material.Card(cardModifier, cardShape, cardColor, border = border, elevation = elevation, content = ({ cardComposer: Composer, cardChanged: Int ->
            if ((cardChanged and 11) == 2 && cardComposer.skipping) {
                cardComposer.skipToGroupEnd()
            } else {
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventStart(-590043908, cardChanged, -1, "com.example.compose.dialogs.ProcessingItemCore.<anonymous> (ComposeDialog.kt:552)")
                }
                val alignment = androidx.compose.ui.Alignment
                val boxAlignment = alignment.TopEnd
                val modifier = androidx.compose.ui.Modifier
                // TopEnd becomes the default placement for the Box's children, putting the dismiss
                // button in the top-right corner, or the top-left in right-to-left layouts. The
                // column overrides this with align(Center).
                cardComposer.call { androidx.compose.foundation.layout.Box(modifier, contentAlignment = boxAlignment) { val cardComposer = currentComposer; val boxScope = this
                // The group around the optional dismiss button keeps the following column at the
                // same slot position whether or not the button is drawn.
                cardComposer.startReplaceableGroup(-172429000)
                if (!isLoading && onDismiss != null) {
                    // Shifting finalDirty right by 6 moves the onDismiss slot (mask 7168) onto
                    // DismissButton's onClick slot (mask 112). Or-ing 6 fills the isEnabled slot,
                    // so the literal true is treated as unchanged.
                    DismissButton(true, onDismiss, cardComposer, ((finalDirty shr 6) and 112) or 6)
                }
                cardComposer.endReplaceableGroup()
                // The column's height is bounded between DialogDimensions.minHeight() and this
                // maxHeight. align(Center) on the BoxScope centers the column inside the card
                // regardless of the Box's TopEnd default.
                val maxHeight = DialogDimensions.maxHeight()
                val columnModifier = with(boxScope) { modifier.heightIn(DialogDimensions.minHeight(), maxHeight).fillMaxWidth().align(alignment.Center) }.padding(horizontal = androidx.compose.ui.unit.Dp(12f))
                val horizontalAlignment = alignment.CenterHorizontally
                val verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center
                cardComposer.call { androidx.compose.foundation.layout.Column(columnModifier, verticalArrangement, horizontalAlignment) { val cardComposer = currentComposer; val columnScope = this
                // Each of the three branches, including the empty one, opens its own keyed group.
                // Switching between spinner, icon and nothing therefore swaps slot contents
                // without disturbing the spacer and texts that follow.
                if (isLoading) {
                    cardComposer.startReplaceableGroup(1476333760)
                    cardComposer.call { CircularProgressIndicator(modifier.size(androidx.compose.ui.unit.Dp(24f))) }
                    cardComposer.endReplaceableGroup()
                } else if (contentIcon != null) {
                    cardComposer.startReplaceableGroup(1476333889)
                    cardComposer.call { Icon(contentIcon, "", modifier.size(androidx.compose.ui.unit.Dp(24f))) }
                    cardComposer.endReplaceableGroup()
                } else {
                    cardComposer.startReplaceableGroup(1476334018)
                    cardComposer.endReplaceableGroup()
                }
                cardComposer.call { Spacer(modifier.height(androidx.compose.ui.unit.Dp(16f))) }
                val titleColor = cardComposer.call { androidx.compose.ui.res.colorResource(R.color.titleText) }
                val textAlign = androidx.compose.ui.text.style.TextAlign.Center
                cardComposer.call { androidx.compose.material.Text(title, color = titleColor, textAlign = textAlign, style = TypographyStyles.BodyStyles.primary()) }
                cardComposer.call { Spacer(modifier.height(androidx.compose.ui.unit.Dp(16f))) }
                val bodyColor = cardComposer.call { androidx.compose.ui.res.colorResource(R.color.bodyText) }
                cardComposer.call { androidx.compose.material.Text(body, color = bodyColor, textAlign = textAlign, style = TypographyStyles.LabelStyles.primary()) }
                } }
                } }
                if (androidx.compose.runtime.isTraceInProgress()) {
                    androidx.compose.runtime.traceEventEnd()
                }
            }
        }).asComposable()) }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        // The restart icon is read after the body has run, so once a defaulted icon was nulled the
        // restart passes null. Passing the same defaults again keeps it defaulted on the rerun.
        val restartIcon = myIcon
        val restart = { restartComposer: Composer, _: Int -> ProcessingItemCore(isLoading, title, body, onDismiss, restartIcon, restartComposer, changed or 1, defaults) }
        scope.updateScope(restart)
    }
}

/**
 * Draws a close icon button padded 12dp from the top and 16dp from the end. The fixed dimensions
 * 20dp, 18dp and 8dp and the flag false are passed positionally to flIconButtonSized. isEnabled
 * only swaps two colors: when true, textPrimary fills the background and the background color
 * tints the icon; when false, the reverse. onClick is wired in both cases.
 */
private fun DismissButton(isEnabled: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.startRestartGroup(-884414296)
    val dirty1 = if ((changed and 14) == 0) (if (group.changed(isEnabled)) 4 else 2) or changed else changed
    val dirty = if ((changed and 112) == 0) dirty1 or (if (group.changed(onClick)) 32 else 16) else dirty1
    // Two slots: 91 is 1+10+80 and 18 is 2+16. The body is skipped only when isEnabled and onClick
    // both read unchanged and no restart is pending.
    if ((dirty and 91) != 18 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-884414296, dirty, -1, "com.example.compose.dialogs.DismissButton (ComposeDialog.kt:601)")
        }
        // Each color branch opens its own keyed group because colorResource is composable. The
        // choice made by isEnabled must not shift the slots of the calls that follow.
        val background = if (isEnabled) {
            group.startReplaceableGroup(1914248974)
            val color = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            group.endReplaceableGroup()
            color
        } else {
            group.startReplaceableGroup(1914249035)
            val color = group.call { androidx.compose.ui.res.colorResource(R.color.background) }
            group.endReplaceableGroup()
            color
        }
        val tint = if (isEnabled) {
            group.startReplaceableGroup(1914249126)
            val color = group.call { androidx.compose.ui.res.colorResource(R.color.background) }
            group.endReplaceableGroup()
            color
        } else {
            group.startReplaceableGroup(1914249187)
            val color = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            group.endReplaceableGroup()
            color
        }
        val closeIcon = androidx.compose.material.icons.Icons.Filled.Close
        val modifier = androidx.compose.ui.Modifier
        val endPadding = androidx.compose.ui.unit.Dp(16f)
        group.call { flIconButtonSized(closeIcon, onClick, modifier.padding(top = androidx.compose.ui.unit.Dp(12f), end = endPadding), background, androidx.compose.ui.unit.Dp(20f), androidx.compose.ui.unit.Dp(18f), androidx.compose.ui.unit.Dp(8f), false, tint = tint) }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> DismissButton(isEnabled, onClick, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * For a non-null url, shows a full-width image with 12dp clipped corners, cropped, height capped
 * at DialogDimensions.maxHeight() and shaded by GradientBorder. For a null url, shows a bordered
 * surface Card with the same height cap, whose content comes from
 * DialogComposables.thumbnailPlaceholder().
 */
private fun WebsiteThumbnail(url: String?, composer: Composer, changed: Int) {
    val dirty: Int
    val group = composer.startRestartGroup(-561086840)
    // url uses the single slot with mask 14. The value comparison is by equality, so an equal
    // address held in a new String instance reads as unchanged.
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(url)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    // 11 is bit 0 plus the slot's 2 and 8 bits, and 2 means url is unchanged.
    if ((dirty and 11) != 2 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-561086840, dirty, -1, "com.example.compose.dialogs.WebsiteThumbnail (ComposeDialog.kt:923)")
        }
        if (url != null) {
            group.startReplaceableGroup(-1148948416)
            val modifier = androidx.compose.ui.Modifier
            val boxModifier = modifier.fillMaxWidth().clip(RoundedCornerShape(CornerSize(androidx.compose.ui.unit.Dp(12f))))
            val alignment = androidx.compose.ui.Alignment
            group.call { androidx.compose.foundation.layout.Box(boxModifier, contentAlignment = alignment.TopStart) { val group = currentComposer; val boxScope = this
            // url is passed as both of AsyncImageGif's first two arguments. ContentScale.Crop
            // fills the full width and trims whatever exceeds the height cap.
            group.call { AsyncImageGif(url, url, modifier.drawWithCache(GradientBorder).heightIn(max = DialogDimensions.maxHeight()).fillMaxWidth(), alignment = alignment.Center, contentScale = androidx.compose.ui.layout.ContentScale.Crop) }
            } }
            group.endReplaceableGroup()
        } else {
            group.startReplaceableGroup(-1148947149)
            // The placeholder is not wrapped in a clipping Box; its rounded outline comes from the
            // Card's own shape and border.
            val placeholderModifier = androidx.compose.ui.Modifier.heightIn(max = DialogDimensions.maxHeight()).fillMaxWidth()
            val elevation = androidx.compose.ui.unit.Dp(0f)
            group.call { androidx.compose.material.Card(placeholderModifier, RoundedCornerShape(androidx.compose.ui.unit.Dp(12f)), androidx.compose.ui.res.colorResource(R.color.surface), border = BorderStroke(androidx.compose.ui.unit.Dp(1f), androidx.compose.ui.res.colorResource(R.color.border)), elevation = elevation, content = DialogComposables.thumbnailPlaceholder()) }
            group.endReplaceableGroup()
        }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> WebsiteThumbnail(url, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Shows an article preview as a stack of layers in a Box. The thumbnail forms the backdrop, with a
 * header row of avatar and author name at the top start. A text column of time, title and excerpt
 * sits at the bottom start. When onDismiss is non-null, a DismissButton is drawn last, on top at
 * the top end. Each optional piece has its own keyed group and appears only when its field is
 * present.
 */
internal fun ExistingArticle(article: UiState.ArticlePreview, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.startRestartGroup(121858938)
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(article)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 32 else 16)
    }
    // These are the two-slot skip numbers: article and onDismiss are both unchanged and bit 0 is
    // clear.
    if ((dirty and 91) != 18 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(121858938, changed, -1, "com.example.compose.dialogs.ExistingArticle (ComposeDialog.kt:811)")
        }
        val modifier = androidx.compose.ui.Modifier
        val boxModifier = modifier.fillMaxWidth()
        val alignment = androidx.compose.ui.Alignment
        val boxAlignment = alignment.TopEnd
        group.call { androidx.compose.foundation.layout.Box(boxModifier, contentAlignment = boxAlignment) { val group = currentComposer; val boxScope = this
        // Passing 0 as changed makes WebsiteThumbnail compare imageUrl itself. A null imageUrl
        // gives the placeholder card instead of an image.
        WebsiteThumbnail(article.imageUrl, group, 0)
        val rowBase = with(boxScope) { modifier.align(alignment.TopStart) }.fillMaxWidth()
        val startPadding = androidx.compose.ui.unit.Dp(8f)
        val topPadding = androidx.compose.ui.unit.Dp(12f)
        val bottomPadding = androidx.compose.ui.unit.Dp(8f)
        // The positional padding is start, top, end, bottom, which here is 8dp, 12dp, 32dp and
        // 8dp.
        val rowModifier = rowBase.padding(startPadding, topPadding, androidx.compose.ui.unit.Dp(32f), bottomPadding)
        val verticalAlignment = alignment.CenterVertically
        val arrangement = androidx.compose.foundation.layout.Arrangement
        group.call { androidx.compose.foundation.layout.Row(rowModifier, arrangement.Start, verticalAlignment) { val group = currentComposer; val rowScope = this
        group.startReplaceableGroup(-1036510548)
        // The avatar appears when either category or name has non-blank text. With a null name but
        // a non-blank category, the avatar gets an empty name and no author text follows it.
        if (!article.category.isNullOrBlank() || !article.name.isNullOrBlank()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = article.name ?: ""
            group.call { UserAvatar(avatarSize, avatarName, article.category) }
            group.call { Spacer(modifier.width(androidx.compose.ui.unit.Dp(8f))) }
        }
        group.endReplaceableGroup()
        val authorName = article.name
        group.startReplaceableGroup(839956897)
        // The author text needs only a non-null name. A blank but non-null name still produces a
        // Text here, even though that name alone would not produce an avatar.
        if (authorName != null) {
            val authorColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            group.call { androidx.compose.material.Text(authorName, color = authorColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = authorStyle) }
        }
        group.endReplaceableGroup()
        } }
        val columnBase = with(boxScope) { modifier.align(alignment.BottomStart) }.fillMaxWidth()
        val columnStart = androidx.compose.ui.unit.Dp(8f)
        val columnBottom = androidx.compose.ui.unit.Dp(8f)
        val columnModifier = columnBase.padding(start = columnStart, end = androidx.compose.ui.unit.Dp(16f), bottom = columnBottom)
        group.call { androidx.compose.foundation.layout.Column(columnModifier, arrangement.Top, alignment.Start) { val group = currentComposer; val columnScope = this
        group.startReplaceableGroup(-1036509732)
        // A timestamp of 0 or less counts as absent, and no time line is emitted.
        if (article.timestamp > 0L) {
            val timeText = article.timestamp.formatTimestamp(group.call { androidx.compose.ui.platform.LocalContext.current }, false)
            // The time text uses textPrimary at 60% alpha, dimmer than the title and excerpt lines
            // below it.
            val timeColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }.copy(alpha = 0.6f)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            group.call { androidx.compose.material.Text(timeText, color = timeColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, style = timeStyle) }
        }
        group.endReplaceableGroup()
        val title = article.title
        group.startReplaceableGroup(-1036509300)
        if (title != null) {
            val titleColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val titleStyle = TypographyStyles.SubtitleStyles.primary()
            // The title may wrap to four lines before ellipsizing, while the excerpt below is cut
            // to a single line.
            group.call { androidx.compose.material.Text(title, color = titleColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 4, style = titleStyle) }
        }
        group.endReplaceableGroup()
        val description = article.excerpt
        group.startReplaceableGroup(839957987)
        if (description != null) {
            val descriptionColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            group.call { androidx.compose.material.Text(description, color = descriptionColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = descriptionStyle) }
        }
        group.endReplaceableGroup()
        } }
        // DismissButton is a direct Box child without its own align, so the Box's TopEnd alignment
        // places it. changed 6 marks the literal true as unchanged and leaves onClick's slot at
        // zero, so onClick is compared.
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        } }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> ExistingArticle(article, onDismiss, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Shows a status preview in a full-width Box with 12dp rounded corners, the statusBackground color
 * and height capped at DialogDimensions.maxHeight(). It holds an optional image, then the same
 * header row and bottom column layout as ExistingArticle. realUrl supplies the four-line text and
 * publication the one-line text beneath it.
 */
internal fun ExistingStatus(status: UiState.StatusPreview, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.startRestartGroup(-1826734572)
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(status)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 32 else 16)
    }
    if ((dirty and 91) != 18 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(-1826734572, changed, -1, "com.example.compose.dialogs.ExistingStatus (ComposeDialog.kt:860)")
        }
        val modifier = androidx.compose.ui.Modifier
        val roundedShape = RoundedCornerShape(CornerSize(androidx.compose.ui.unit.Dp(12f)))
        // clip comes before background in the chain, so the statusBackground fill is drawn inside
        // the rounded corners.
        val clipped = modifier.clip(roundedShape)
        val fullWidth = clipped.fillMaxWidth()
        val limitedHeight = fullWidth.heightIn(max = DialogDimensions.maxHeight())
        val statusBackground = group.call { androidx.compose.ui.res.colorResource(R.color.statusBackground) }
        val boxModifier = limitedHeight.background(statusBackground)
        val alignment = androidx.compose.ui.Alignment
        val boxAlignment = alignment.TopEnd
        group.call { androidx.compose.foundation.layout.Box(boxModifier, contentAlignment = boxAlignment) { val group = currentComposer; val boxScope = this
        group.startReplaceableGroup(-852382458)
        // The image is drawn only when hasImage is set. status.realUrl goes in the second position,
        // where WebsiteThumbnail passes the url and UploadedImage passes "".
        if (status.hasImage) {
            val imageModifier = modifier.fillMaxWidth().clip(RoundedCornerShape(CornerSize(androidx.compose.ui.unit.Dp(12f))))
            val contentScale = androidx.compose.ui.layout.ContentScale.Fit
            val imageAlignment = alignment.Center
            // ContentScale.Fit keeps the whole image visible within the width, unlike the Crop
            // used for website thumbnails.
            group.call { AsyncImageGif(status.imageUrl, status.realUrl, imageModifier, alignment = imageAlignment, contentScale = contentScale) }
        }
        group.endReplaceableGroup()
        val rowBase = with(boxScope) { modifier.align(alignment.TopStart) }.fillMaxWidth()
        val startPadding = androidx.compose.ui.unit.Dp(8f)
        val topPadding = androidx.compose.ui.unit.Dp(12f)
        val bottomPadding = androidx.compose.ui.unit.Dp(8f)
        val rowModifier = rowBase.padding(startPadding, topPadding, androidx.compose.ui.unit.Dp(32f), bottomPadding)
        val verticalAlignment = alignment.CenterVertically
        val arrangement = androidx.compose.foundation.layout.Arrangement
        group.call { androidx.compose.foundation.layout.Row(rowModifier, arrangement.Start, verticalAlignment) { val group = currentComposer; val rowScope = this
        group.startReplaceableGroup(1602714256)
        if (!status.category.isNullOrBlank() || !status.name.isNullOrBlank()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = status.name ?: ""
            group.call { UserAvatar(avatarSize, avatarName, status.category) }
            group.call { Spacer(modifier.width(androidx.compose.ui.unit.Dp(8f))) }
        }
        group.endReplaceableGroup()
        val authorName = status.name
        group.startReplaceableGroup(-852381307)
        if (authorName != null) {
            val authorColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            group.call { androidx.compose.material.Text(authorName, color = authorColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = authorStyle) }
        }
        group.endReplaceableGroup()
        } }
        val columnBase = with(boxScope) { modifier.align(alignment.BottomStart) }.fillMaxWidth()
        val columnStart = androidx.compose.ui.unit.Dp(8f)
        val columnBottom = androidx.compose.ui.unit.Dp(8f)
        val columnModifier = columnBase.padding(start = columnStart, end = androidx.compose.ui.unit.Dp(16f), bottom = columnBottom)
        group.call { androidx.compose.foundation.layout.Column(columnModifier, arrangement.Top, alignment.Start) { val group = currentComposer; val columnScope = this
        group.startReplaceableGroup(1602715072)
        if (status.timestamp > 0L) {
            val timeText = status.timestamp.formatTimestamp(group.call { androidx.compose.ui.platform.LocalContext.current }, false)
            val timeColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }.copy(alpha = 0.6f)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            group.call { androidx.compose.material.Text(timeText, color = timeColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, style = timeStyle) }
        }
        group.endReplaceableGroup()
        // realUrl doubles as the four-line subtitle text; a null value simply drops that line.
        val text = status.realUrl
        group.startReplaceableGroup(1602715502)
        if (text != null) {
            val textColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val textStyle = TypographyStyles.SubtitleStyles.primary()
            group.call { androidx.compose.material.Text(text, color = textColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 4, style = textStyle) }
        }
        group.endReplaceableGroup()
        val description = status.publication
        group.startReplaceableGroup(-852380219)
        if (description != null) {
            val descriptionColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            group.call { androidx.compose.material.Text(description, color = descriptionColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = descriptionStyle) }
        }
        group.endReplaceableGroup()
        } }
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        } }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> ExistingStatus(status, onDismiss, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Shows the uploaded image at full width with 12dp corners and ContentScale.Fit, plus a
 * DismissButton when onDismiss is non-null. It builds no dirty mask and never calls
 * skipToGroupEnd, so its body runs every time this group is composed.
 */
internal fun UploadedImage(image: UiState.ImageUploaded, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    val group = composer.startRestartGroup(-2089811686)
    if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventStart(-2089811686, changed, -1, "com.example.compose.dialogs.UploadedImage (ComposeDialog.kt:743)")
    }
    val modifier = androidx.compose.ui.Modifier
    val boxModifier = modifier.fillMaxWidth()
    val alignment = androidx.compose.ui.Alignment
    val boxAlignment = alignment.TopEnd
    group.call { androidx.compose.foundation.layout.Box(boxModifier, contentAlignment = boxAlignment) { val group = currentComposer; val boxScope = this
    val fullWidth = modifier.fillMaxWidth()
    val imageModifier = fullWidth.clip(RoundedCornerShape(CornerSize(androidx.compose.ui.unit.Dp(12f))))
    val contentScale = androidx.compose.ui.layout.ContentScale.Fit
    val imageAlignment = alignment.Center
    group.call { AsyncImageGif(image.imageUrl, "", imageModifier, alignment = imageAlignment, contentScale = contentScale) }
    if (onDismiss != null) {
        // isEnabled false selects DismissButton's swapped colors: a background-colored fill with a
        // textPrimary tint. onDismiss is still wired to the click.
        DismissButton(false, onDismiss, group, 6)
    }
    } }
    if (androidx.compose.runtime.isTraceInProgress()) {
        androidx.compose.runtime.traceEventEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> UploadedImage(image, onDismiss, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

/**
 * Shows a picked website in the same stacked layout as ExistingArticle, with different fields. The
 * avatar appears only for a non-empty publication and takes excerpt as its name. The header text
 * is name. The title line is always emitted, and excerpt also fills the one-line description.
 */
internal fun SelectedWebsite(website: UiState.FlipArticle, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.startRestartGroup(1719584420)
    if ((changed and 14) == 0) {
        dirty = (if (group.changed(website)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.changed(onDismiss)) 32 else 16)
    }
    if ((dirty and 91) != 18 || !group.skipping) {
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventStart(1719584420, changed, -1, "com.example.compose.dialogs.SelectedWebsite (ComposeDialog.kt:764)")
        }
        val modifier = androidx.compose.ui.Modifier
        val boxModifier = modifier.fillMaxWidth()
        val alignment = androidx.compose.ui.Alignment
        val boxAlignment = alignment.TopEnd
        group.call { androidx.compose.foundation.layout.Box(boxModifier, contentAlignment = boxAlignment) { val group = currentComposer; val boxScope = this
        WebsiteThumbnail(website.imageUrl, group, 0)
        val rowBase = with(boxScope) { modifier.align(alignment.TopStart) }.fillMaxWidth()
        val startPadding = androidx.compose.ui.unit.Dp(8f)
        val topPadding = androidx.compose.ui.unit.Dp(12f)
        val bottomPadding = androidx.compose.ui.unit.Dp(8f)
        val rowModifier = rowBase.padding(startPadding, topPadding, androidx.compose.ui.unit.Dp(32f), bottomPadding)
        val verticalAlignment = alignment.CenterVertically
        val arrangement = androidx.compose.foundation.layout.Arrangement
        group.call { androidx.compose.foundation.layout.Row(rowModifier, arrangement.Start, verticalAlignment) { val group = currentComposer; val rowScope = this
        group.startReplaceableGroup(1674079965)
        // isNullOrEmpty is used here rather than isNullOrBlank as in the other previews, so a
        // whitespace-only publication still produces an avatar.
        if (!website.publication.isNullOrEmpty()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = website.excerpt ?: ""
            group.call { UserAvatar(avatarSize, avatarName, website.publication) }
            group.call { Spacer(modifier.width(androidx.compose.ui.unit.Dp(8f))) }
        }
        group.endReplaceableGroup()
        val authorName = website.name
        group.startReplaceableGroup(1574176256)
        if (authorName != null) {
            val authorColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            group.call { androidx.compose.material.Text(authorName, color = authorColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = authorStyle) }
        }
        group.endReplaceableGroup()
        } }
        val columnBase = with(boxScope) { modifier.align(alignment.BottomStart) }.fillMaxWidth()
        val columnStart = androidx.compose.ui.unit.Dp(8f)
        val columnBottom = androidx.compose.ui.unit.Dp(8f)
        val columnModifier = columnBase.padding(start = columnStart, end = androidx.compose.ui.unit.Dp(16f), bottom = columnBottom)
        group.call { androidx.compose.foundation.layout.Column(columnModifier, arrangement.Top, alignment.Start) { val group = currentComposer; val columnScope = this
        group.startReplaceableGroup(1674080699)
        if (website.timestamp > 0L) {
            val timeText = website.timestamp.formatTimestamp(group.call { androidx.compose.ui.platform.LocalContext.current }, false)
            val timeColor = group.call { androidx.compose.ui.res.colorResource(R.color.textPrimary) }.copy(alpha = 0.6f)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            // This time line sets neither overflow nor maxLines, unlike the time lines in
            // ExistingArticle and ExistingStatus.
            group.call { androidx.compose.material.Text(timeText, color = timeColor, style = timeStyle) }
        }
        group.endReplaceableGroup()
        // Falls back to the address when the page has no title
        val title = website.link ?: website.realUrl.orEmpty()
        val textColorId = R.color.textPrimary
        val titleColor = group.call { androidx.compose.ui.res.colorResource(textColorId) }
        val titleStyle = TypographyStyles.SubtitleStyles.primary()
        val overflow = androidx.compose.ui.text.style.TextOverflow
        // The title Text is emitted unconditionally, outside any replaceable group. When both link
        // and realUrl are null, it is drawn with empty text.
        group.call { androidx.compose.material.Text(title, color = titleColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 4, style = titleStyle) }
        val description = website.excerpt
        group.startReplaceableGroup(1574177290)
        if (description != null) {
            val descriptionColor = group.call { androidx.compose.ui.res.colorResource(textColorId) }
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            group.call { androidx.compose.material.Text(description, color = descriptionColor, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = descriptionStyle) }
        }
        group.endReplaceableGroup()
        } }
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        } }
        if (androidx.compose.runtime.isTraceInProgress()) {
            androidx.compose.runtime.traceEventEnd()
        }
    } else {
        group.skipToGroupEnd()
    }
    val scope = group.endRestartGroup()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> SelectedWebsite(website, onDismiss, restartComposer, changed or 1) }
        scope.updateScope(restart)
    }
}

// Draws the thumbnail first, then a vertical black gradient over it
private object GradientBorder : (androidx.compose.ui.draw.CacheDrawScope) -> androidx.compose.ui.draw.DrawResult {
    /**
     * drawWithCache reruns this block only when the size or the state it reads changes, so the
     * brush is built once per size. The returned onDrawWithContent runs on every draw. Three
     * evenly spaced stops over the full height go from 50% black at the top, through 25% at
     * mid-height, to 50% at the bottom. Multiply darkens the image most at its top and bottom
     * edges.
     */
    override fun invoke(drawScope: androidx.compose.ui.draw.CacheDrawScope): androidx.compose.ui.draw.DrawResult {
        val halfBlack = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f)
        val brush = androidx.compose.ui.graphics.Brush.verticalGradient(listOf(halfBlack, androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.25f), androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f)), 0.0f, drawScope.size.height)
        return drawScope.onDrawWithContent {
            drawContent()
            drawRect(brush, blendMode = androidx.compose.ui.graphics.BlendMode.Multiply)
        }
    }
}

/**
 * Loading card entry point. It passes the ambient currentComposer and changed 0, so title, message
 * and onClick are each compared by the callee. onClick becomes onDismiss, which the loading card
 * never draws as a button.
 */
@Composable
fun showProcessingItemLoading(title: String, message: String, onClick: () -> Unit) =
    ProcessingItemLoading(title, message, onClick, currentComposer, 0)

/**
 * Error card entry point. onClick becomes the dismiss action, and because it is non-null the
 * dismiss button is always shown.
 */
@Composable
fun showProcessingItemError(title: String, message: String, onClick: () -> Unit) =
    ProcessingItemError(title, message, onClick, currentComposer, 0)

/**
 * Website preview entry point. The non-null onClick means SelectedWebsite always draws its
 * DismissButton.
 */
@Composable
fun showSelectedWebsite(website: UiState.FlipArticle, onClick: () -> Unit) =
    SelectedWebsite(website, onClick, currentComposer, 0)

/**
 * Status preview entry point. changed 0 makes ExistingStatus compare both the status and onClick,
 * and the dismiss button is always drawn.
 */
@Composable
fun showExistingStatus(status: UiState.StatusPreview, onClick: () -> Unit) =
    ExistingStatus(status, onClick, currentComposer, 0)

/**
 * Article preview entry point. As with the others, a non-null onClick guarantees the top-end
 * DismissButton.
 */
@Composable
fun showExistingArticle(article: UiState.ArticlePreview, onClick: () -> Unit) =
    ExistingArticle(article, onClick, currentComposer, 0)

/**
 * Uploaded image entry point. The dismiss button it always gets uses the isEnabled false color
 * scheme.
 */
@Composable
fun showUploadedImage(image: UiState.ImageUploaded, onClick: () -> Unit) =
    UploadedImage(image, onClick, currentComposer, 0)
