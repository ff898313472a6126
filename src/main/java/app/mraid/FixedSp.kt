package app.mraid

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** A text size in sp that ignores the user's font scale. */
@Composable
fun fixedSp(value: Int): TextUnit = with(LocalDensity.current) { (value / fontScale).sp }
