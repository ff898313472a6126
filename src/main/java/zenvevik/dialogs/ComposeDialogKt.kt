package zenvevik.dialogs

import androidx.compose.ui.platform.x0_2
import app.R as IconR
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import app.state.UiState
import app.time.formatTimestamp
import app.R
import app.ui.button.iconButtonPainter
import app.ui.button.iconButtonSized
import app.ui.button.iconButtonVector
import app.ui.typography.TypographyStyles
import c0.k0_2
import c0.v1_2
import c0.z0_2
import h0.k2_2
import h0.p1_2
import u.e0_2
import u.l0_2
import u.o0_2
import u.p0_2
import u.s0_2
import ui.images.AsyncImageGif
import ui.images.UserAvatar
import x0.h0_2

private fun TopBar(isEnabled: Boolean, showBack: Boolean, showClose: Boolean, showDismiss: Boolean, onBack: () -> Unit, onClose: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.i(-1461518714)
    // A slot the caller left at 0 is filled here with 4 when group.b or group.P returns true, else
    // 2. A non-zero slot from the caller is kept as given.
    val dirty1 = if ((changed and 14) == 0) (if (group.b(isEnabled)) 4 else 2) or changed else changed
    val dirty2 = if ((changed and 112) == 0) dirty1 or (if (group.b(showBack)) 32 else 16) else dirty1
    val dirty3 = if ((changed and 896) == 0) dirty2 or (if (group.b(showClose)) 256 else 128) else dirty2
    val dirty4 = if ((changed and 7168) == 0) dirty3 or (if (group.b(showDismiss)) 2048 else 1024) else dirty3
    val dirty5 = if ((57344 and changed) == 0) dirty4 or (if (group.P(onBack)) 16384 else 8192) else dirty4
    // Each parameter has a 3-bit slot in the flags, with bit 0 below them. isEnabled uses bits 1-3
    // (mask 14) and showBack bits 4-6 (112), continuing up to onClose at bits 16-18 (458752). The
    // mask 374491 keeps bit 0 plus the low and top bit of each slot. 74898 is the value 2 in all
    // six slots (2+16+128+1024+8192+65536). A slot holding 2 or 6 therefore allows the skip, while
    // 4 in any slot or bit 0 set forces the body.
    val dirty = if ((458752 and changed) == 0) dirty5 or (if (group.P(onClose)) 131072 else 65536) else dirty5
    // Skip only when no argument changed and the composer allows skipping
    if ((374491 and dirty) != 74898 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(-1461518714, dirty, -1, "com.example.compose.dialogs.TopBar (ComposeDialog.kt:625)")
        }
        val rowModifier = e0_2.i(p0_2.l(s0.g_2.k0, 0.0f, 1, null), f2.h_2.q(0f), f2.h_2.q(12f))
        val verticalAlignment = s0.a_2.a.i()
        val horizontalArrangement = u.a_2.a.e()
        group.z(693286680)
        val rowPolicy = l0_2.a(horizontalArrangement, verticalAlignment, group, 54)
        group.z(-1323940314)
        val density = group.a(x0_2.d())
        val layoutDirection = group.a(x0_2.i())
        val viewConfiguration = group.a(x0_2.n())
        val node = n1.a_2.i0
        val factory = node.a()
        val content = l1.x_2.a(rowModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory)
        } else {
            group.q()
        }
        group.F()
        val updater = k2_2.a(group)
        k2_2.b(updater, rowPolicy, node.d())
        k2_2.b(updater, density, node.b())
        k2_2.b(updater, layoutDirection, node.c())
        k2_2.b(updater, viewConfiguration, node.f())
        group.d()
        content.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-678309503)
        val rowScope = o0_2.a
        // onClose is iconButtonVector's second argument, so shr 12 and 112 moves its slot from
        // bits 16-18 down to bits 4-6. This leading button is composed whatever isEnabled holds.
        iconButtonVector(f0.b_2.a(d0.a_2.b_2.a), onClose, null, null, false, null, q1.c_2.a(R.color.iconTint, group, 0), group, (dirty shr 12) and 112, 60)
        if (isEnabled) {
            group.z(-2096071327)
            // The visibility here is showDismiss || showBack, a computed value with no slot, so no
            // dirty bits are merged into its flags.
            p.c_2.c(rowScope, showDismiss || showBack, null, null, null, null, o0.c_2.b(group, 949363023, true) { _: p.d_2, visibilityComposer: Composer, visibilityChanged: Int ->
                if (h0.l_2.O()) {
                    h0.l_2.Z(949363023, visibilityChanged, -1, "com.example.compose.dialogs.TopBar.<anonymous>.<anonymous> (ComposeDialog.kt:646)")
                }
                // showBack replaces the back button with the same 24 dp z0_2 element that
                // ProcessingItemCore draws while isLoading.
                if (showBack) {
                    visibilityComposer.z(-258014724)
                    z0_2.a(e0_2.h(p0_2.r(s0.g_2.k0, f2.h_2.q(24f)), f2.h_2.q(12f)), 0L, 0.0f, visibilityComposer, 6, 6)
                    visibilityComposer.O()
                } else {
                    visibilityComposer.z(-258014501)
                    // shr 9 brings onBack from bits 13-15 to the second slot. shl 3 lifts
                    // showDismiss from bits 10-12 to bits 13-15, the fifth slot, matching onBack
                    // and showDismiss as the second and fifth arguments.
                    iconButtonVector(e0.c_2.a(d0.a_2.a.a()), onBack, null, null, showDismiss, null, q1.c_2.a(R.color.iconTint, visibilityComposer, 0), visibilityComposer, ((dirty shr 9) and 112) or ((dirty shl 3) and 57344), 44)
                    visibilityComposer.O()
                }
                if (h0.l_2.O()) {
                    h0.l_2.Y()
                }
            }, group, 1572870, 30)
            group.O()
        } else {
            group.z(-2096070610)
            p.c_2.c(rowScope, showClose, null, null, null, null, o0.c_2.b(group, -649851994, true) { _: p.d_2, visibilityComposer: Composer, visibilityChanged: Int ->
                if (h0.l_2.O()) {
                    h0.l_2.Z(-649851994, visibilityChanged, -1, "com.example.compose.dialogs.TopBar.<anonymous>.<anonymous> (ComposeDialog.kt:663)")
                }
                // This button also calls onBack, with showClose in the enabled position. shl 6
                // lifts showClose from bits 7-9 to bits 13-15 for the fifth argument. onClose
                // reaches only the leading button.
                iconButtonVector(e0.a_2.a(d0.a_2.a.a()), onBack, null, null, showClose, null, q1.c_2.a(R.color.iconTint, visibilityComposer, 0), visibilityComposer, ((dirty shr 9) and 112) or ((dirty shl 6) and 57344), 44)
                if (h0.l_2.O()) {
                    h0.l_2.Y()
                }
            }, group, 1572870 or ((dirty shr 3) and 112), 30)
            group.O()
        }
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        // The restart reuses the caller's flags with bit 0 set. Bit 0 is in every skip mask and
        // clear in every expected value, so a restarted call always runs the body.
        val restart = { restartComposer: Composer, _: Int -> TopBar(isEnabled, showBack, showClose, showDismiss, onBack, onClose, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

private fun BottomBar(isEnabled: Boolean, showMiddle: Boolean, onFirst: () -> Unit, onSecond: () -> Unit, onThird: () -> Unit, onFourth: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.i(-1830729804)
    val dirty1 = if ((changed and 14) == 0) (if (group.b(isEnabled)) 4 else 2) or changed else changed
    val dirty2 = if ((changed and 112) == 0) dirty1 or (if (group.b(showMiddle)) 32 else 16) else dirty1
    val dirty3 = if ((changed and 896) == 0) dirty2 or (if (group.P(onFirst)) 256 else 128) else dirty2
    val dirty4 = if ((changed and 7168) == 0) dirty3 or (if (group.P(onSecond)) 2048 else 1024) else dirty3
    val dirty5 = if ((57344 and changed) == 0) dirty4 or (if (group.P(onThird)) 16384 else 8192) else dirty4
    val dirty = if ((458752 and changed) == 0) dirty5 or (if (group.P(onFourth)) 131072 else 65536) else dirty5
    if ((374491 and dirty) != 74898 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(-1830729804, dirty, -1, "com.example.compose.dialogs.BottomBar (ComposeDialog.kt:676)")
        }
        val spacing = f2.h_2.q(12f)
        val innerPadding = f2.h_2.q(8f)
        val buttonSize = f2.h_2.q(48f)
        val iconSize = f2.h_2.q(20f)
        val fullWidth = p0_2.l(s0.g_2.k0, 0.0f, 1, null)
        val rowModifier = e0_2.h(fullWidth, spacing)
        val horizontalArrangement = u.a_2.a.f()
        val verticalAlignment = s0.a_2.a.i()
        group.z(693286680)
        val rowPolicy = l0_2.a(horizontalArrangement, verticalAlignment, group, 54)
        group.z(-1323940314)
        val density = group.a(x0_2.d())
        val layoutDirection = group.a(x0_2.i())
        val viewConfiguration = group.a(x0_2.n())
        val node = n1.a_2.i0
        val factory = node.a()
        val content = l1.x_2.a(rowModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory)
        } else {
            group.q()
        }
        group.F()
        val updater = k2_2.a(group)
        k2_2.b(updater, rowPolicy, node.d())
        k2_2.b(updater, density, node.b())
        k2_2.b(updater, layoutDirection, node.c())
        k2_2.b(updater, viewConfiguration, node.f())
        group.d()
        content.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-678309503)
        val rowScope = o0_2.a
        val firstIcon = q1.f_2.c(IconR.drawable.firstAction, group, 0)
        val surfaceColorId = R.color.surface
        val firstBackground = q1.c_2.a(surfaceColorId, group, 0)
        val firstTint = q1.c_2.a(R.color.iconTint, group, 0)
        // The first button gets a literal false where the others get isEnabled, and no
        // enabledBits, so isEnabled never changes it. shr 3 moves onFirst from bits 7-9 to the
        // second slot.
        iconButtonPainter(firstIcon, onFirst, null, h0_2.g(firstBackground), buttonSize, iconSize, innerPadding, false, null, firstTint, group, ((dirty shr 3) and 112) or 0x1b6008, 388)
        // A 12 dp spacer precedes every button but the first. Four buttons give three spacers;
        // with showMiddle false, three buttons give two.
        s0_2.a(p0_2.v(s0.g_2.k0, spacing), group, 6)
        val secondIcon = q1.f_2.c(IconR.drawable.secondAction, group, 0)
        val secondBackground = q1.c_2.a(surfaceColorId, group, 0)
        val secondTint = q1.c_2.a(R.color.iconTint, group, 0)
        val secondBackgroundColor = h0_2.g(secondBackground)
        // Moves the isEnabled bits into the slot of the buttons' enabled argument
        val enabledBits = (dirty shl 21) and 0x1c00000
        // shr 6 moves onSecond from bits 10-12 to the second slot. enabledBits lands on bits
        // 22-24, slot (22-1)/3 = 7, the eighth argument.
        iconButtonPainter(secondIcon, onSecond, null, secondBackgroundColor, buttonSize, iconSize, innerPadding, isEnabled, null, secondTint, group, ((dirty shr 6) and 112) or 0x1b6008 or enabledBits, 260)
        // The z call here and the O call after the if bracket the optional third button in both
        // cases. The calls around it stay the same whether or not showMiddle holds.
        group.z(1530896211)
        // Only the third button and its spacer depend on showMiddle. onThird is still read into
        // the flags when it is hidden.
        if (showMiddle) {
            s0_2.a(p0_2.v(s0.g_2.k0, spacing), group, 6)
            val thirdIcon = q1.f_2.c(IconR.drawable.thirdAction, group, 0)
            val thirdBackground = q1.c_2.a(surfaceColorId, group, 0)
            val thirdTint = q1.c_2.a(R.color.iconTint, group, 0)
            // shr 9 moves onThird from bits 13-15 to the second slot.
            iconButtonPainter(thirdIcon, onThird, null, h0_2.g(thirdBackground), buttonSize, iconSize, innerPadding, isEnabled, null, thirdTint, group, ((dirty shr 9) and 112) or 0x1b6008 or enabledBits, 260)
        }
        group.O()
        s0_2.a(p0_2.v(s0.g_2.k0, spacing), group, 6)
        val fourthIcon = q1.f_2.c(IconR.drawable.fourthAction, group, 0)
        val fourthBackground = q1.c_2.a(surfaceColorId, group, 0)
        val fourthTint = q1.c_2.a(R.color.iconTint, group, 0)
        // shr 12 moves onFourth from bits 16-18 to the second slot.
        iconButtonPainter(fourthIcon, onFourth, null, h0_2.g(fourthBackground), buttonSize, iconSize, innerPadding, isEnabled, null, fourthTint, group, ((dirty shr 12) and 112) or 0x1b6008 or enabledBits, 260)
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> BottomBar(isEnabled, showMiddle, onFirst, onSecond, onThird, onFourth, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

internal fun ProcessingItemLoading(title: String, body: String, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.i(966733286)
    var dirty = changed
    if ((changed and 14) == 0) {
        dirty = (if (group.P(title)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(body)) 32 else 16)
    }
    if ((changed and 896) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 256 else 128)
    }
    // There are three slots here. 731 keeps bit 0 plus the low and top bit of each, and 146 is 2
    // in all three (2+16+128).
    if ((dirty and 731) != 146 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(966733286, dirty, -1, "com.example.compose.dialogs.ProcessingItemLoading (ComposeDialog.kt:591)")
        }
        val shifted = dirty shl 3
        // Shifting by 3 moves title, body and onDismiss up one slot to match ProcessingItemCore's
        // second to fourth arguments. 6 fills the first slot for the literal true. defaults 16
        // marks icon as not supplied, so no icon is used.
        ProcessingItemCore(true, title, body, onDismiss, null, group, (shifted and 112) or 6 or (shifted and 896) or (shifted and 7168), 16)
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        scope.a { restartComposer: Composer, _: Int -> ProcessingItemLoading(title, body, onDismiss, restartComposer, changed or 1) }
    }
}

internal fun ProcessingItemError(title: String, body: String, onDismiss: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.i(1069726898)
    var dirty = changed
    if ((changed and 14) == 0) {
        dirty = (if (group.P(title)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(body)) 32 else 16)
    }
    if ((changed and 896) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 256 else 128)
    }
    if ((dirty and 731) != 146 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(1069726898, dirty, -1, "com.example.compose.dialogs.ProcessingItemError (ComposeDialog.kt:596)")
        }
        val errorIcon = f0.d_2.a(d0.a_2.b_2.a)
        val shifted = dirty shl 3
        // With defaults 0 and the icon slot left at 0, ProcessingItemCore checks errorIcon itself
        // and shows it whenever the card is not loading.
        ProcessingItemCore(false, title, body, onDismiss, errorIcon, group, (shifted and 112) or 6 or (shifted and 896) or (shifted and 7168), 0)
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        scope.a { restartComposer: Composer, _: Int -> ProcessingItemError(title, body, onDismiss, restartComposer, changed or 1) }
    }
}

private fun ProcessingItemCore(isLoading: Boolean, title: String, body: String, onDismiss: (() -> Unit)?, icon: b1.c_2?, composer: Composer, changed: Int, defaults: Int) {
    var dirty = changed
    var myIcon = icon
    val group = composer.i(365900479)
    // Bit n of defaults marks argument n+1 as not supplied. Its slot is then set to 6 without a
    // composer check: 6, 48, 384, 3072 and 24576 are 6 shifted by 0, 3, 6, 9 and 12.
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 14) == 0) {
        dirty = (if (group.b(isLoading)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 48
    } else if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(title)) 32 else 16)
    }
    if ((defaults and 4) != 0) {
        dirty = dirty or 384
    } else if ((changed and 896) == 0) {
        dirty = dirty or (if (group.P(body)) 256 else 128)
    }
    if ((defaults and 8) != 0) {
        dirty = dirty or 3072
    } else if ((changed and 7168) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 2048 else 1024)
    }
    val iconDefaulted = defaults and 16
    if (iconDefaulted != 0) {
        dirty = dirty or 24576
    } else if ((57344 and changed) == 0) {
        dirty = dirty or (if (group.P(icon)) 16384 else 8192)
    }
    val finalDirty = dirty
    // There are five slots here. 46811 keeps bit 0 plus the low and top bit of each slot, and 9362
    // is 2 in all five, so a defaulted slot holding 6 still passes.
    if ((finalDirty and 46811) != 9362 || !group.j()) {
        // The icon default is applied only when the body runs. The restart captures myIcon after
        // this point and passes defaults again, so a defaulted icon stays null.
        if (iconDefaulted != 0) {
            myIcon = null
        }
        if (h0.l_2.O()) {
            h0.l_2.Z(365900479, finalDirty, -1, "com.example.compose.dialogs.ProcessingItemCore (ComposeDialog.kt:544)")
        }
        val cardModifier = p0_2.l(s0.g_2.k0, 0.0f, 1, null)
        val elevation = f2.h_2.q(0f)
        val cardShape = z.g_2.c(f2.h_2.q(12f))
        val cardColor = q1.c_2.a(R.color.surface, group, 0)
        val border = r.k_2.a(f2.h_2.q(1f), q1.c_2.a(R.color.border, group, 0))
        val contentIcon = myIcon
        c0.h_2.a(cardModifier, cardShape, cardColor, 0L, border, elevation, o0.c_2.b(group, -590043908, true) { cardComposer: Composer, cardChanged: Int ->
            if ((cardChanged and 11) == 2 && cardComposer.j()) {
                cardComposer.I()
            } else {
                if (h0.l_2.O()) {
                    h0.l_2.Z(-590043908, cardChanged, -1, "com.example.compose.dialogs.ProcessingItemCore.<anonymous> (ComposeDialog.kt:552)")
                }
                val alignment = s0.a_2.a
                val boxAlignment = alignment.n()
                cardComposer.z(733328855)
                val modifier = s0.g_2.k0
                val boxPolicy = u.e_2.h(boxAlignment, false, cardComposer, 6)
                cardComposer.z(-1323940314)
                val density = cardComposer.a(x0_2.d())
                val layoutDirection = cardComposer.a(x0_2.i())
                val viewConfiguration = cardComposer.a(x0_2.n())
                val node = n1.a_2.i0
                val factory = node.a()
                val content = l1.x_2.a(modifier)
                if (!(cardComposer.l() is h0.f_2)) {
                    h0.i_2.c()
                }
                cardComposer.E()
                if (cardComposer.g()) {
                    cardComposer.s(factory)
                } else {
                    cardComposer.q()
                }
                cardComposer.F()
                val updater = k2_2.a(cardComposer)
                k2_2.b(updater, boxPolicy, node.d())
                k2_2.b(updater, density, node.b())
                k2_2.b(updater, layoutDirection, node.c())
                k2_2.b(updater, viewConfiguration, node.f())
                cardComposer.d()
                content.g0(p1_2.a(p1_2.b(cardComposer)), cardComposer, 0)
                cardComposer.z(2058660585)
                cardComposer.z(-2137368960)
                val boxScope = u.g_2.a
                cardComposer.z(-172429000)
                // The dismiss button never appears while isLoading or when onDismiss is null.
                if (!isLoading && onDismiss != null) {
                    // shr 6 and 112 moves onDismiss from bits 10-12 to the second slot, and 6
                    // fills the first slot for the literal true.
                    DismissButton(true, onDismiss, cardComposer, ((finalDirty shr 6) and 112) or 6)
                }
                cardComposer.O()
                // The column height is bounded by DialogDimensions.minHeight() and maxHeight().
                // The same maxHeight also bounds the thumbnails and the status card.
                val maxHeight = DialogDimensions.maxHeight()
                val columnModifier = e0_2.j(boxScope.a(p0_2.l(p0_2.g(modifier, DialogDimensions.minHeight(), maxHeight), 0.0f, 1, null), alignment.e()), f2.h_2.q(12f), 0.0f, 2, null)
                val horizontalAlignment = alignment.g()
                val verticalArrangement = u.a_2.a.b()
                cardComposer.z(-483455358)
                val columnPolicy = u.k_2.a(verticalArrangement, horizontalAlignment, cardComposer, 54)
                cardComposer.z(-1323940314)
                val density2 = cardComposer.a(x0_2.d())
                val layoutDirection2 = cardComposer.a(x0_2.i())
                val viewConfiguration2 = cardComposer.a(x0_2.n())
                val factory2 = node.a()
                val content2 = l1.x_2.a(columnModifier)
                if (!(cardComposer.l() is h0.f_2)) {
                    h0.i_2.c()
                }
                cardComposer.E()
                if (cardComposer.g()) {
                    cardComposer.s(factory2)
                } else {
                    cardComposer.q()
                }
                cardComposer.F()
                val updater2 = k2_2.a(cardComposer)
                k2_2.b(updater2, columnPolicy, node.d())
                k2_2.b(updater2, density2, node.b())
                k2_2.b(updater2, layoutDirection2, node.c())
                k2_2.b(updater2, viewConfiguration2, node.f())
                cardComposer.d()
                content2.g0(p1_2.a(p1_2.b(cardComposer)), cardComposer, 0)
                cardComposer.z(2058660585)
                cardComposer.z(-1163856341)
                val columnScope = u.n_2.a
                // Exactly one of three branches runs, each with its own constant. The third, with
                // no icon and not loading, draws nothing but still calls z and O.
                if (isLoading) {
                    cardComposer.z(1476333760)
                    z0_2.a(p0_2.r(modifier, f2.h_2.q(24f)), 0L, 0.0f, cardComposer, 6, 6)
                    cardComposer.O()
                } else if (contentIcon != null) {
                    cardComposer.z(1476333889)
                    // shr 12 and 14 moves icon's slot from bits 13-15 to bits 1-3, matching its
                    // first position here.
                    k0_2.b(contentIcon, "", p0_2.r(modifier, f2.h_2.q(24f)), 0L, cardComposer, ((finalDirty shr 12) and 14) or 432, 8)
                    cardComposer.O()
                } else {
                    cardComposer.z(1476334018)
                    cardComposer.O()
                }
                s0_2.a(p0_2.m(modifier, f2.h_2.q(16f)), cardComposer, 6)
                val titleColor = q1.c_2.a(R.color.titleText, cardComposer, 0)
                val textAlign = e2.f_2.b
                // shr 3 and 14 moves title from bits 4-6 to the first slot. Title and body share
                // the same e2.f_2 alignment value.
                v1_2.c(title, null, titleColor, 0L, null, null, null, 0L, null, e2.f_2.g(textAlign.a()), 0L, 0, false, 0, null, TypographyStyles.BodyStyles.primary(), cardComposer, (finalDirty shr 3) and 14, 0, 32250)
                s0_2.a(p0_2.m(modifier, f2.h_2.q(16f)), cardComposer, 6)
                val bodyColor = q1.c_2.a(R.color.bodyText, cardComposer, 0)
                // shr 6 and 14 moves body from bits 7-9 to the first slot.
                v1_2.c(body, null, bodyColor, 0L, null, null, null, 0L, null, e2.f_2.g(textAlign.a()), 0L, 0, false, 0, null, TypographyStyles.LabelStyles.primary(), cardComposer, (finalDirty shr 6) and 14, 0, 32250)
                cardComposer.O()
                cardComposer.O()
                cardComposer.u()
                cardComposer.O()
                cardComposer.O()
                cardComposer.O()
                cardComposer.O()
                cardComposer.u()
                cardComposer.O()
                cardComposer.O()
                if (h0.l_2.O()) {
                    h0.l_2.Y()
                }
            }
        }, group, 1769478, 8)
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restartIcon = myIcon
        val restart = { restartComposer: Composer, _: Int -> ProcessingItemCore(isLoading, title, body, onDismiss, restartIcon, restartComposer, changed or 1, defaults) }
        scope.a(restart)
    }
}

/**
 * The colours swap with isEnabled: true gives a textPrimary background with a background-coloured
 * tint, and false gives the reverse.
 */
private fun DismissButton(isEnabled: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    val group = composer.i(-884414296)
    val dirty1 = if ((changed and 14) == 0) (if (group.b(isEnabled)) 4 else 2) or changed else changed
    val dirty = if ((changed and 112) == 0) dirty1 or (if (group.P(onClick)) 32 else 16) else dirty1
    // 91 keeps bit 0 plus the low and top bit of two slots. 18 is 2 in both (2+16).
    if ((dirty and 91) != 18 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(-884414296, dirty, -1, "com.example.compose.dialogs.DismissButton (ComposeDialog.kt:601)")
        }
        val background = if (isEnabled) {
            group.z(1914248974)
            val color = q1.c_2.a(R.color.textPrimary, group, 0)
            group.O()
            color
        } else {
            group.z(1914249035)
            val color = q1.c_2.a(R.color.background, group, 0)
            group.O()
            color
        }
        val tint = if (isEnabled) {
            group.z(1914249126)
            val color = q1.c_2.a(R.color.background, group, 0)
            group.O()
            color
        } else {
            group.z(1914249187)
            val color = q1.c_2.a(R.color.textPrimary, group, 0)
            group.O()
            color
        }
        val closeIcon = f0.b_2.a(d0.a_2.b_2.a)
        val modifier = s0.g_2.k0
        val endPadding = f2.h_2.q(16f)
        // onClick is already in bits 4-6 and is also the second argument here, so dirty and 112
        // needs no shift.
        iconButtonSized(closeIcon, onClick, e0_2.l(modifier, 0.0f, f2.h_2.q(12f), endPadding, 0.0f, 9, null), background, f2.h_2.q(20f), f2.h_2.q(18f), f2.h_2.q(8f), false, null, tint, group, (dirty and 112) or 0x1b6000, 384)
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> DismissButton(isEnabled, onClick, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

/**
 * A non-null url is drawn under GradientBorder. A null url gets a bordered card with the thumbnail
 * placeholder content instead.
 */
private fun WebsiteThumbnail(url: String?, composer: Composer, changed: Int) {
    val dirty: Int
    val group = composer.i(-561086840)
    if ((changed and 14) == 0) {
        dirty = (if (group.P(url)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    // 11 keeps bit 0 plus the low and top bit of the single slot, so only 2 there allows the skip.
    if ((dirty and 11) != 2 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(-561086840, dirty, -1, "com.example.compose.dialogs.WebsiteThumbnail (ComposeDialog.kt:923)")
        }
        if (url != null) {
            group.z(-1148948416)
            val modifier = s0.g_2.k0
            val boxModifier = u0.d_2.a(p0_2.l(modifier, 0.0f, 1, null), z.g_2.b(z.c_2.b(f2.h_2.q(12f))))
            group.z(733328855)
            val alignment = s0.a_2.a
            val boxPolicy = u.e_2.h(alignment.o(), false, group, 0)
            group.z(-1323940314)
            val density = group.a(x0_2.d())
            val layoutDirection = group.a(x0_2.i())
            val viewConfiguration = group.a(x0_2.n())
            val node = n1.a_2.i0
            val factory = node.a()
            val content = l1.x_2.a(boxModifier)
            if (!(group.l() is h0.f_2)) {
                h0.i_2.c()
            }
            group.E()
            if (group.g()) {
                group.s(factory)
            } else {
                group.q()
            }
            group.F()
            val updater = k2_2.a(group)
            k2_2.b(updater, boxPolicy, node.d())
            k2_2.b(updater, density, node.b())
            k2_2.b(updater, layoutDirection, node.c())
            k2_2.b(updater, viewConfiguration, node.f())
            group.d()
            content.g0(p1_2.a(p1_2.b(group)), group, 0)
            group.z(2058660585)
            group.z(-2137368960)
            val boxScope = u.g_2.a
            // url is both the first and the second argument, so its slot is copied twice: dirty
            // and 14 for the first, and shl 3 and 112 for the second.
            AsyncImageGif(url, url, p0_2.l(p0_2.h(u0.i_2.b(modifier, GradientBorder), 0.0f, DialogDimensions.maxHeight(), 1, null), 0.0f, 1, null), null, null, alignment.e(), l1.f_2.a.a(), 0.0f, null, 0, group, 1769472 or (dirty and 14) or ((dirty shl 3) and 112), 920)
            group.O()
            group.O()
            group.u()
            group.O()
            group.O()
            group.O()
        } else {
            group.z(-1148947149)
            // The placeholder uses the same DialogDimensions.maxHeight() bound and 12 dp corner
            // radius as the image branch.
            val placeholderModifier = p0_2.l(p0_2.h(s0.g_2.k0, 0.0f, DialogDimensions.maxHeight(), 1, null), 0.0f, 1, null)
            val elevation = f2.h_2.q(0f)
            c0.h_2.a(placeholderModifier, z.g_2.c(f2.h_2.q(12f)), q1.c_2.a(R.color.surface, group, 0), 0L, r.k_2.a(f2.h_2.q(1f), q1.c_2.a(R.color.border, group, 0)), elevation, DialogComposables.thumbnailPlaceholder(), group, 1769478, 8)
            group.O()
        }
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> WebsiteThumbnail(url, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

internal fun ExistingArticle(article: UiState.ArticlePreview, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.i(121858938)
    if ((changed and 14) == 0) {
        dirty = (if (group.P(article)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 32 else 16)
    }
    // There are two slots here, checked as in DismissButton.
    if ((dirty and 91) != 18 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(121858938, changed, -1, "com.example.compose.dialogs.ExistingArticle (ComposeDialog.kt:811)")
        }
        val modifier = s0.g_2.k0
        val boxModifier = p0_2.l(modifier, 0.0f, 1, null)
        val alignment = s0.a_2.a
        val boxAlignment = alignment.n()
        group.z(733328855)
        val boxPolicy = u.e_2.h(boxAlignment, false, group, 6)
        group.z(-1323940314)
        val density = group.a(x0_2.d())
        val layoutDirection = group.a(x0_2.i())
        val viewConfiguration = group.a(x0_2.n())
        val node = n1.a_2.i0
        val factory = node.a()
        val content = l1.x_2.a(boxModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory)
        } else {
            group.q()
        }
        group.F()
        val updater = k2_2.a(group)
        k2_2.b(updater, boxPolicy, node.d())
        k2_2.b(updater, density, node.b())
        k2_2.b(updater, layoutDirection, node.c())
        k2_2.b(updater, viewConfiguration, node.f())
        group.d()
        content.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-2137368960)
        val boxScope = u.g_2.a
        // The flags passed here are 0, so WebsiteThumbnail checks the url itself on every call.
        WebsiteThumbnail(article.thumbnailUrl, group, 0)
        val rowBase = p0_2.l(boxScope.a(modifier, alignment.o()), 0.0f, 1, null)
        val startPadding = f2.h_2.q(8f)
        val topPadding = f2.h_2.q(12f)
        val bottomPadding = f2.h_2.q(8f)
        val rowModifier = e0_2.k(rowBase, startPadding, topPadding, f2.h_2.q(32f), bottomPadding)
        val verticalAlignment = alignment.i()
        group.z(693286680)
        val arrangement = u.a_2.a
        val rowPolicy = l0_2.a(arrangement.f(), verticalAlignment, group, 48)
        group.z(-1323940314)
        val density2 = group.a(x0_2.d())
        val layoutDirection2 = group.a(x0_2.i())
        val viewConfiguration2 = group.a(x0_2.n())
        val factory2 = node.a()
        val content2 = l1.x_2.a(rowModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory2)
        } else {
            group.q()
        }
        group.F()
        val updater2 = k2_2.a(group)
        k2_2.b(updater2, rowPolicy, node.d())
        k2_2.b(updater2, density2, node.b())
        k2_2.b(updater2, layoutDirection2, node.c())
        k2_2.b(updater2, viewConfiguration2, node.f())
        group.d()
        content2.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-678309503)
        val rowScope = o0_2.a
        group.z(-1036510548)
        // The avatar shows when either the avatar address or the author name is non-blank. A null
        // name reaches UserAvatar as "".
        if (!article.avatarUrl.isNullOrBlank() || !article.authorName.isNullOrBlank()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = article.authorName ?: ""
            UserAvatar(avatarSize, avatarName, article.avatarUrl, null, 0L, 0.0f, false, null, group, 6, 248)
            s0_2.a(p0_2.v(modifier, f2.h_2.q(8f)), group, 6)
        }
        group.O()
        val authorName = article.authorName
        group.z(839956897)
        // A blank but non-null authorName is still drawn, although the avatar test above treats
        // blank as absent.
        if (authorName != null) {
            val authorColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(authorName, null, authorColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 1, null, authorStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        val columnBase = p0_2.l(boxScope.a(modifier, alignment.d()), 0.0f, 1, null)
        val columnStart = f2.h_2.q(8f)
        val columnBottom = f2.h_2.q(8f)
        val columnModifier = e0_2.l(columnBase, columnStart, 0.0f, f2.h_2.q(16f), columnBottom, 2, null)
        group.z(-483455358)
        val columnPolicy = u.k_2.a(arrangement.g(), alignment.k(), group, 0)
        group.z(-1323940314)
        val density3 = group.a(x0_2.d())
        val layoutDirection3 = group.a(x0_2.i())
        val viewConfiguration3 = group.a(x0_2.n())
        val factory3 = node.a()
        val content3 = l1.x_2.a(columnModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory3)
        } else {
            group.q()
        }
        group.F()
        val updater3 = k2_2.a(group)
        k2_2.b(updater3, columnPolicy, node.d())
        k2_2.b(updater3, density3, node.b())
        k2_2.b(updater3, layoutDirection3, node.c())
        k2_2.b(updater3, viewConfiguration3, node.f())
        group.d()
        content3.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-1163856341)
        val columnScope = u.n_2.a
        group.z(-1036509732)
        // A zero or negative timestamp draws nothing, so no empty time line is left.
        if (article.timestamp > 0L) {
            val timeText = formatTimestamp(article.timestamp, group.a(androidx.compose.ui.platform.h0_2.g()), false)
            val timeColor = h0_2.k(q1.c_2.a(R.color.textPrimary, group, 0), 0.6f, 0.0f, 0.0f, 0.0f, 14, null)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(timeText, null, timeColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 0, null, timeStyle, group, 0, 48, 30714)
        }
        group.O()
        val title = article.title
        group.z(-1036509300)
        // A null title is left out. The title gets 4 in the position where the author and
        // description get 1.
        if (title != null) {
            val titleColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val titleStyle = TypographyStyles.SubtitleStyles.primary()
            v1_2.c(title, null, titleColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 4, null, titleStyle, group, 0, 3120, 22522)
        }
        group.O()
        val description = article.description
        group.z(839957987)
        if (description != null) {
            val descriptionColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            v1_2.c(description, null, descriptionColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 1, null, descriptionStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        // The dismiss button is composed after the thumbnail and both text blocks, with true for
        // the textPrimary-background variant.
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> ExistingArticle(article, onDismiss, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

internal fun ExistingStatus(status: UiState.StatusPreview, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.i(-1826734572)
    if ((changed and 14) == 0) {
        dirty = (if (group.P(status)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 32 else 16)
    }
    if ((dirty and 91) != 18 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(-1826734572, changed, -1, "com.example.compose.dialogs.ExistingStatus (ComposeDialog.kt:860)")
        }
        val modifier = s0.g_2.k0
        val roundedShape = z.g_2.b(z.c_2.b(f2.h_2.q(12f)))
        val clipped = u0.d_2.a(modifier, roundedShape)
        val fullWidth = p0_2.l(clipped, 0.0f, 1, null)
        val limitedHeight = p0_2.h(fullWidth, 0.0f, DialogDimensions.maxHeight(), 1, null)
        val statusBackground = q1.c_2.a(R.color.statusBackground, group, 0)
        // The box is clipped to 12 dp rounded corners and bounded by maxHeight before
        // statusBackground is applied.
        val boxModifier = r.g_2.b(limitedHeight, statusBackground, null, 2, null)
        val alignment = s0.a_2.a
        val boxAlignment = alignment.n()
        group.z(733328855)
        val boxPolicy = u.e_2.h(boxAlignment, false, group, 6)
        group.z(-1323940314)
        val density = group.a(x0_2.d())
        val layoutDirection = group.a(x0_2.i())
        val viewConfiguration = group.a(x0_2.n())
        val node = n1.a_2.i0
        val factory = node.a()
        val content = l1.x_2.a(boxModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory)
        } else {
            group.q()
        }
        group.F()
        val updater = k2_2.a(group)
        k2_2.b(updater, boxPolicy, node.d())
        k2_2.b(updater, density, node.b())
        k2_2.b(updater, layoutDirection, node.c())
        k2_2.b(updater, viewConfiguration, node.f())
        group.d()
        content.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-2137368960)
        val boxScope = u.g_2.a
        group.z(-852382458)
        // The image is drawn only when hasImage is set. status.text goes in the second position,
        // where WebsiteThumbnail passes the url and UploadedImage passes "".
        if (status.hasImage) {
            val imageModifier = u0.d_2.a(p0_2.l(modifier, 0.0f, 1, null), z.g_2.b(z.c_2.b(f2.h_2.q(12f))))
            val contentScale = l1.f_2.a.b()
            val imageAlignment = alignment.e()
            AsyncImageGif(status.imageUrl, status.text, imageModifier, null, null, imageAlignment, contentScale, 0.0f, null, 0, group, 1769472, 920)
        }
        group.O()
        val rowBase = p0_2.l(boxScope.a(modifier, alignment.o()), 0.0f, 1, null)
        val startPadding = f2.h_2.q(8f)
        val topPadding = f2.h_2.q(12f)
        val bottomPadding = f2.h_2.q(8f)
        val rowModifier = e0_2.k(rowBase, startPadding, topPadding, f2.h_2.q(32f), bottomPadding)
        val verticalAlignment = alignment.i()
        group.z(693286680)
        val arrangement = u.a_2.a
        val rowPolicy = l0_2.a(arrangement.f(), verticalAlignment, group, 48)
        group.z(-1323940314)
        val density2 = group.a(x0_2.d())
        val layoutDirection2 = group.a(x0_2.i())
        val viewConfiguration2 = group.a(x0_2.n())
        val factory2 = node.a()
        val content2 = l1.x_2.a(rowModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory2)
        } else {
            group.q()
        }
        group.F()
        val updater2 = k2_2.a(group)
        k2_2.b(updater2, rowPolicy, node.d())
        k2_2.b(updater2, density2, node.b())
        k2_2.b(updater2, layoutDirection2, node.c())
        k2_2.b(updater2, viewConfiguration2, node.f())
        group.d()
        content2.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-678309503)
        val rowScope = o0_2.a
        group.z(1602714256)
        // The avatar rule is the same as for articles: a non-blank avatar address or author name
        // is enough.
        if (!status.avatarUrl.isNullOrBlank() || !status.authorName.isNullOrBlank()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = status.authorName ?: ""
            UserAvatar(avatarSize, avatarName, status.avatarUrl, null, 0L, 0.0f, false, null, group, 6, 248)
            s0_2.a(p0_2.v(modifier, f2.h_2.q(8f)), group, 6)
        }
        group.O()
        val authorName = status.authorName
        group.z(-852381307)
        if (authorName != null) {
            val authorColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(authorName, null, authorColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 1, null, authorStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        val columnBase = p0_2.l(boxScope.a(modifier, alignment.d()), 0.0f, 1, null)
        val columnStart = f2.h_2.q(8f)
        val columnBottom = f2.h_2.q(8f)
        val columnModifier = e0_2.l(columnBase, columnStart, 0.0f, f2.h_2.q(16f), columnBottom, 2, null)
        group.z(-483455358)
        val columnPolicy = u.k_2.a(arrangement.g(), alignment.k(), group, 0)
        group.z(-1323940314)
        val density3 = group.a(x0_2.d())
        val layoutDirection3 = group.a(x0_2.i())
        val viewConfiguration3 = group.a(x0_2.n())
        val factory3 = node.a()
        val content3 = l1.x_2.a(columnModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory3)
        } else {
            group.q()
        }
        group.F()
        val updater3 = k2_2.a(group)
        k2_2.b(updater3, columnPolicy, node.d())
        k2_2.b(updater3, density3, node.b())
        k2_2.b(updater3, layoutDirection3, node.c())
        k2_2.b(updater3, viewConfiguration3, node.f())
        group.d()
        content3.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-1163856341)
        val columnScope = u.n_2.a
        group.z(1602715072)
        // A zero or negative timestamp draws nothing.
        if (status.timestamp > 0L) {
            val timeText = formatTimestamp(status.timestamp, group.a(androidx.compose.ui.platform.h0_2.g()), false)
            val timeColor = h0_2.k(q1.c_2.a(R.color.textPrimary, group, 0), 0.6f, 0.0f, 0.0f, 0.0f, 14, null)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(timeText, null, timeColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 0, null, timeStyle, group, 0, 48, 30714)
        }
        group.O()
        val text = status.text
        group.z(1602715502)
        // A null text is left out. It gets 4 where the description gets 1.
        if (text != null) {
            val textColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val textStyle = TypographyStyles.SubtitleStyles.primary()
            v1_2.c(text, null, textColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 4, null, textStyle, group, 0, 3120, 22522)
        }
        group.O()
        val description = status.description
        group.z(-852380219)
        if (description != null) {
            val descriptionColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            v1_2.c(description, null, descriptionColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 1, null, descriptionStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> ExistingStatus(status, onDismiss, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

/**
 * There is no skip check here, so the body runs on every call, including each restart.
 */
internal fun UploadedImage(image: UiState.ImageUploaded, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    val group = composer.i(-2089811686)
    if (h0.l_2.O()) {
        h0.l_2.Z(-2089811686, changed, -1, "com.example.compose.dialogs.UploadedImage (ComposeDialog.kt:743)")
    }
    val modifier = s0.g_2.k0
    val boxModifier = p0_2.l(modifier, 0.0f, 1, null)
    val alignment = s0.a_2.a
    val boxAlignment = alignment.n()
    group.z(733328855)
    val boxPolicy = u.e_2.h(boxAlignment, false, group, 6)
    group.z(-1323940314)
    val density = group.a(x0_2.d())
    val layoutDirection = group.a(x0_2.i())
    val viewConfiguration = group.a(x0_2.n())
    val node = n1.a_2.i0
    val factory = node.a()
    val content = l1.x_2.a(boxModifier)
    if (!(group.l() is h0.f_2)) {
        h0.i_2.c()
    }
    group.E()
    if (group.g()) {
        group.s(factory)
    } else {
        group.q()
    }
    group.F()
    val updater = k2_2.a(group)
    k2_2.b(updater, boxPolicy, node.d())
    k2_2.b(updater, density, node.b())
    k2_2.b(updater, layoutDirection, node.c())
    k2_2.b(updater, viewConfiguration, node.f())
    group.d()
    content.g0(p1_2.a(p1_2.b(group)), group, 0)
    group.z(2058660585)
    group.z(-2137368960)
    val boxScope = u.g_2.a
    val fullWidth = p0_2.l(modifier, 0.0f, 1, null)
    val imageModifier = u0.d_2.a(fullWidth, z.g_2.b(z.c_2.b(f2.h_2.q(12f))))
    val contentScale = l1.f_2.a.b()
    val imageAlignment = alignment.e()
    // "" goes in the second position, where the other previews pass text or a url.
    AsyncImageGif(image.imageUri, "", imageModifier, null, null, imageAlignment, contentScale, 0.0f, null, 0, group, 1769528, 920)
    if (onDismiss != null) {
        // This preview alone passes false, the inverted colour variant of DismissButton.
        DismissButton(false, onDismiss, group, 6)
    }
    group.O()
    group.O()
    group.u()
    group.O()
    group.O()
    if (h0.l_2.O()) {
        h0.l_2.Y()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> UploadedImage(image, onDismiss, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

internal fun SelectedWebsite(website: UiState.FlipArticle, onDismiss: (() -> Unit)?, composer: Composer, changed: Int) {
    var dirty = changed
    val group = composer.i(1719584420)
    if ((changed and 14) == 0) {
        dirty = (if (group.P(website)) 4 else 2) or changed
    }
    if ((changed and 112) == 0) {
        dirty = dirty or (if (group.P(onDismiss)) 32 else 16)
    }
    if ((dirty and 91) != 18 || !group.j()) {
        if (h0.l_2.O()) {
            h0.l_2.Z(1719584420, changed, -1, "com.example.compose.dialogs.SelectedWebsite (ComposeDialog.kt:764)")
        }
        val modifier = s0.g_2.k0
        val boxModifier = p0_2.l(modifier, 0.0f, 1, null)
        val alignment = s0.a_2.a
        val boxAlignment = alignment.n()
        group.z(733328855)
        val boxPolicy = u.e_2.h(boxAlignment, false, group, 6)
        group.z(-1323940314)
        val density = group.a(x0_2.d())
        val layoutDirection = group.a(x0_2.i())
        val viewConfiguration = group.a(x0_2.n())
        val node = n1.a_2.i0
        val factory = node.a()
        val content = l1.x_2.a(boxModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory)
        } else {
            group.q()
        }
        group.F()
        val updater = k2_2.a(group)
        k2_2.b(updater, boxPolicy, node.d())
        k2_2.b(updater, density, node.b())
        k2_2.b(updater, layoutDirection, node.c())
        k2_2.b(updater, viewConfiguration, node.f())
        group.d()
        content.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-2137368960)
        val boxScope = u.g_2.a
        WebsiteThumbnail(website.thumbnailUrl, group, 0)
        val rowBase = p0_2.l(boxScope.a(modifier, alignment.o()), 0.0f, 1, null)
        val startPadding = f2.h_2.q(8f)
        val topPadding = f2.h_2.q(12f)
        val bottomPadding = f2.h_2.q(8f)
        val rowModifier = e0_2.k(rowBase, startPadding, topPadding, f2.h_2.q(32f), bottomPadding)
        val verticalAlignment = alignment.i()
        group.z(693286680)
        val arrangement = u.a_2.a
        val rowPolicy = l0_2.a(arrangement.f(), verticalAlignment, group, 48)
        group.z(-1323940314)
        val density2 = group.a(x0_2.d())
        val layoutDirection2 = group.a(x0_2.i())
        val viewConfiguration2 = group.a(x0_2.n())
        val factory2 = node.a()
        val content2 = l1.x_2.a(rowModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory2)
        } else {
            group.q()
        }
        group.F()
        val updater2 = k2_2.a(group)
        k2_2.b(updater2, rowPolicy, node.d())
        k2_2.b(updater2, density2, node.b())
        k2_2.b(updater2, layoutDirection2, node.c())
        k2_2.b(updater2, viewConfiguration2, node.f())
        group.d()
        content2.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-678309503)
        val rowScope = o0_2.a
        group.z(1674079965)
        // Only a non-empty avatarUrl shows the avatar. A whitespace-only address still passes, and
        // an author name alone does not, unlike the article and status previews.
        if (!website.avatarUrl.isNullOrEmpty()) {
            val avatarSize = DialogDimensions.avatarSize()
            val avatarName = website.description ?: ""
            UserAvatar(avatarSize, avatarName, website.avatarUrl, null, 0L, 0.0f, false, null, group, 6, 248)
            s0_2.a(p0_2.v(modifier, f2.h_2.q(8f)), group, 6)
        }
        group.O()
        val authorName = website.authorName
        group.z(1574176256)
        if (authorName != null) {
            val authorColor = q1.c_2.a(R.color.textPrimary, group, 0)
            val authorStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(authorName, null, authorColor, 0L, null, null, null, 0L, null, null, 0L, e2.p_2.a.b(), false, 1, null, authorStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        val columnBase = p0_2.l(boxScope.a(modifier, alignment.d()), 0.0f, 1, null)
        val columnStart = f2.h_2.q(8f)
        val columnBottom = f2.h_2.q(8f)
        val columnModifier = e0_2.l(columnBase, columnStart, 0.0f, f2.h_2.q(16f), columnBottom, 2, null)
        group.z(-483455358)
        val columnPolicy = u.k_2.a(arrangement.g(), alignment.k(), group, 0)
        group.z(-1323940314)
        val density3 = group.a(x0_2.d())
        val layoutDirection3 = group.a(x0_2.i())
        val viewConfiguration3 = group.a(x0_2.n())
        val factory3 = node.a()
        val content3 = l1.x_2.a(columnModifier)
        if (!(group.l() is h0.f_2)) {
            h0.i_2.c()
        }
        group.E()
        if (group.g()) {
            group.s(factory3)
        } else {
            group.q()
        }
        group.F()
        val updater3 = k2_2.a(group)
        k2_2.b(updater3, columnPolicy, node.d())
        k2_2.b(updater3, density3, node.b())
        k2_2.b(updater3, layoutDirection3, node.c())
        k2_2.b(updater3, viewConfiguration3, node.f())
        group.d()
        content3.g0(p1_2.a(p1_2.b(group)), group, 0)
        group.z(2058660585)
        group.z(-1163856341)
        val columnScope = u.n_2.a
        group.z(1674080699)
        // A zero or negative timestamp draws nothing.
        if (website.timestamp > 0L) {
            val timeText = formatTimestamp(website.timestamp, group.a(androidx.compose.ui.platform.h0_2.g()), false)
            val timeColor = h0_2.k(q1.c_2.a(R.color.textPrimary, group, 0), 0.6f, 0.0f, 0.0f, 0.0f, 14, null)
            val timeStyle = TypographyStyles.LabelStyles.secondary()
            v1_2.c(timeText, null, timeColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, null, timeStyle, group, 0, 0, 32762)
        }
        group.O()
        // Falls back to the address when the page has no title
        val title = website.title ?: website.url
        val textColorId = R.color.textPrimary
        val titleColor = q1.c_2.a(textColorId, group, 0)
        val titleStyle = TypographyStyles.SubtitleStyles.primary()
        val overflow = e2.p_2.a
        // The title is always drawn, because it falls back to the url when absent.
        v1_2.c(title, null, titleColor, 0L, null, null, null, 0L, null, null, 0L, overflow.b(), false, 4, null, titleStyle, group, 0, 3120, 22522)
        val description = website.description
        group.z(1574177290)
        if (description != null) {
            val descriptionColor = q1.c_2.a(textColorId, group, 0)
            val descriptionStyle = TypographyStyles.BodyStyles.secondary()
            v1_2.c(description, null, descriptionColor, 0L, null, null, null, 0L, null, null, 0L, overflow.b(), false, 1, null, descriptionStyle, group, 0, 3120, 22522)
        }
        group.O()
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (onDismiss != null) {
            DismissButton(true, onDismiss, group, 6)
        }
        group.O()
        group.O()
        group.u()
        group.O()
        group.O()
        if (h0.l_2.O()) {
            h0.l_2.Y()
        }
    } else {
        group.I()
    }
    val scope = group.m()
    if (scope != null) {
        val restart = { restartComposer: Composer, _: Int -> SelectedWebsite(website, onDismiss, restartComposer, changed or 1) }
        scope.a(restart)
    }
}

// Draws the thumbnail first, then a vertical black gradient over it
private object GradientBorder : (u0.c_2) -> u0.j_2 {
    override fun invoke(drawScope: u0.c_2): u0.j_2 {
        val halfBlack = h0_2.k(h0_2.b.a(), 0.5f, 0.0f, 0.0f, 0.0f, 14, null)
        // The three stops have alpha 0.5, 0.25 and 0.5, so both ends are twice as dark as the
        // middle.
        val brush = x0.w_2.a_2.c(x0.w_2.b, wk.u_2.m(h0_2.g(halfBlack), h0_2.g(h0_2.k(h0_2.b.a(), 0.25f, 0.0f, 0.0f, 0.0f, 14, null)), h0_2.g(h0_2.k(h0_2.b.a(), 0.5f, 0.0f, 0.0f, 0.0f, 14, null))), 0.0f, w0.l_2.g(drawScope.c()), 0, 8, null)
        return drawScope.o { contentScope: z0.c_2 ->
            contentScope.F0()
            z0.e_2.l(contentScope, brush, 0L, 0L, 0.0f, null, null, x0.t_2.b.r(), 62, null)
        }
    }
}

@Composable
fun showProcessingItemLoading(title: String, message: String, onClick: () -> Unit) =
    ProcessingItemLoading(title, message, onClick, currentComposer, 0)

@Composable
fun showProcessingItemError(title: String, message: String, onClick: () -> Unit) =
    ProcessingItemError(title, message, onClick, currentComposer, 0)

@Composable
fun showSelectedWebsite(website: UiState.FlipArticle, onClick: () -> Unit) =
    SelectedWebsite(website, onClick, currentComposer, 0)

@Composable
fun showExistingStatus(status: UiState.StatusPreview, onClick: () -> Unit) =
    ExistingStatus(status, onClick, currentComposer, 0)

@Composable
fun showExistingArticle(article: UiState.ArticlePreview, onClick: () -> Unit) =
    ExistingArticle(article, onClick, currentComposer, 0)

@Composable
fun showUploadedImage(image: UiState.ImageUploaded, onClick: () -> Unit) =
    UploadedImage(image, onClick, currentComposer, 0)
