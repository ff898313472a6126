/*
 * Hosts the ad settings fragment under a toolbar titled with the settings string, and is opened
 * through its companion's start.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.settings2.AdSettingsFragment as PartnerAdsSettingsFragment
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class PartnerAdsPreferenceActivity : BaseActivity() {

    override fun getScreenName(): String {
        return "partner_ads_settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_partner_ads_preferences)

        val toolbar = findViewById<FLToolbar>(IdRes.toolbar)
        toolbar.clearTitleStyle()
        setupToolbar(toolbar)
        toolbar.setTitle(StringRes.menu_settings)

        // The fragment is placed with replace, so a repeated run swaps in a new instance instead
        // of stacking another one.
        supportFragmentManager.beginTransaction().replace(IdRes.fragmentContent, PartnerAdsSettingsFragment()).commit()
    }

    /**
     * Naming the companion LAUNCHER lets callers write
     * PartnerAdsPreferenceActivity.LAUNCHER.start(context).
     */
    companion object LAUNCHER {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // NEW_TASK lets start run from a non-Activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
