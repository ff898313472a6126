/*
 * Runs an ordered list of validators on demand: validate stops at the first rejection and shows
 * its message, and a pass clears any earlier error. bindLayout is separate and only sets the
 * layout's label and placeholder texts.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A text input field checked by [InputValidator]s, in the order they were added; the first one
 * that rejects the text puts its message up as the error.
 */
class FLTextInputEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextInputEditText(context, attrs) {

    private val validators = mutableListOf<InputValidator>()

    fun addValidator(validator: InputValidator): FLTextInputEditText {
        // Returning this lets several validators be added in one chained call.
        validators.add(validator)
        return this
    }

    /**
     * Checks the text with the validators; the error goes to [layout] when given, else to this
     * field. Returns whether all of them accept it.
     */
    @JvmOverloads
    fun validate(layout: TextInputLayout? = null): Boolean {
        // A null text is checked as an empty string.
        val input = text?.toString() ?: ""
        val failed = validators.firstOrNull { !it.validate(input) }
        if (layout != null) {
            // On success failed is null, so the error set here is null and any earlier message is
            // cleared.
            layout.error = failed?.errorMessage
        } else {
            error = failed?.errorMessage
        }
        return failed == null
    }

    /** Shows [title] as the label of [layout] and [hint] as the text of the empty field. */
    fun bindLayout(layout: TextInputLayout, title: String, hint: String) {
        layout.hint = title
        layout.placeholderText = hint
    }
}
