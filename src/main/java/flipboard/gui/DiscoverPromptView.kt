/*
 * Inflates the discover prompt layout, then shows an HTML title as plain text and hands the
 * character range of the title's first markup span to the partial-underline view, so only that
 * stretch is underlined. The continue button is looked up lazily from the inflated layout.
 */
package flipboard.gui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.R

class DiscoverPromptView constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val continueButton by bindView<IconButton>(R.id.discover_prompt_continue_button)

    init {
        View.inflate(context, R.layout.discover_prompt_view, this)

        val underlineTextView = findViewById<FLPartialUnderlineTextView>(R.id.title_textview)
        val titleText = context.getString(R.string.title_discover_and_share)
        val styledText = Html.fromHtml(titleText)
        underlineTextView.text = styledText.toString()
        // Any::class.java matches spans of every type, so whichever span comes first decides the
        // underlined range, and a title without markup leaves the bounds unset.
        val underlineSpan = styledText.getSpans(0, titleText.length, Any::class.java)
        if (underlineSpan.isNotEmpty()) {
            val start = styledText.getSpanStart(underlineSpan[0])
            val end = styledText.getSpanEnd(underlineSpan[0])
            if (start != -1 && end != -1) {
                underlineTextView.underlineLowerBound = start
                underlineTextView.underlineUpperBound = end
            }
        }
    }
}
