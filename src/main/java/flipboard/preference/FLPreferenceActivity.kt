/*
 * Opens the settings activity, either at the main screen or at one target screen passed as an enum
 * ordinal extra. onCreate turns that extra into a toolbar title and a root fragment. Nested
 * preference screens are pushed onto the fragment back stack, named by their preference titles,
 * and a back-stack listener retitles the toolbar from those names. The title is saved and restored
 * across recreation.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
import app.feed.LocationHelper
import app.settings2.DataUsageFragment
import app.settings2.EditionPreferenceFragment
import app.settings2.PushNotificationsFragment
import app.settings2.SettingsFragment2
import app.settings2.WidgetSettingsFragment
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class FLPreferenceActivity : BaseActivity(), OnPreferenceStartFragmentCallback {

    companion object {
        /**
         * The extra holds a SettingsScreen ordinal, so reordering the enum changes which screen an
         * existing intent opens.
         */
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"

        private fun createIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // Starting an activity from a non-Activity context such as the application context
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        /** The callers' name for this companion: `FLPreferenceActivity.LAUNCHER.launch(context)`. */
        val LAUNCHER: Companion get() = this

        /**
         * The launch overloads only delegate to start and startWithTarget.
         */
        fun launch(context: Context) = start(context)

        fun launch(context: Context, targetScreen: SettingsScreen) = startWithTarget(context, targetScreen)

        /** The url handler's names for [start] and [startWithTarget]. */
        @JvmStatic
        fun startSettings(context: Context) = start(context)

        @JvmStatic
        fun startSettingsAt(context: Context, targetScreen: SettingsScreen) = startWithTarget(context, targetScreen)

        @JvmStatic
        fun startWithTarget(context: Context, targetScreen: SettingsScreen) {
            val intent = createIntent(context)
            // Widget is sent as 2 and ReduceDataUsage as 3; onCreate maps the number back with
            // values().
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }
    }

    private lateinit var toolbar: FLToolbar

    enum class SettingsScreen {
        Main, PushNotifications, Widget, ReduceDataUsage, RegionalEditions
    }

    override fun getScreenName(): String {
        return "settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_preferences)

        toolbar = findViewById(IdRes.toolbar)
        toolbar.clearTitleStyle()
        setupToolbar(toolbar)

        // Set activity title based on initial selected settings screen
        val targetScreenOrdinal = intent.extras?.getInt(EXTRA_TARGET_SCREEN, SettingsScreen.Main.ordinal)
                ?: SettingsScreen.Main.ordinal
        // getOrNull turns an out-of-range ordinal, for example 7, into null, which the else
        // branches treat as the Main screen.
        val targetScreen = SettingsScreen.values().getOrNull(targetScreenOrdinal)

        when (targetScreen) {
            SettingsScreen.PushNotifications -> toolbar.setTitle(StringRes.push_notifications_title)
            SettingsScreen.Widget -> toolbar.setTitle(StringRes.widget)
            SettingsScreen.ReduceDataUsage -> toolbar.setTitle(StringRes.reduce_data_usage)
            SettingsScreen.RegionalEditions -> toolbar.setTitle(StringRes.regional_editions)
            else -> {
                toolbar.setTitle(StringRes.menu_settings)
                // Only the main screen follows back-stack changes, because only it can push nested
                // screens; the single-screen targets keep a fixed title.
                supportFragmentManager.addOnBackStackChangedListener { refreshToolbarTitle() }
            }
        }

        // After recreation the fragment manager restores the fragments itself. So only the first
        // creation adds the root fragment and logs the enter event; later creations restore just
        // the title.
        if (savedInstanceState == null) {
            val fragment = when (targetScreen) {
                SettingsScreen.PushNotifications -> PushNotificationsFragment()
                SettingsScreen.Widget -> WidgetSettingsFragment()
                SettingsScreen.ReduceDataUsage -> DataUsageFragment()
                SettingsScreen.RegionalEditions -> EditionPreferenceFragment()
                else -> SettingsFragment2()
            }
            supportFragmentManager.beginTransaction().replace(IdRes.fragmentContent, fragment).commit()

            // Track when Settings screen was entered
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            // This key must match the one written in onSaveInstanceState.
            toolbar.title = savedInstanceState.getCharSequence("saved_state_title")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the title as shown, which may be a back-stack entry name. The enum-based branch in
        // onCreate only knows the root titles.
        outState.putCharSequence("saved_state_title", toolbar.title)
    }

    private fun refreshToolbarTitle() {
        // An empty stack means the root screen. Otherwise the top entry's name is the title that
        // onPreferenceStartFragment passed to addToBackStack.
        if (supportFragmentManager.backStackEntryCount == 0) {
            toolbar.setTitle(StringRes.menu_settings)
        } else {
            val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            toolbar.title = entry.name
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up pops one nested screen when there is one, and falls back to the default Up handling
        // only at the root.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val classloader = classLoader
        val factory = supportFragmentManager.fragmentFactory
        // Reached only for preferences that name a fragment class; the !! throws if none is set.
        val fragment = factory.instantiate(classloader, pref.fragment!!)
        // The preference's extras become the new fragment's arguments.
        fragment.arguments = pref.extras
        supportFragmentManager.beginTransaction()
                .replace(IdRes.fragmentContent, fragment)
                .addToBackStack(pref.title.toString())
                .commit()
        // Returning true tells the preference library that this activity handled the navigation.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result to the location helper, tagged with the "settings" source.
        LocationHelper.onActivityResultLocation(this, requestCode, resultCode, "settings")
    }
}
