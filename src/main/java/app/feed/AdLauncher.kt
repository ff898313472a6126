/*
 * A static facade (@JvmStatic, so Java calls it as AdLauncher.method) over Navigator,
 * SectionLauncher, HomeCarouselActivity, AccountLoginActivity and HelpshiftManager. Many methods
 * are aliases that forward to another method here, so several names reach the same screen, and
 * changing a target method changes all of its aliases. Methods that build an Intent return it
 * without starting it; the others start the screen themselves.
 */
package app.feed

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.activities.AccountLoginActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Opens the app's screens from links, menus and ads: detail, first launch, profile, tiles,
 * magazines, likes, contributors, friend finder, web pages and support. Each call names the screen
 * by what the user asked for; the screens themselves are reached through [Navigator].
 */
object AdLauncher {
    /**
     * Builds the detail intent for an item in a section but does not start it; any of the ids may
     * be null.
     */
    @JvmStatic
    fun buildIntent(context: Context, itemId: String?, sectionId: String?, navFrom: String?): Intent =
        Navigator.buildDetailIntent(context, itemId, sectionId, navFrom)

    /** The first-launch (onboarding) screen. */
    @JvmStatic
    fun createIntent(context: Context, navFrom: String): Intent = Navigator.buildFirstLaunchIntent(context, navFrom)

    /**
     * Alias of createIntent, returning the same first-launch intent.
     */
    @JvmStatic
    fun buildOnboardingIntent(context: Context, navFrom: String): Intent = createIntent(context, navFrom)

    /**
     * Opens the launch screen through Navigator.openLaunch, not the home carousel used below.
     */
    @JvmStatic
    fun openMain(context: Context, navFrom: String) = Navigator.openLaunch(context, navFrom)

    @JvmStatic
    fun showProfile(context: Context, navFrom: String) = Navigator.openProfile(context, navFrom)

    @JvmStatic
    fun showToc(activity: Activity, navFrom: String) = Navigator.openTilesPage(activity, navFrom)

    /**
     * Starts the home carousel at its cover stories; showContentGuide uses the same activity but
     * opens it at the content guide.
     */
    @JvmStatic
    fun showHomeFeed(context: Context, navFrom: String) =
        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.HomeCarouselTarget.CoverStoriesTarget()))

    @JvmStatic
    fun showContentGuide(activity: Activity, navFrom: String) =
        activity.startActivity(HomeCarouselActivity.createIntent(activity, navFrom, HomeCarouselActivity.HomeCarouselTarget.ContentGuideTarget()))

    /**
     * Starts the login screen with both boolean flags false; what those flags select is decided by
     * AccountLoginActivity.
     */
    @JvmStatic
    fun showSignUp(context: Context, navFrom: String) = context.startActivity(AccountLoginActivity.createIntent(context, false, false, navFrom))

    /** The user's liked items ("favorite" on a profile). */
    @JvmStatic
    fun openLikes(context: Context, userId: String?, navFrom: String) = Navigator.openCuratorLikes(context, userId, navFrom)

    /**
     * showLikes and openFavorites are both aliases of openLikes, so all three open the curator
     * likes.
     */
    @JvmStatic
    fun showLikes(context: Context, userId: String?, navFrom: String) = openLikes(context, userId, navFrom)

    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) = openLikes(context, userId, navFrom)

    /** The people to follow, found from the user's accounts. */
    @JvmStatic
    fun openFindFriends(context: Context, userId: String?, navFrom: String) = Navigator.openUserFragment(context, userId, navFrom)

    /**
     * Alias of openFindFriends.
     */
    @JvmStatic
    fun showFriendFinder(context: Context, userId: String?, navFrom: String) = openFindFriends(context, userId, navFrom)

    /** The magazines grid of a profile section. */
    @JvmStatic
    fun openMagazineList(context: Context, section: Section, navFrom: String) = Navigator.openSectionOptions(context, section, navFrom)

    /**
     * Overloads: a Magazine object goes through Navigator, while a bare remote id goes through
     * SectionLauncher.
     */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) = Navigator.openMagazine(context, magazine, navFrom)

    @JvmStatic
    fun openMagazine(context: Context, remoteId: String, navFrom: String) = SectionLauncher.fromSectionId(remoteId).open(context, navFrom)

    /**
     * An item known only by its id opens as a section, through openMagazine(remoteId).
     */
    @JvmStatic
    fun openItem(context: Context, remoteId: String, navFrom: String) = openMagazine(context, remoteId, navFrom)

    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem, navFrom: String) = Navigator.openFeedItem(activity, item, navFrom)

    /**
     * Alias of openItem for a FeedItem.
     */
    @JvmStatic
    fun open(activity: Activity, item: FeedItem, navFrom: String) = openItem(activity, item, navFrom)

    /**
     * A Section object opens through SectionLauncher; the overload that takes only navFrom opens
     * My Magazines instead.
     */
    @JvmStatic
    fun openSection(context: Context, section: Section, navFrom: String) = SectionLauncher.fromSection(section).open(context, navFrom)

    /** With no section at hand, the user's own magazines open. */
    @JvmStatic
    fun openSection(context: Context, navFrom: String) = Navigator.openMyMagazines(context, navFrom)

    @JvmStatic
    fun openContributors(context: Context, sectionId: String, navFrom: String) = Navigator.openSectionFragment(context, sectionId, navFrom)

    /**
     * Opens the same screen as openContributors; there is no separate edit mode here.
     */
    @JvmStatic
    fun editContributors(context: Context, sectionId: String, navFrom: String) = openContributors(context, sectionId, navFrom)

    /** A web page in the app's web view, under [title]. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String?) = Navigator.openUrlFragment(context, title, url, navFrom)

    /**
     * openWebPage, launchUrl and openAccount all forward to openUrl with their arguments
     * unchanged.
     */
    @JvmStatic
    fun openWebPage(context: Context, title: String?, url: String?, navFrom: String?) = openUrl(context, title, url, navFrom)

    @JvmStatic
    fun launchUrl(context: Context, title: String?, url: String?, navFrom: String?) = openUrl(context, title, url, navFrom)

    @JvmStatic
    fun openAccount(context: Context, title: String?, url: String?, navFrom: String?) = openUrl(context, title, url, navFrom)

    /** A sponsor's deep link, in the app's web view. */
    @JvmStatic
    fun launch(context: Context, content: String?, deepLink: String?, sectionId: String?) = openUrl(context, content, deepLink, sectionId)

    /**
     * Ad links go through Navigator.openAdDetail along with the ad and the section, either of
     * which may be null.
     */
    @JvmStatic
    fun openAdUrl(context: Context, url: String, ad: Ad?, section: Section?) = Navigator.openAdDetail(context, url, ad, section)

    /**
     * Opens the support chat through HelpshiftManager, which needs an Activity rather than a plain
     * Context.
     */
    @JvmStatic
    fun openSupport(activity: Activity, navFrom: String) = HelpshiftManager.openChat(activity, navFrom)
}
