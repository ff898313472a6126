/*
 * Pairs the source TextView with its editable text; editable may be null.
 */
package textevents

import android.text.Editable
import android.widget.TextView

data class TextViewAfterTextChangeEvent(val view: TextView, val editable: Editable?)
