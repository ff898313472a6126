package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import app.R.layout as LayoutRes

/**
 * Uses checkbox state, shown with a radio button widget.
 */
class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        widgetLayoutResource = LayoutRes.radio_button_preference
    }

    // A checked radio button stays checked when clicked again
    override fun onClick() {
        if (!isChecked) {
            super.onClick()
        }
    }
}
