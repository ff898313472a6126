/*
 * Sends the user either into this app's own screens or out to the separate Flipboard app, with the
 * Play Store listing as the fallback. Each public entry point first checks
 * shouldRedirectToFlipboard on the current user, and a false result keeps the flow in-app.
 * Otherwise, if the "flipboard.app" package is enabled, an explicit intent targets it; if not, a
 * Play Store intent carrying a campaign referrer is built. Every path that starts an external
 * intent logs an open_flipboard usage event with its target and navFrom, as does openFlipboard's
 * in-app path.
 */
package app.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.viewModels
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.FeedActionsListenerAlt as FeedActionTarget
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R.anim as AnimRes
import app.util.isPackageEnabled

/**
 * Launches Flipboard or the Play Store to a specific section or article.
 */
object FlipboardLauncher {

    /**
     * activity.viewModels only builds the Lazy delegate, so reading value is what yields the
     * activity-scoped instance.
     */
    private fun resolveViewModel(lazyViewModel: Lazy<FeedActionsViewModel>): FeedActionsViewModel =
        lazyViewModel.value // resolve ViewModel on first access

    @JvmStatic
    fun openFlipboard(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        // Each branch assigns intent and returns the matching target id, so intent is definitely
        // set before startActivity.
        val target = when {
            !FlipboardManager.instance.currentUser.shouldRedirectToFlipboard() -> {
                intent = LaunchActivity.createIntent(context, navFrom)
                UsageEvent.TargetId.briefing
            }
            isPackageEnabled(context.packageManager, "flipboard.app") -> {
                intent = Intent().apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // The component is named explicitly, so only that alias in the Flipboard app
                    // can receive the launch.
                    setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
                }
                UsageEvent.TargetId.flipboard
            }
            else -> {
                intent = buildPlayStoreIntent(campaign)
                UsageEvent.TargetId.play_store
            }
        }
        context.startActivity(intent)
        logOpenEvent(target, navFrom)
    }

    @JvmStatic
    fun openSection(
        activity: Activity,
        sectionLink: ValidSectionLink,
        openInApp: Boolean,
        navFrom: String,
        titleText: String? = null,
        subtitleText: String? = null,
        ad: Ad? = null,
        section: Section? = null,
        campaign: String = "briefing_plus_unknown",
    ) {
        if (!FlipboardManager.instance.currentUser.shouldRedirectToFlipboard()) {
            openSectionInApp(sectionLink, ad, section, activity, navFrom, titleText, subtitleText)
            return
        }
        val packageManager = activity.packageManager
        if (isPackageEnabled(packageManager, "flipboard.app")) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The deep link carries only the section's remoteId; title, subtitle, ad and
                // section are used only on the in-app path.
                data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                setPackage("flipboard.app")
            }
            activity.startActivity(intent)
            logOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
        } else if (openInApp) {
            openSectionInApp(sectionLink, ad, section, activity, navFrom, titleText, subtitleText)
        } else {
            val intent = buildPlayStoreIntent(campaign)
            activity.startActivity(intent)
            logOpenEvent(UsageEvent.TargetId.play_store, navFrom)
        }
    }

    private fun openSectionInApp(
        link: ValidSectionLink,
        ad: Ad?,
        section: Section?,
        activity: Activity,
        navFrom: String,
        titleText: String?,
        subtitleText: String?,
    ) {
        SectionLauncher.create(link, ad, section).open(activity, navFrom, titleText, subtitleText) {
            // The extra marks the in-app section intent as launched from here.
            putExtra("extra_launched_from_samsung", true)
        }
        // The custom enter and exit animations replace the default transition for the in-app open.
        activity.overridePendingTransition(AnimRes.enter, AnimRes.exit)
    }

    private fun buildPlayStoreIntent(campaign: String) =
        Intent(Intent.ACTION_VIEW).apply {
            // With campaign "x", referrer becomes
            // "utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x". appendQueryParameter
            // then encodes it as one value next to id=flipboard.app.
            data = Uri.parse("https://play.google.com/store/apps/details").buildUpon().run {
                appendQueryParameter("id", "flipboard.app")
                val referrerParams = mapOf(
                    "utm_source" to "briefing",
                    "utm_medium" to "briefing_plus",
                    "utm_campaign" to campaign,
                )
                appendQueryParameter(
                    "referrer",
                    referrerParams.entries.map { "${it.key}=${it.value}" }.joinToString("&")
                )
                build()
            }
            // setPackage restricts resolution to the Play Store app instead of offering a chooser
            // or a browser.
            setPackage("com.android.vending")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

    /**
     * navFrom is nullable here, although every current caller passes a non-null value.
     */
    private fun logOpenEvent(id: UsageEvent.TargetId, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.target_id, id)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    fun shareItem(
        activity: FlipboardActivity,
        item: FeedItem,
        previewView: View?,
        backdropView: View?,
        navFrom: String,
        campaign: String,
    ) {
        // In-app, the item goes to the activity's FeedActionsViewModel as a flip action, and no
        // usage event is logged.
        if (!FlipboardManager.instance.currentUser.shouldRedirectToFlipboard()) {
            resolveViewModel(activity.viewModels<FeedActionsViewModel>()).handleFlipAction(
                SectionNavigation(activity, null, navFrom),
                FeedActionTarget.FeedItemTarget(item, previewView, backdropView = backdropView),
            )
            return
        }

        val packageManager = activity.packageManager
        val intent: Intent
        val target = when {
            isPackageEnabled(packageManager, "flipboard.app") -> {
                // The article's source URL is shared as plain text to the Flipboard app's share
                // alias.
                intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                    type = "text/plain"
                    setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                }
                UsageEvent.TargetId.flipboard
            }
            else -> {
                // Without the Flipboard app, sharing falls back to the Play Store listing, and the
                // item itself is not passed along.
                intent = buildPlayStoreIntent(campaign)
                UsageEvent.TargetId.play_store
            }
        }

        activity.startActivity(intent)
        logOpenEvent(target, navFrom)
    }
}
