/*
 * Shows a table-of-contents screen limited to sections that pass isPremiumSection. launch starts
 * it with a navigation-source extra. onCreate builds the screen from a lazily created TocView
 * backed by a view model from ViewModelProvider, then passes that source to the view's title
 * setup.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.drawer.TocView
import app.feed.isPremiumSection
import flipboard.activities.FlipboardActivity
import flipboard.activities.StateViewModel
import app.R.drawable as DrawableRes
import app.util.getDrawableCompat

class FlipboardTvTocActivity : FlipboardActivity() {

    /**
     * Holds fixed state: user-defined order, all categories, no search text, no filtering and no
     * reordering.
     */
    class TocViewModel : StateViewModel(), TocView.TocModel {
        override var searchText: CharSequence = ""
        override var isFiltered: Boolean = false
        override var sortOrder = TocView.TocSortOrder.USER_DEFINED
        override var category = TocView.TocCategory.ALL
        override val isReorderable: Boolean = false
    }

    /**
     * Lazy, so the view is built on first access in onCreate once the activity exists; building it
     * reads viewModel, which is created at that point too.
     */
    val tocView: TocView by lazy {
        TocView(this, viewModel, true,
                onBackButtonClicked = { finish() },
                headerTitleIcon = getDrawableCompat(DrawableRes.closeIcon),
                showFilterButton = false,
                isReorderingEnabled = false,
                sectionFilter = { isPremiumSection(it) })
    }

    private val viewModel: TocViewModel by lazy {
        // Scoped to this activity, so the same instance survives configuration changes, and
        // createActivityState returns it as the activity state.
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    override fun createActivityState(): TocViewModel {
        return viewModel
    }

    companion object {
        fun launch(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    override fun getScreenName(): String {
        return "flipboard_tv_toc"
    }

    override fun onCreate(base: Bundle?) {
        super.onCreate(base)
        setContentView(tocView.view)
        // Falls back to "unknown" when the activity was started without the extra that launch puts
        // in.
        tocView.setTitleAndButton(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }
}
