/*
 * Maps each overflow menu option type to the string resource id used as its label.
 */
package app.commentary

import androidx.annotation.StringRes
import app.R.string as StringIds

@StringRes
fun getLabelResId(type: OverflowOptionType): Int {

    // The when has no else branch, so adding a new option type stops compilation until that type
    // gets a label here.
    return when (type){
        OverflowOptionType.COPY -> StringIds.copy
        OverflowOptionType.BLOCK -> StringIds.block
        OverflowOptionType.REPORT -> StringIds.report
        OverflowOptionType.MUTE -> StringIds.mute
        OverflowOptionType.REMOVE -> StringIds.remove
    }
}
