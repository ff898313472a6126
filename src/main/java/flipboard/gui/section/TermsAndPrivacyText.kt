/*
 * Fills a TextView with the linkified legal text and makes its link spans respond to taps.
 */
package flipboard.gui.section

import android.text.method.LinkMovementMethod
import android.widget.TextView

/**
 * Shows the legal text with the terms of use and privacy policy as links that open in the app;
 * [navFrom] is passed on for usage tracking.
 */
fun TextView.writeTermsAndPrivacyTextWithProminentButton(navFrom: String) {
    text = FeedItemUtils.linkifyLegalText(resources, navFrom)
    // Without this movement method the link spans would render but would not react to taps.
    movementMethod = LinkMovementMethod.getInstance()
}
