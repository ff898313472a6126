/*
 * Colours the text of the mention being typed red.
 */
package mentions

import android.graphics.Color
import android.text.style.ForegroundColorSpan

class MentionHighlightSpan: ForegroundColorSpan(Color.RED)
