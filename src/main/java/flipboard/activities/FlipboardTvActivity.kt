/*
 * Creates a TvHomeView in code as the whole content and starts it the way the explore tab does.
 * The static start opens the screen from any context, and @JvmStatic lets Java call it on the
 * class.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.feed.section.TvHomeView

/** The TV home ("showflipboardtvhome" links): the TV content groups of [TvHomeView] on a screen of their own. */
class FlipboardTvActivity : FlipboardActivity() {

    override fun getScreenName(): String = "flipboard_tv"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tvHome = TvHomeView(this, true)
        setContentView(tvHome)
        // Shown as the explore tab shows it: being shown is what loads its groups.
        tvHome.setTitleAndButton(null, null)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }
}
