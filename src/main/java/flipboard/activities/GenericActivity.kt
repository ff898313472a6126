/*
 * Reads a page number from the intent, builds that page's presenter, and stacks the toolbar layout
 * above the page's view in a vertical layout built in code. The presenter supplies the toolbar
 * title and the usage screen name, and it receives every activity result after the base class. A
 * missing or unknown page number finishes the activity at once.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.R

/**
 * Hosts one account page under a toolbar: page 0 is [ChangeEmailPage], page 1 is
 * [UpdatePasswordController]. Activity results go to the page.
 */
class GenericActivity : FlipboardActivity() {

    /** A page shown by [GenericActivity]. */
    interface Presenter {
        fun getTitle(): String
        fun getSourceName(): String
        fun getView(): View
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    private var presenter: Presenter? = null

    /**
     * Falls back to "generic" before a page is set, or when no page was chosen.
     */
    override fun getScreenName(): String = presenter?.getSourceName() ?: "generic"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 is the default for a missing extra; it matches no page and goes to the null branch.
        val page = when (intent.getIntExtra(EXTRA_PAGE, -1)) {
            PAGE_CHANGE_EMAIL -> ChangeEmailPage(this)
            PAGE_UPDATE_PASSWORD -> UpdatePasswordController(this)
            else -> null
        }
        if (page == null) {
            finish()
            return
        }
        presenter = page
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        layoutInflater.inflate(R.layout.toolbar, root, true)
        root.addView(page.getView(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        val toolbar = toolbar
        toolbar.title = page.getTitle()
        setupToolbar(toolbar)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    companion object launcher {
        private const val EXTRA_PAGE = "extra_generic_page"
        const val PAGE_CHANGE_EMAIL = 0
        const val PAGE_UPDATE_PASSWORD = 1

        /**
         * page should be PAGE_CHANGE_EMAIL or PAGE_UPDATE_PASSWORD; any other value opens the
         * screen and closes it again at once.
         */
        fun launch(context: Context, page: Int) {
            val intent = Intent(context, GenericActivity::class.java).putExtra(EXTRA_PAGE, page)
            context.startActivity(intent)
        }
    }
}
