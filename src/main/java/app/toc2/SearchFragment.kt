/*
 * Shows search in a sheet that can open on a chosen subtab. newInstance stores the subtab id in
 * the arguments, and onCreateView reads it to build a search presenter and returns its themed
 * view. The presenter must exist before onViewCreated marks it shown and before onDismiss forwards
 * the dismissal. On each resume the dialog window is sized to the search width at full height.
 */
package app.toc2

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.R
import flipboard.activities.FlipboardActivity
import search.SearchPresenter
import sheet.ConsentSheet
import app.util.DimensionUtils
import app.util.getThemeData as getThemeColor

class SearchFragment : ConsentSheet() {
    // Kept in the arguments, so a fragment re-created after rotation or a restore opens the same subtab.
    private val initialTargetSubtabId: String? get() = arguments?.getString("initial_target_subtab_id")
    /**
     * Assigned only in onCreateView; onViewCreated and onDismiss read it, so either running before
     * a view is created would throw.
     */
    lateinit var presenter: SearchPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val flipboardActivity = DimensionUtils.activityFromContext(inflater.context) as FlipboardActivity
        // The parent container is passed on as the layout container, and the subtab id comes from
        // the arguments.
        presenter = SearchPresenter(
            flipboardActivity = flipboardActivity,
            layoutContainer = container,
            initialSubtabId = initialTargetSubtabId,
        )

        return presenter.view.apply {
            setBackgroundColor(flipboardActivity.getThemeColor(R.attr.backgroundDefault))
        }
    }

    /**
     * The dialog's own dismissal runs first, then the presenter is told.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.onDismissed()
    }

    override fun onResume() {
        super.onResume()

        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.searchWidth),
            WindowManager.LayoutParams.MATCH_PARENT,
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // onShown runs once the view is created, not inside onCreateView as in the notifications
        // sheet.
        presenter.onShown(null, null)
    }

    companion object {
        /**
         * A null id is stored as is, so the presenter then gets no initial subtab.
         */
        fun newInstance(targetSubTabId: String?) = SearchFragment().apply {
            arguments = Bundle().apply { putString("initial_target_subtab_id", targetSubTabId) }
        }
    }
}
