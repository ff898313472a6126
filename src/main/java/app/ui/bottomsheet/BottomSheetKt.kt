/*
 * Draws a bottom sheet whose height follows a remembered ModalBottomSheetValue: Expanded fills the
 * available height, HalfExpanded takes half, and any other value takes none. Vertical drags on the
 * sheet, and nested scrolls from its content, build up a drag offset that is added to that height
 * while the finger moves. On release, the offset picks the next state and is then reset. The
 * height animates toward the new value, and when it settles at 0dp the caller's onDismiss runs. A
 * Scrim behind the sheet sends taps outside it to Hidden, which ends in the same dismissal.
 */
@file:OptIn(ExperimentalMaterialApi::class)

package app.ui.bottomsheet

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetDefaults
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Surface
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import app.time.KeyboardState as Keyboard
import app.time.keyboardAsState
import kotlinx.coroutines.launch

@Composable
fun ComposeBottomSheet(
    sheetContent: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    initialState: ModalBottomSheetValue,
    sheetBackgroundColor: Color = MaterialTheme.colors.surface,
    sheetContentColor: Color = contentColorFor(sheetBackgroundColor),
    scrimColor: Color = ModalBottomSheetDefaults.scrimColor,
    onDismiss: () -> Unit
) {
    // --- Lógica de Estado ---
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Base height for the current state, recomputed from maxHeight on each composition inside
    // BoxWithConstraints.
    var sheetHeight by remember { mutableStateOf(0.dp) }
    // Seeded once from initialState, because remember has no key; later changes to the
    // initialState argument are ignored.
    var sheetState by remember { mutableStateOf(initialState) }
    val keyboardState = keyboardAsState()
    // Con el teclado abierto la hoja pasa a expandida
    if (sheetState != ModalBottomSheetValue.Expanded && keyboardState.value == Keyboard.Opened) {
        sheetState = ModalBottomSheetValue.Expanded
    }
    // --- UI  ---
    BoxWithConstraints(modifier) {
        // A drag must pass one sixth of the available height to change state; with maxHeight 600dp
        // the threshold is 100dp.
        val threshold = maxHeight / 6
        sheetHeight = when (sheetState) {
            ModalBottomSheetValue.Expanded -> maxHeight
            ModalBottomSheetValue.HalfExpanded -> maxHeight / 2
            else -> 0.dp
        }
        // Positive values make the sheet taller; drag deltas are positive downward, so they are
        // subtracted.
        var dragOffset by remember { mutableStateOf(0.dp) }

        // Al soltar, el desplazamiento arrastrado decide el nuevo estado de la hoja
        fun scrollFinished() {
            // With 600dp of space, HalfExpanded has a 300dp base height. An upward drag of 150dp
            // gives an offset of 150dp, which exceeds 100dp and expands the sheet. A downward drag
            // of 120dp gives -120dp, which is below -100dp and hides the sheet. A drag within plus
            // or minus the threshold leaves the state unchanged.
            if (dragOffset > threshold) {
                scope.launch { sheetState = ModalBottomSheetValue.Expanded }
            } else if (dragOffset < threshold * -1 && sheetState == ModalBottomSheetValue.Expanded) {
                scope.launch { sheetState = ModalBottomSheetValue.HalfExpanded }
            } else if (dragOffset < threshold * -1 && sheetState == ModalBottomSheetValue.HalfExpanded) {
                scope.launch { sheetState = ModalBottomSheetValue.Hidden }
            }
            // Reset so the animation target falls back to the base height of whichever state is
            // now current.
            dragOffset = 0.dp
        }

        // The target follows the finger through dragOffset. The listener fires whenever the
        // animation settles at 0dp, which is how reaching Hidden turns into a call to onDismiss.
        val animatedHeight by animateDpAsState(
            targetValue = sheetHeight + dragOffset,
            finishedListener = { if (it == 0.dp) onDismiss() }
        )
        val sheetModifier = when (sheetState) {
            ModalBottomSheetValue.Expanded -> Modifier.fillMaxSize().align(Alignment.Center)
            else -> Modifier.fillMaxWidth().align(Alignment.BottomCenter)
        }
        // In Expanded the content fills the box and ignores animatedHeight, so drags there show no
        // height change until release settles a new state.
        val contentModifier = when (sheetState) {
            ModalBottomSheetValue.Expanded -> Modifier.fillMaxSize().align(Alignment.Center)
            else -> Modifier.fillMaxWidth().height(animatedHeight)
        }
        // Composed before the Surface so the sheet lies on top and only touches outside it reach
        // the scrim.
        Scrim(
            color = scrimColor,
            onDismiss = { scope.launch { sheetState = ModalBottomSheetValue.Hidden } }
        )
        Surface(
            modifier = sheetModifier
                .pointerInput(Unit) {
                    // Consuming each change keeps the drag from reaching other gesture handlers; a
                    // cancelled drag drops the offset without changing state.
                    detectVerticalDragGestures(
                        onDragEnd = { scrollFinished() },
                        onDragCancel = { dragOffset = 0.dp },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset -= with(density) { dragAmount.toDp() }
                        }
                    )
                }
                .nestedScroll(object : NestedScrollConnection {
                    // Below Expanded the sheet takes every drag delta before the content sees it,
                    // so scrolling the content resizes the sheet instead.
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        return if (source == NestedScrollSource.Drag && sheetState != ModalBottomSheetValue.Expanded) {
                            dragOffset -= with(density) { available.y.toDp() }
                            available
                        } else {
                            super.onPreScroll(available, source)
                        }
                    }

                    // Drag that the content could not use, such as pulling down on a list already
                    // at its top, moves the sheet.
                    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                        return if (source == NestedScrollSource.Drag) {
                            dragOffset -= with(density) { available.y.toDp() }
                            available
                        } else {
                            super.onPostScroll(consumed, available, source)
                        }
                    }

                    // Below Expanded all fling velocity is claimed, so the content does not fling
                    // while the sheet is being resized.
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (sheetState != ModalBottomSheetValue.Expanded) {
                            return available
                        }
                        return super.onPreFling(available)
                    }

                    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                        // A drag that ends through the content's scrolling settles the sheet here,
                        // as onDragEnd does for drags on the sheet itself.
                        scrollFinished()
                        return super.onPostFling(consumed, available)
                    }
                }),
            shape = MaterialTheme.shapes.large,
            color = sheetBackgroundColor,
            contentColor = sheetContentColor,
            elevation = ModalBottomSheetDefaults.Elevation
        ) {
            Column(contentModifier) {
                sheetContent()
            }
        }
    }
}

@Composable
private fun Scrim(
    color: Color,
    onDismiss: () -> Unit
) {
    // When the colour is unspecified, nothing is drawn and outside taps are not caught.
    if (color.isSpecified) {
        val alpha by animateFloatAsState(targetValue = 1f, animationSpec = TweenSpec())
        Canvas(
            modifier = Modifier.fillMaxSize()
                .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
                .semantics(mergeDescendants = true) {
                    // Gives accessibility services the same dismiss action as a tap; returning
                    // true reports the action as handled.
                    onClick {
                        onDismiss()
                        true
                    }
                }
        ) {
            drawRect(color = color, alpha = alpha)
        }
    }
}
