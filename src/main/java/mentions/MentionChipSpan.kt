/*
 * An ImageSpan that draws a given Material chip drawable in text.
 */
package mentions

import android.text.style.ImageSpan
import com.google.android.material.chip.ChipDrawable

class MentionChipSpan(chip: ChipDrawable) : ImageSpan(chip)
