/*
 * Pairs the reason for a pre-roll decision with an ad tag URI that stays null until set.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

/** Whether a pre-roll ad plays before a video, why, and the ad tag to play. */
class PrerollInfo(val reason: UsageEvent.PrerollReason) {
    var adTagUri: Uri? = null
}
