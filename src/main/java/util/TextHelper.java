/*
 * Turns item HTML into plain text with the platform parser and trims it. A null input becomes an
 * empty string.
 */
package util;

import android.text.Html;

/** Plain text out of the HTML that items carry. */
public final class TextHelper {
    private TextHelper() {
    }

    /** The text with HTML markup removed and whitespace trimmed; flags are Html.fromHtml's. */
    public static String cleanText(String text, int flags) {
        if (text == null) {
            return "";
        }
        return Html.fromHtml(text, flags).toString().trim();
    }
}
