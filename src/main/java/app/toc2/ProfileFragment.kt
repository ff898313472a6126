/*
 * Shows the user profile in a sheet. It builds a ProfileView for the hosting activity with the
 * default themed background and keeps a reference to it until the view is destroyed. On resume it
 * sizes the dialog window to a fixed width and full height.
 */
package app.toc2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfileView
import sheet.ConsentSheet
import app.util.DimensionUtils
import app.util.getThemeData as getThemeColor

class ProfileFragment : ConsentSheet() {
    private var profileView: ProfileView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val flipboardActivity = DimensionUtils.activityFromContext(inflater.context) as FlipboardActivity
        // The lambda handed to the view dismisses this sheet, letting the view close it.
        return ProfileView(flipboardActivity) { dismiss() }.apply {
            profileView = this
            setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))
            setTitleAndButton(null, "toc")
        }
    }

    /**
     * hide runs before the reference is dropped; nulling the field keeps the destroyed view from
     * being held by the fragment.
     */
    override fun onDestroyView() {
        profileView?.hide()
        profileView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume, when the dialog's window exists: width comes from the profileWidth
        // dimension and height matches the parent.
        dialog?.window?.apply {
            setLayout(resources.getDimensionPixelSize(R.dimen.profileWidth), WindowManager.LayoutParams.MATCH_PARENT)
        }
    }
}
