/*
 * Shows notifications in a sheet. On view creation it resolves the hosting activity and builds a
 * notifications presenter. It then marks the presenter as shown with null arguments and returns
 * the presenter's view, painted with the theme's default background color.
 */
package app.toc2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import flipboard.activities.FlipboardActivity
import notifications.NotificationsPresenter
import sheet.ConsentSheet
import app.util.DimensionUtils
import app.util.getThemeData as getThemeColor

class NotificationsFragment : ConsentSheet() {
    lateinit var presenter: NotificationsPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val flipboardActivity = DimensionUtils.activityFromContext(inflater.context) as FlipboardActivity

        // A new presenter is built each time the view is created, replacing any earlier one.
        presenter = NotificationsPresenter(flipboardActivity)
        presenter.onShown(null, null)

        return presenter.view.apply {
            setBackgroundColor(flipboardActivity.getThemeColor(R.attr.backgroundDefault))
        }
    }
}
