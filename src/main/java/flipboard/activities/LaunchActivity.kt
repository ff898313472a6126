/*
 * Runs once per launch and hands off: it initialises the core, starts the Branch session through
 * its view model, picks the next screen and finishes itself. The nav-from value comes from the
 * intent, or defaults to app_launch, and is carried onto the next screen. The home intent depends
 * on the manager's navigation mode, and the companion builds the intents that other code uses to
 * enter here.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import app.feed.Navigator
import app.onboarding.FirstLaunchManager
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager

/**
 * The launcher activity: starts the core, then opens the first-launch screens on a first run and
 * the home screen otherwise, passing its extras (launch_from, widget type, new_user,
 * from_first_launch) on to it.
 */
class LaunchActivity : LaunchHiltActivity() {
    private val viewModel: LaunchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the manager's first-launch and navigation state is read below.
        CoreInitializer.initialize(this)
        viewModel.initBranch(this)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "app_launch"
        // a new user coming out of onboarding gets the picked topics and the first-launch sections
        if (intent.getBooleanExtra("from_first_launch", false) && intent.getBooleanExtra("new_user", false)) {
            FirstLaunchManager.applyFirstLaunchSections()
        }
        val next = if (FlipboardManager.instance.isFirstLaunch) {
            Navigator.buildFirstLaunchIntent(this, navFrom)
        } else {
            createHomeIntent(this, navFrom)
        }
        // All incoming extras are copied first, then nav-from is put again so that the resolved
        // default fills in a missing one.
        intent.extras?.let { next.putExtras(it) }
        next.putExtra(EXTRA_NAV_FROM, navFrom)
        startActivity(next)
        finish()
    }

    companion object launcher {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
            Intent(context, LaunchActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom)

        @JvmStatic
        fun getLaunchIntent(context: Context, navFrom: String): Intent = createIntent(context, navFrom)

        /**
         * The home screen as FlipboardActivity.createTocIntent chooses it: the carousel on a
         * phone, the table of contents on a tablet.
         */
        @JvmStatic
        fun createHomeIntent(context: Context, navFrom: String): Intent {
            val home = if (FlipboardManager.instance.navigationMode == FlipboardManager.NavigationMode.HOME_CAROUSEL) {
                HomeCarouselActivity::class.java
            } else {
                TabletTocActivity::class.java
            }
            // CLEAR_TOP together with SINGLE_TOP reuses a home activity already in the task and
            // clears the screens above it, instead of stacking a new one.
            return Intent(context, home)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_NAV_FROM, navFrom)
        }
    }
}
