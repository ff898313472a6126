/*
 * Reflows text around a top-corner cut-out by rewriting the text it shows at measure time.
 * onMeasure breaks the source text at the cut-out's width, turns the lines beside the cut-out into
 * hard-broken lines, shows that rewritten text and keeps the source in originalText. The wrapping
 * flag marks the setText calls made by this class, so the override can tell them apart from
 * outside calls, which drop the stored source. setExclusion puts the source back before asking for
 * a new layout.
 */
package flipboard.gui

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * A text view for feed text. Its text can wrap around a cut-out in a top corner: the lines that lie
 * within the cut-out's height are broken to the width left beside it.
 */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /**
     * onMeasure only checks that a corner is set; which corner it is does not change the result.
     */
    enum class Corner { TOP_RIGHT }

    private var exclusionCorner: Corner? = null
    private var exclusionLineWidth = 0
    private var exclusionHeight = 0
    /**
     * This holds the unwrapped source while the shown text is a rewritten version. It is null
     * while the shown text is the caller's own.
     */
    private var originalText: CharSequence? = null
    private var wrapping = false

    /**
     * This is the view's own paint object, so changes made through it affect how the text is
     * drawn.
     */
    val textPaint: TextPaint get() = paint

    /**
     * Sets a cut-out in [corner]: lines within [height] px from the top are [lineWidth] px wide. A
     * null corner removes the cut-out.
     */
    fun setExclusion(corner: Corner?, lineWidth: Int, height: Int) {
        exclusionCorner = corner
        exclusionLineWidth = lineWidth
        exclusionHeight = height
        // The source is restored first, so the next measure breaks the caller's text and not text
        // already broken for the old cut-out.
        originalText?.let { restoreText(it) }
        requestLayout()
    }

    /** Sets the text and the language its lines are broken for. */
    fun setTextWithLanguage(text: CharSequence?, language: String?) {
        // A null language leaves the current text locale unchanged.
        if (language != null) textLocale = Locale.forLanguageTag(language)
        setText(text)
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // An outside call drops the stored source, so the new text becomes the source at the next
        // measure.
        if (!wrapping) originalText = null
        super.setText(text, type)
    }

    private fun restoreText(text: CharSequence) {
        // The flag keeps the setText override from clearing originalText during the restore.
        // originalText is then cleared here.
        wrapping = true
        setText(text)
        wrapping = false
        originalText = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val corner = exclusionCorner
        val source = originalText ?: text
        if (corner != null && exclusionLineWidth > 0 && exclusionHeight > 0 && source.isNotEmpty()) {
            // This is the number of lines beside the cut-out, rounded up so a partly covered line
            // is narrowed too. For example, a 100 px cut-out with 40 px lines gives 3.
            val lines = Math.ceil(exclusionHeight.toDouble() / lineHeight).toInt()
            val layout = StaticLayout.Builder.obtain(source, 0, source.length, paint, exclusionLineWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).build()
            // Text that fits within those lines at the narrow width is shown unchanged.
            val wrapped = if (layout.lineCount > lines) {
                // The lines beside the cut-out end in hard breaks; the rest flows at full width.
                val builder = android.text.SpannableStringBuilder()
                for (i in 0 until lines) {
                    // Each line loses its trailing newlines and spaces, and then gets exactly one
                    // newline, so no blank lines appear.
                    builder.append(source.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).trimEnd('\n', ' ')).append('\n')
                }
                // The remainder starts at the first line below the cut-out and keeps its own
                // breaks.
                builder.append(source.subSequence(layout.getLineStart(lines), source.length))
            } else source
            wrapping = true
            setText(wrapped)
            wrapping = false
            // originalText is assigned after the guarded setText, so the source survives until an
            // outside setText.
            originalText = source
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
