/*
 * Routes an incoming link or intent to the app screen it points at. onCreate is the entry point.
 * It picks a navigation-source tag from the intent and records it as the pending nav source. It
 * then calls handleUri, falls back to the launch screen when that returns false, and always
 * finishes itself. handleUri checks, in order, special intent actions, URIs with no host, paths on
 * the app's web domain, short links (resolved asynchronously by resolveShortUrl) and the custom
 * scheme, whose host is read as an action name by handleFlipboardAction. Every boolean result
 * means "a screen was started or queued"; the public addSectionFromUri is also reused by the
 * addsection action.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;

import app.util.MathUtils;
import app.util.StringFormatter;
import app.util.UrlDecoder;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.BriefingAction;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.CoreInitializer;
import flipboard.galleNex.CreateCustomMagazineActivity;
import flipboard.gui.DialogHelper;
import flipboard.gui.board.GalleNexNavigator;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.preference.FLPreferenceActivity;
import flipboard.toolbox.usage.UsageEvent;

import rx.ResultSubscriber;

import app.feed.AdLauncher;
import app.feed.FlipboardLauncher;
import app.feed.LengthenedUrlHelper;
import app.feed.Logger;
import app.feed.SignInFlow;

import app.R;

import okhttp3.HttpUrl;

import notifications.NotificationHandler;

import device.DeviceProfile;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Declares no fields. Routing state travels through parameters or is kept on the FlipboardManager
 * singleton (pending URL, pending nav source), so the static methods can be called from any
 * context, not just this activity.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Entry point for links met inside the app. It always passes internal=true and
     * openedFromSeneca=false, so a section opened this way is flagged as launched by an activity
     * even without a back link.
     */
    public static boolean handleUrl(final Context context, Uri uri, final String navFrom, final Intent intent) {
        return handleUri(context, uri, navFrom, intent, true, false);
    }

    /**
     * The checks run in a fixed order and the first match wins. internal and openedFromSeneca are
     * only used by the showsection action, which copies them into extras on the section launch
     * intent.
     */
    private static boolean handleUri(final Context context, Uri uri, final String navFrom, final Intent intent, boolean internal, boolean openedFromSeneca) {
        // An opaque URI returns false before anything is recorded, so onCreate falls back to the
        // launch screen. A null uri passes this test and is handled by the no-host branch further
        // down.
        if (uri != null && !uri.isHierarchical()) { // generic check if the URI is special like mailto:
            return false;
        }

        if (uri != null) {
            // Stored before any routing, so the full link is kept even when a later branch returns
            // false or resolution finishes asynchronously.
            FlipboardManager.getInstance().setPendingUrl(uri.toString());
        }

        Logger.log(Logger.LogLevel.DEBUG, "Handle url, app user id is %s, url is %s", Logger.mask(5, FlipboardManager.getInstance().getCurrentUser().uid), uri);

        // Only hierarchical URIs reach this point. android.net.Uri.getQueryParameter throws on
        // opaque URIs, so the order of these two checks matters.
        if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                    .set(UsageEvent.CommonEventData.url, uri.toString())
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                    .submit();
        }

        // Intent actions are checked before the URI, so these three intents are routed by action
        // even if they also carry data.
        if (intent != null) {
            // google app search result need to check first
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // During first launch the search is not opened: a toast is shown and the launch
                // screen is started with CLEAR_TOP and SINGLE_TOP, which reuses an instance
                // already on the stack instead of adding another. Both paths return true.
                if (!FlipboardManager.getInstance().isFirstLaunch()) {
                    SearchPhoneActivity.start(context, intent.getStringExtra("query"));
                } else {
                    Toast.makeText(context, StringFormatter.format(context.getString(R.string.sise_analytics_id_placeholder), context.getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(context, LaunchActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                }
                return true;
            } else if (Intent.ACTION_MANAGE_NETWORK_USAGE.equals(intent.getAction())) {
                FLPreferenceActivity.startSettingsAt(context, FLPreferenceActivity.SettingsScreen.ReduceDataUsage);
                return true;
            } else if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(android.app.Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                FLPreferenceActivity.startSettingsAt(context, FLPreferenceActivity.SettingsScreen.PushNotifications);
                return true;
            }
        }
        String host;
        // Covers a launch with no data at all and URIs whose host is missing or empty. This branch
        // always returns true, so onCreate never adds its own fallback launch for these cases.
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            if (uri != null) {
                String confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress");
                // Only a non-empty confirmedEmailAddress starts the launch screen, with CLEAR_TOP
                // and the address as an extra. An empty value falls through to opening the main
                // screen.
                if (!MathUtils.isNullOrEmpty(confirmedEmailAddress)) {
                    Intent i = LaunchActivity.createIntent(context, navFrom);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("confirmedEmailAddress", confirmedEmailAddress);
                    context.startActivity(i);
                    return true;
                }
            }
            // The main screen is opened through invokeOnMain rather than directly, so the call is
            // run on the main thread.
            FlipboardManager.getInstance().invokeOnMain(new Runnable() {
                @Override
                public void run() {
                    AdLauncher.openMain(context, navFrom);
                }
            });
            return true;
        }

        host = uri.getHost();

        // Links on flipboard.com, e.g. shared magazines, articles or the share page.
        if (host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"))) {
            String path = uri.getPath();
            // Any host beginning with "accounts" returns false, which makes onCreate open the
            // launch screen instead.
            if (host.startsWith("accounts")) {
                // We don't handle accounts.flipboard.com links.
                return false;
            } else if (path.startsWith(context.getString(R.string.flipboard_url_share))) {
                // The url parameter may be null and is passed as EXTRA_TEXT unchanged. The source
                // extra is "email" only for utm_source=email and "detail" otherwise.
                String u = uri.getQueryParameter("url");
                Intent intentForYou = new Intent(context, ShareActivity.class);
                intentForYou.putExtra(Intent.EXTRA_TEXT, u);
                if ("email".equals(uri.getQueryParameter("utm_source"))) {
                    intentForYou.putExtra("flipboard.extra.navigating.from", "email");
                } else {
                    intentForYou.putExtra("flipboard.extra.navigating.from", "detail");
                }
                intentForYou.putExtra("flipboard.extra.refer.url", uri.toString());
                context.startActivity(intentForYou);
                return true;
            } else if (path.startsWith(context.getString(R.string.flipboard_url_user)) ||
                    path.startsWith(context.getString(R.string.flipboard_url_magazine))) {
                // Only a section_url parameter is acted on. When it is absent, or does not start
                // with the custom scheme, no return happens here. Control then leaves the domain
                // block, misses the short-link and scheme checks (the scheme is http or https),
                // and the method returns false.
                if (uri.getQueryParameter("section_url") != null) {
                    String sectionUrl = uri.getQueryParameter("section_url");
                    Logger.getLogger("urlhandler").debug("section_url: %s", sectionUrl);
                    String type = uri.getQueryParameter("utm_medium");
                    String part = uri.getQueryParameter("part");
                    String position = uri.getQueryParameter("position");
                    String subpart = uri.getQueryParameter("sub_part");
                    // Builds a target id from whichever parts are present. For example, part=a,
                    // position=3, sub_part=b gives "a/3/b"; with no part and position=3 the result
                    // is "/3".
                    StringBuilder details = new StringBuilder();
                    if (part != null) {
                        details.append(part);
                    }
                    if (position != null) {
                        details.append("/").append(position);
                    }
                    if (subpart != null) {
                        details.append("/").append(subpart);
                    }
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, type)
                            .set(UsageEvent.CommonEventData.target_id, details.toString())
                            .set(UsageEvent.CommonEventData.url, sectionUrl)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();
                    if (sectionUrl.startsWith("flipboard://")) {
                        // Recurses with the same flags on the inner custom-scheme link. The nested
                        // call overwrites the pending URL with the inner link.
                        return handleUri(context, Uri.parse(sectionUrl), navFrom, intent, internal, openedFromSeneca);
                    }
                }
            } else if (path.startsWith(context.getString(R.string.flipboard_url_u))) {
                AdLauncher.showProfile(context, navFrom);
                return true;
            } else if (path.startsWith(context.getString(R.string.flipboard_url_enable_account))) {
                // First launch goes to the home carousel. Otherwise an anonymous user gets the
                // profile and a signed-in user gets the update-account screen. This branch always
                // returns true.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom));
                } else {
                    if (FlipboardManager.getInstance().getCurrentUser().isAnonymous()) {
                        AdLauncher.showProfile(context, navFrom);
                    } else {
                        // go to the update account screen
                        Intent i = new Intent(context, UpdateAccountActivity.class);
                        context.startActivity(i);
                    }
                }
                return true;
            } else if (path.startsWith(context.getString(R.string.flipboard_url_enable_enable_verify_account))
                    && FlipboardManager.getInstance().getCurrentUser().isAnonymous()) {
                FlipboardManager.getInstance().setPendingNavSource("login_link");
                AccountLoginActivity.startFromLoginLink(context, uri.getQueryParameter("email"), uri.getQueryParameter("token"));
                return true;
            } else if (path.startsWith(context.getString(R.string.flipboard_url_d)) && (uri.getQueryParameter("web_url") != null)) {
                // tracked link: log the click, then open the web_url
                String type = uri.getQueryParameter("utm_medium");
                String part = uri.getQueryParameter("part");
                String position = uri.getQueryParameter("position");
                String subpart = uri.getQueryParameter("sub_part");
                StringBuilder details = new StringBuilder();
                if (part != null) {
                    details.append(part);
                }
                if (position != null) {
                    details.append("/").append(position);
                }
                if (subpart != null) {
                    details.append("/").append(subpart);
                }
                // Logs the same email-click event as the section_url branch, except that the url
                // field holds the whole incoming link.
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, type)
                            .set(UsageEvent.CommonEventData.target_id, details.toString())
                            .set(UsageEvent.CommonEventData.url, uri)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit();

                // The web_url value is opened with ACTION_VIEW, so whichever app handles that URI
                // (usually a browser) receives it.
                Uri webUri = Uri.parse(uri.getQueryParameter("web_url"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                return true;
            } else {
                // Any other path on the domain is resolved by the server as a section whose id is
                // "resolve/flipboard/url/" followed by the encoded full link. When item_url is
                // present, that section is opened with the tag "single_item_back" and the item's
                // own section is opened after it, on top. item_url is appended without encoding.
                String itemUrl = uri.getQueryParameter("item_url");
                SectionLauncher launcher = SectionLauncher.forSectionId("resolve/flipboard/url/" + UrlDecoder.encode(uri.toString()));
                launcher.open(context, itemUrl != null ? "single_item_back" : navFrom);
                if (itemUrl != null) {
                    SectionLauncher.forSectionId("resolve/flipboard/url/" + itemUrl).open(context, navFrom);
                }
                return true;
            }
        }

        // Short links are compared ignoring case. The method returns true at once even though the
        // network lookup has not finished, so a failure can only show up later as a dialog.
        if (host != null && host.equalsIgnoreCase("flip.it")) {
            resolveShortUrl(context, uri.toString(), navFrom, intent);
            return true;
        } else if ("flipboard".equalsIgnoreCase(uri.getScheme())) {
            // Handle flipboard:// scheme here.
            return handleFlipboardAction(host, context, uri, navFrom, intent, internal, openedFromSeneca);
        }

        Logger.MAIN.warn("not a flipboard:// scheme; %s", uri);
        return false;
    }

    /**
     * Path "/abc" gives section id "abc". A section the user already has is not added again, but
     * the confirmation is still shown and true is returned.
     */
    public static boolean addSectionFromUri(Context context, Uri uri) {
        Logger.getLogger("urlhandler").info("Add section from flipboard:// link: " + uri);
        boolean handled = false;

        String encodedSectionId = uri.getPath();

        // A path of "/" or "" has no id and returns false after a warning.
        if (encodedSectionId.length() > 1) {
            encodedSectionId = encodedSectionId.substring(1);
            Section section = FlipboardManager.getInstance().getCurrentUser().findSection(encodedSectionId);
            if (section == null) {
                String isPrivateS = uri.getQueryParameter("private");
                // Only the exact lowercase "true" makes the section private. Unlike the subscribe
                // flag in showsignin, this comparison is case-sensitive.
                boolean isPrivate = "true".equals(isPrivateS);
                section = new Section(encodedSectionId, null,
                        uri.getQueryParameter("title"),
                        "flipboard",
                        uri.getQueryParameter("imageURL"),
                        isPrivate);
                String from = uri.getQueryParameter("from");
                if (from == null) {
                    from = "app_link";
                }
                // Adds and follows the section, tagging the source with the from parameter or
                // "app_link" when that is missing.
                FlipboardManager.getInstance().getCurrentUser().addSectionWithFollow(section, true, true, from, null, null, null);
            }
            // The message needs a FlipboardActivity. When this is called with the handler activity
            // itself, which extends plain Activity, no message is shown.
            if (context instanceof FlipboardActivity) {
                String message = context.getResources().getString(R.string.added_to_your_magazines);
                DialogHelper.showMessage(((FlipboardActivity) context), message);
            }
            handled = true;
        } else {
            Logger.MAIN.warn("Bad flipboard URI: uri=%s", uri);
        }

        return handled;
    }

    /**
     * The lookup runs on the io scheduler and the result is delivered on the main thread. The
     * subscription is not kept, so the context stays referenced until the response or error
     * arrives.
     */
    private static void resolveShortUrl(final Context context, String shortUrl, final String navFrom, final Intent intent) {
        FlipboardManager.getInstance().getApiClient().lengthenUrl(shortUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber<LengthenURLResponse>() {
                    @Override
                    public void onResult(LengthenURLResponse response) {
                        // A response that fails the validity check is routed to onError, so an
                        // invalid response and a network failure show the same "short link not
                        // found" dialog.
                        if (LengthenedUrlHelper.isValidResponse(response)) {
                            LengthenURLResponse.Result result = response.result;
                            LengthenedUrlHelper.openLengthenedUrl(context, result, navFrom, intent);
                        } else {
                            onError(new RuntimeException());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogHelper helper = new DialogHelper(context);
                        helper.setText(R.string.short_url_404);
                        helper.show();
                    }
                });
    }

    /**
     * The action name is lowercased with the default locale before matching, so "ShowSection" and
     * "showsection" both match. Unknown actions, and known ones whose requirements fail, return
     * false, and onCreate then opens the launch screen.
     */
    private static boolean handleFlipboardAction(final String action, final Context context, Uri uri, final String navFrom, Intent intent, final boolean internal, final boolean openedFromSeneca) {
        boolean handled = false;
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        switch (action.toLowerCase()) {
            // Needs a url parameter that okhttp's HttpUrl can parse, a path longer than "/", and a
            // configured service for that url's host whose id equals the path segment. For
            // example, path "/svc" gives serviceId "svc", which must match configService.id
            // exactly.
            case "showaccount": {
                String accountUrl = uri.getQueryParameter("url");
                if (accountUrl != null && !accountUrl.isEmpty()) {
                    String path;
                    HttpUrl parsedUrl = HttpUrl.parse(accountUrl);
                    if (parsedUrl != null && (path = uri.getPath()) != null && path.length() > 1) {
                        // The path segment is lowercased, so it only matches a config id that is
                        // itself lowercase.
                        String serviceId = path.substring(1).toLowerCase();
                        ConfigService configService = FlipboardManager.getInstance().getConfigServiceFromDomain(parsedUrl.host());
                        if (configService != null && serviceId.equals(configService.id)) {
                            AdLauncher.openAccount(context, null, parsedUrl.toString(), "app_link");
                            handled = true;
                        }
                    }
                }
                break;
            }
            case "addsection":
                handled = addSectionFromUri(context, uri);
                break;
            case "showprofile": {
                // Priority order: the briefing-plus user check first, then first launch
                // (onboarding), then the profile screen. Every path sets handled.
                if(flipboardManager.getCurrentUser().isBriefingPlus()) {
                    FlipboardLauncher.openFlipboard(context,
                            navFrom, "briefing_plus_show_profile");
                    handled = true;
                } else if (flipboardManager.isFirstLaunch()) {
                    context.startActivity(AdLauncher.buildOnboardingIntent(context, navFrom));
                    handled = true;
                } else {
                    // This path casts context to Activity, whereas the first-launch path only
                    // needs a Context.
                    AdLauncher.showProfile((Activity) context, navFrom);
                    handled = true;
                }
                break;
            }
            case "showtoc":
                AdLauncher.showToc(((Activity) context), navFrom);
                handled = true;
                break;
            case "showlikes": {
                // The nav tag comes from the link's own navFrom parameter, not the navFrom
                // argument, and defaults to "app_link".
                String fromLikes = uri.getQueryParameter("navFrom");
                if (fromLikes == null) {
                    fromLikes = "app_link";
                }
                AdLauncher.showLikes(context, flipboardManager.getCurrentUser().uid, fromLikes);
                handled = true;
                break;
            }
            case "showverifyemail":
                // The pending mark is set before the profile is opened, so it is already in place
                // when the profile screen starts.
                ConfirmEmailHeaderView.markPending();
                AdLauncher.showProfile((Activity) context, navFrom);
                handled = true;
                break;
            case "showfriendfinder":
                AdLauncher.showFriendFinder(context, flipboardManager.getCurrentUser().uid, "app_link");
                handled = true;
                break;
            case "openurl":
                // The url parameter is parsed as-is and opened with ACTION_VIEW.
                String url = uri.getQueryParameter("url");
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                handled = true;
                break;
            case "showsettings":
                FLPreferenceActivity.startSettings(context);
                handled = true;
                break;
            case "shownotificationsettings":
                FLPreferenceActivity.startSettingsAt(context, FLPreferenceActivity.SettingsScreen.PushNotifications);
                handled = true;
                break;
            case "showhomefeed":
                // Briefing-plus users are sent through FlipboardLauncher with the fixed tag
                // "app_link", ignoring navFrom. Everyone else gets the home feed.
                if(flipboardManager.getCurrentUser().isBriefingPlus()) {
                    FlipboardLauncher.openFlipboard(context,
                            "app_link",
                            "briefing_plus_show_home_feed");
                    handled = true;
                } else {
                    AdLauncher.showHomeFeed(context, navFrom);
                    handled = true;
                }
                break;
            case "showfindpassion":
            case "showtopicpicker":
                // Both actions are handled only when the home carousel is in use. Otherwise
                // handled stays false and the launch screen is opened instead.
                if (flipboardManager.usesHomeCarousel()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.HomeCarouselTarget.CreateBoardTarget()));
                    handled = true;
                }
                break;
            case "showsearch": {
                // The tab parameter may be null. It is passed unchanged either to the carousel's
                // content-guide target or as an extra on the explore screen.
                String target = uri.getQueryParameter("tab");
                if (flipboardManager.usesHomeCarousel()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, new HomeCarouselActivity.HomeCarouselTarget.ContentGuideTarget(target)));
                    handled = true;
                } else {
                    Intent intentForYouIntent = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.Action.OPEN_EXPLORE);
                    intentForYouIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentForYouIntent.putExtra("extra_content_guide_target_group_id", target);
                    context.startActivity(intentForYouIntent);
                    handled = true;
                }
                break;
            }
            case "showsignin": {
                String service = uri.getQueryParameter("service");
                // Without a service parameter nothing is started and false is returned. The
                // subscribe extra is added only when subscribe equals "true" ignoring case, and
                // the token only when present.
                if (service != null) {
                    String subscribe = uri.getQueryParameter("subscribe");
                    boolean doSubscribe = "true".equalsIgnoreCase(subscribe);
                    Intent intentSignIn = new Intent(context, ServiceLoginActivity.class);
                    intentSignIn.putExtra("service", service);
                    String from = uri.getQueryParameter("from");
                    if (from == null) {
                        from = "usageSocialLoginOriginUrl";
                    }
                    intentSignIn.putExtra("extra_usage_login_opened_from", from);

                    if (doSubscribe) {
                        intentSignIn.putExtra("subscribe", true);
                    }
                    String token = uri.getQueryParameter("token");
                    if(token != null) {
                        intentSignIn.putExtra("extra_query_parameter_token", token);
                    }
                    context.startActivity(intentSignIn);
                    handled = true;
                } else {
                    Logger.MAIN.warn("No service launching sign in activity: uri=%s", uri);
                }
                break;
            }
            case "showcreategroupmagazine": {
                String rootTopicId = uri.getQueryParameter("rootTopicId");
                String rootTopicTitle = uri.getQueryParameter("title");
                String originSectionId = null;
                // The origin section id comes only from an intent extra. When it is missing, the
                // home feed is opened first so the creation screen sits above it.
                if (intent != null) {
                    originSectionId = intent.getStringExtra("extra_origin_section_id");
                }

                if (originSectionId == null) {
                    AdLauncher.showHomeFeed(context, navFrom);
                }

                // AppCompatActivity is tested first because it is also an Activity. For any other
                // context type nothing is shown, yet true is still returned.
                if (context instanceof AppCompatActivity) {
                    GalleNexNavigator.INSTANCE.showGalleNexDialog((AppCompatActivity) context, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, navFrom, 1338, rootTopicId, rootTopicTitle, originSectionId, null, null);
                } else if (context instanceof Activity) {
                    // This handler is a plain Activity that finishes at once, so it opens the creation screen instead of a dialog.
                    CreateCustomMagazineActivity.Launcher.start((Activity) context, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, navFrom, 1338, rootTopicId, rootTopicTitle, originSectionId, null, null);
                }

                handled = true;
                break;
            }
            case "showsignup": {
                // Onboarding is shown only when both conditions hold: first launch and onboarding
                // not done. Otherwise the order is briefing-plus user, then a pending sign-in,
                // then the sign-up screen. Every path returns true.
                if (flipboardManager.isFirstLaunch() && !flipboardManager.isOnboardingDone()) {
                    Intent intentHomeCarousel = AdLauncher.buildOnboardingIntent(context, navFrom);
                    context.startActivity(intentHomeCarousel);
                } else {
                    if(flipboardManager.getCurrentUser().isBriefingPlus()) {
                        FlipboardLauncher.openFlipboard(context,
                                "push_notification", "briefing_plus_show_sign_up");
                    } else if (SignInFlow.hasPendingSignIn()) {
                        AccountLoginActivity.start(context, false, false,
                                "push_notification", new BriefingAction(null));
                    } else {
                        AdLauncher.showSignUp(context, navFrom);
                    }
                }
                handled = true;
                break;
            }
            case "showcontentguide":
                AdLauncher.showContentGuide(((Activity) context), navFrom);
                handled = true;
                break;
            case "showconnectsocial":
                // Opens the same table-of-contents screen as showtoc.
                AdLauncher.showToc(((Activity) context), navFrom);
                handled = true;
                break;
            case "showflipboardtvhome":
                FlipboardTvActivity.start(context);
                handled = true;
                break;
            case "showsection":
                Logger.getLogger("urlhandler").info("Launching section from flipboard:// link: " + uri);

                Logger.log(Logger.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", uri);

                String encodedSectionId = uri.getPath();
                // A path of "/" or "" carries no section id. It is logged and false is returned
                // straight from the switch.
                if (encodedSectionId.length() <= 1) {
                    Logger.MAIN.warn("Bad flipboard URI: uri=%s", uri);
                    return handled;
                }
                String openBackUrl = uri.getQueryParameter("back");
                encodedSectionId = encodedSectionId.substring(1);
                // the full path including any query part, kept when the section id carries one
                String encodedConstructPath = null;
                // getPath decodes the path, so an encoded '?' becomes a real one. For example,
                // path "/abc%3Fq%3D1" gives "abc?q=1": the id is "abc" and the full "abc?q=1" is
                // kept as the feed path.
                int questionIndex = encodedSectionId.indexOf('?');
                if (questionIndex != -1) {
                    encodedConstructPath = encodedSectionId;
                    encodedSectionId = encodedSectionId.substring(0, questionIndex);
                }
                boolean launchedFromSamsung = false;

                String feedType = uri.getQueryParameter("feedType");
                // The lookup uses the stripped id. A missing section is created with the intent's
                // section_title, or the query title when that extra is absent, and added to the
                // user.
                Section section = flipboardManager.getCurrentUser().findSection(encodedSectionId);
                if (section == null) {
                    String title = null;
                    if (intent != null) {
                        title = intent.getStringExtra("section_title");
                    }
                    String titleFromQuery =  uri.getQueryParameter("title");
                    if (title == null) {
                        title = titleFromQuery;
                    }
                    section = new Section(encodedSectionId, feedType,
                            title,
                            "flipboard",
                            uri.getQueryParameter("imageURL"),
                            "true".equals(uri.getQueryParameter("private")));
                    flipboardManager.getCurrentUser().addSection(section);
                }
                // Applied to existing sections too: the feed path is replaced and the last fetch
                // time is reset to 0.
                if (encodedConstructPath != null) {
                    section.setFeedPath(encodedConstructPath);
                    section.setLastFetchTime(0L);
                }

                String apiPartner = null;
                if (intent != null) {
                    apiPartner = intent.getStringExtra("apiPartner");
                    int apiVersion = intent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        // The partner flag is set only for that partner name (ignoring case)
                        // together with apiVersion 2. Any apiPartner value still sets the pending
                        // nav source.
                        launchedFromSamsung = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                        FlipboardManager.getInstance().setPendingNavSource("flipboard_data_lib");
                    } else {
                        // Without an apiPartner extra, Samsung stream items are recognized by their section id.
                        if (encodedSectionId.contains("sstreamitem")) {
                            launchedFromSamsung = true;
                        }
                    }
                    Logger.log(Logger.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                }
                // Links with no apiPartner extra, including every call without an intent, can
                // still be flagged as partner launches through that specific from value.
                if (apiPartner == null) {
                    String fromParam = uri.getQueryParameter("from");
                    if (fromParam != null && fromParam.equals("samsung_my_magazine")) {
                        FlipboardManager.getInstance().setPendingNavSource("flipboard_data_lib");
                        launchedFromSamsung = true;
                    }
                }

                // The back section is started before the target section, so it sits beneath it in
                // the task and is reached by pressing back.
                if (openBackUrl != null) {
                    SectionLauncher.forSectionId(openBackUrl).open(context, "single_item_back");
                }

                boolean openSocialCard = uri.getBooleanQueryParameter("openSocialCard", false);

                final boolean flagLaunchedFromSamsung = launchedFromSamsung;
                final String dynamicBackLink = openBackUrl;
                // The callback writes extras onto the section's launch intent; its parameter
                // shadows the outer intent. launched_by_flipboard_activity is true when the link
                // was internal or carried a back link.
                SectionLauncher.forSection(section).launch(context, navFrom, null, null, null, false, null, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", openedFromSeneca);
                        intent.putExtra("extra_launched_from_samsung", flagLaunchedFromSamsung);
                        intent.putExtra("launched_by_flipboard_activity", internal || dynamicBackLink != null);
                        intent.putExtra("extra_open_social_card", openSocialCard);
                        return null;
                    }
                });
                // commit writes the preference synchronously, so the flag is stored before this
                // activity finishes.
                if (flipboardManager.isFirstLaunch()) {
                    Logger.log(Logger.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                    flipboardManager.getPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }

                handled = true;
                break;
            case "enablengl":
                DeviceProfile.setNglEnabled(Boolean.TRUE);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization runs before anything touches FlipboardManager, which every branch below
        // uses.
        CoreInitializer.initialize(this);
        final Intent intent = getIntent();
        Intent openedIntent = getIntent();
        boolean openedFromSeneca = openedIntent.getBooleanExtra("opened_from_seneca", false);
        Uri uri = intent.getData();
        Bundle notificationInfo = intent.getBundleExtra("extra_notification_usage");
        String navFrom;
        // The source is chosen in priority order: notification bundle, then a from query
        // parameter, then utm_source=email, then the flipboard_nav_from extra, defaulting to
        // "external_link".
        if (notificationInfo != null) {
            navFrom = "push_notification";
            UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            usageEvent.set(UsageEvent.CommonEventData.method, "clicked");

            // Save all available keys
            for (String key : notificationInfo.keySet()) {
                Object value = notificationInfo.get(key);
                usageEvent.set(key, value);
            }

            // save some calculated values
            long timeReceived = notificationInfo.getLong("timeReceived", 0);
            // Time spent is computed only when timeReceived was stored. For example, received at
            // 1000 ms and opened at 4500 ms gives 3500.
            if (timeReceived > 0) {
                long timeSpent = System.currentTimeMillis() - timeReceived;
                usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent);
            }
            usageEvent.submit();

            FlipboardManager.getInstance().setPendingNavSource(navFrom);

            // When the extra is missing, -1 is passed to dismiss.
            int notificationID = intent.getIntExtra("extra_notification_id", -1);
            NotificationHandler.dismiss(this, notificationID); // Dismiss the notification
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // navFrom takes the link's own from value, but the pending nav source is always the
            // fixed "flipboard_data_lib".
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setPendingNavSource("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) { //?utm_source=email parameter
            FlipboardManager.getInstance().setPendingNavSource("email");
            navFrom = "email";
        } else {
            navFrom = intent.getStringExtra("flipboard_nav_from");
            if (navFrom == null) {
                navFrom = "external_link";
            }
            FlipboardManager.getInstance().setPendingNavSource(navFrom);
        }

        boolean intentWrapperLinkInternal = false;

        if (uri != null && "flipboard".equals(uri.getScheme())) {
            // The internal flag is read only for the custom scheme. parseBoolean yields true only
            // for "true" in any case, so a missing parameter means false, unlike handleUrl, which
            // always passes true.
            intentWrapperLinkInternal = Boolean.parseBoolean(uri.getQueryParameter("internal"));
        }
        // If handleUri returns false, the launch screen is opened with CLEAR_TOP.
        if (!handleUri(this, uri, navFrom, intent, intentWrapperLinkInternal, openedFromSeneca)) {
            // If we can't handle the uri, default to regular flow
            Intent i = LaunchActivity.createIntent(this, navFrom);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            // Only handled links are reported to Adjust. uri can be null here when an intent
            // action or the no-host branch handled the request.
            Adjust.appWillOpenUrl(uri, this);
        }

        finish();
    }
}
