/*
 * Builds intents for the app's screens and starts them, so the choice of activity, extras and
 * flags for each destination lives in one static helper class. Most entry points ask the
 * FlipboardManager singleton whether the device is a phone or a tablet, then pick either a
 * home-carousel page or a tablet table-of-contents action. Many screens go through
 * GenericFragmentActivity.createIntent with an integer selector, a title and a nav-from string,
 * and ids are added afterwards as extras. Methods that open items first store the item in
 * FeedItemCache. The current user from FlipboardManager supplies the uid and sections that several
 * methods compare against.
 */
package app.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.flipboard.data.models.Magazine;

import app.compose.ZenveVikListener;

import flipboard.activities.DetailActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.ZenveVikActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.gui.DialogHelper;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.MagazineSectionActions;
import flipboard.gui.section.SectionLauncher;
import flipboard.home.TabletTocActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionListItem;
import flipboard.service.FlipboardSettings;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import zenvevik.dialogs.ZenveVikDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import tracking.UsageTracker;

import app.R;

public class Navigator {
    /**
     * Tablets get the topic picker and other devices get the first-launch cover. The nav-from
     * extra is added only when str is non-null, and the fixed flag set is applied in both cases.
     */
    public static Intent buildFirstLaunchIntent(Context context, String str) {
        Intent intent = FlipboardManager.getInstance().isTablet()
                ? new Intent(context, TopicPickerActivity.class)
                : new Intent(context, FirstLaunchCoverActivity.class);
        if (str != null) {
            intent.putExtra("flipboard_nav_from", str);
        }
        intent.addFlags(335544320);
        return intent;
    }

    /**
     * str is the current item id, str2 the section id and str3 the nav-from value, in the order
     * buildDetailIntentWithFilter maps them.
     */
    public static Intent buildDetailIntent(Context context, String str, String str2, String str3) {
        return buildDetailIntentWithFilter(context, str, str2, str3, false, null);
    }

    /**
     * Each string extra is written only when it is non-empty, so null and "" behave alike and
     * leave the key absent. The social-card extra is written only when z is true. For example,
     * openAdDetail passes a null item id, so its intent carries sid only when a section exists,
     * plus flipboard_nav_from.
     */
    public static Intent buildDetailIntentWithFilter(Context context, String str, String str2, String str3, boolean z, UsageEvent.Filter filter) {
        Intent intent = new Intent(context, DetailActivity.class);
        if (!TextUtils.isEmpty(str2)) {
            intent.putExtra("sid", str2);
        }
        if (!TextUtils.isEmpty(str)) {
            intent.putExtra("extra_current_item", str);
        }
        if (!TextUtils.isEmpty(str3)) {
            intent.putExtra("flipboard_nav_from", str3);
        }
        if (z) {
            intent.putExtra("extra_open_social_card", true);
        }
        if (filter != null) {
            intent.putExtra("flipboard_filter", filter);
        }
        return intent;
    }

    /**
     * Phones open the carousel's fourth page with str as nav-from. Tablets use the OPEN_PROFILE
     * action with an added flag and do not use str.
     */
    public static void openProfile(Context context, String str) {
        if (FlipboardManager.getInstance().isPhone()) {
            context.startActivity(HomeCarouselActivity.createIntent(context, str, new HomeCarouselActivity.HomeCarouselTarget.FourthPageTarget()));
            return;
        }
        Intent createIntent = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.Action.OPEN_PROFILE);
        createIntent.addFlags(67108864);
        context.startActivity(createIntent);
    }

    /** Opens the profile of the given user: the user's own profile page, or another user's profile. */
    public static void openProfile(Context context, String userId, String navFrom) {
        // A null userId, or any id other than the current uid, falls through to the generic user
        // fragment. The current user must be non-null whenever userId is non-null, because its uid
        // is read.
        if (userId != null && userId.equals(FlipboardManager.getInstance().getCurrentUser().uid)) {
            openProfile(context, navFrom);
        } else {
            openUserFragment(context, userId, navFrom);
        }
    }

    /**
     * Follows openProfile: the carousel's first page on phones, and the OPEN_TILES_PAGE action on
     * tablets, where str is unused.
     */
    public static void openTilesPage(Activity activity, String str) {
        if (FlipboardManager.getInstance().isPhone()) {
            activity.startActivity(HomeCarouselActivity.createIntent(activity, str, new HomeCarouselActivity.HomeCarouselTarget.FirstPageTarget()));
            return;
        }
        Intent createIntent = TabletTocActivity.Companion.createIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE);
        createIntent.addFlags(67108864);
        activity.startActivity(createIntent);
    }

    private static void markRead(FeedItem feedItem, Section section) {
        // The item is cached under its section before any read-state check, so it is cached even
        // when it is already read or cannot be read.
        FeedItemCache.putForSection(section, feedItem);
        if (feedItem.getCanRead() && !feedItem.isRead()) {
            FlipboardManager.getInstance().markItemRead(section, feedItem);
            FlipboardManager.getInstance().markItemRead(section, null);
        }
    }

    public static void openServiceList(Context context, ConfigService configService, String str, String str2) {
        // The list is identified by the service id plus a page key and a title.
        // openServiceListItem uses the same activity but sends the item's toString() text instead
        // of a page key.
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        intent.putExtra("key_pagekey", str);
        intent.putExtra("key_title", str2);
        context.startActivity(intent);
    }

    public static void openServiceListItem(Context context, ConfigService configService, SectionListItem sectionListItem) {
        Intent intent = new Intent(context, ServiceListActivity.class);
        intent.putExtra("key_account_id", configService.id);
        intent.putExtra("key_section_list_item", sectionListItem.toString());
        intent.putExtra("key_title", sectionListItem.getTitle());
        context.startActivity(intent);
    }

    public static void openSectionFragment(Context context, String str, String str2) {
        // No title is passed. The section id goes in extra_section_id, the same key
        // openSectionOptions uses.
        Intent createIntent = GenericFragmentActivity.createIntent(context, null, 16, str2);
        createIntent.putExtra("extra_section_id", str);
        context.startActivity(createIntent);
    }

    public static void openFragment(Context context, String str, String str2) {
        // str is the title and str2 the nav-from. No extras are added here.
        context.startActivity(GenericFragmentActivity.createIntent(context, str, 12, str2));
    }

    public static void openZenveVik(final FlipboardActivity flipboardActivity, FeedSectionLink feedSectionLink, final String str, final int i, final FlipboardActivity.ActivityResultListener activityResultListener) {
        // When the getEnableVenetia config flag is on, a ZenveVikDialog is shown under the tag
        // flip_compose. Otherwise ZenveVikActivity is started for result with request code i.
        // feedSectionLink may be null and is read only on the activity path.
        if (FlipboardSettings.getConfig().getEnableVenetia()) {
            ZenveVikDialog.Companion.newInstance(str, new ZenveVikListener() {
                // Request code 1338 returns the id of the magazine that was just created
                private static void deliverMagazineId(Function1<? super String, Unit> function1, int i, int i2, Intent intent) {
                    // A null intent or any other request code is ignored, so function1 is not
                    // invoked and the caller gets no id.
                    if (i == 1338 && intent != null) {
                        function1.invoke(intent.getStringExtra("magazine_id"));
                    }
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onGalleNex(Function1<? super String, Unit> function1) {
                    // The lambda's first argument is the request code and its third is the result
                    // intent. The middle result code is passed on but never checked.
                    MagazineSectionActions.showGalleNexOptions(flipboardActivity, false, "flip_compose", str, (i2, i3, intent) -> {
                        deliverMagazineId(function1, i2, i3, intent);
                    });
                }

                @Override
                public void onMagazinesFlipped(List<Magazine> list, boolean z, int i2) {
                    // Each flipped magazine produces one usage event and one success message.
                    // number_items is the current user's total magazine count, read again for each
                    // event.
                    for (Magazine feedSection : list) {
                        UsageEvent.create(UsageEvent.EventAction.flip, UsageEvent.EventCategory.item)
                                .set(UsageEvent.CommonEventData.type, feedSection.isPrivate() ? UsageEvent.EventDataType.private_mag : UsageEvent.EventDataType.public_mag)
                                .set(UsageEvent.CommonEventData.number_items, Integer.valueOf(FlipboardManager.getInstance().getCurrentUser().getMagazines().size()))
                                .set(UsageEvent.CommonEventData.nav_from, "flip_compose")
                                .submit(true);
                        FlipboardActivity activity = flipboardActivity;
                        DialogHelper.showSuccess(activity, String.format(activity.getString(R.string.flippedToMagazineFormat), feedSection.getTitle()));
                    }
                    // After the loop the listener gets request code i, result code -1 and no data,
                    // exactly once per call, even for an empty list.
                    activityResultListener.onResult(i, -1, null);
                }
            }).show(flipboardActivity.getSupportFragmentManager(), "flip_compose");
            return;
        }
        Intent intent = new Intent(flipboardActivity, ZenveVikActivity.class);
        intent.putExtra("remoteId", str);
        if (feedSectionLink != null) {
            intent.putExtra("sectionLink", feedSectionLink.sourceURL);
        }
        // Both paths end in activityResultListener, which here receives the real result for
        // request code i.
        flipboardActivity.startActivityForResultWithListener(intent, i, activityResultListener);
    }

    public static void openUrlFragment(Context context, String str, String str2, String str3) {
        // Unlike openFragment, str is the title, str2 the URL placed in extra_url, and str3 the
        // nav-from.
        Intent createIntent = GenericFragmentActivity.createIntent(context, str, 27, str3);
        createIntent.putExtra("extra_url", str2);
        context.startActivity(createIntent);
    }

    public static void openMyMagazines(Context context, String str) {
        // Tablets open the user's cover section through SectionLauncher. Phones jump to the
        // carousel's cover-stories target. str is the nav-from in both cases.
        if (FlipboardManager.getInstance().isTablet()) {
            SectionLauncher.forSection(FlipboardManager.getInstance().getCurrentUser().getCoverSection()).open(context, str);
            return;
        }
        context.startActivity(HomeCarouselActivity.createIntent(context, str, new HomeCarouselActivity.HomeCarouselTarget.CoverStoriesTarget()));
    }

    public static void startItemActivityForResult(Activity activity, FeedItem feedItem, Section section, Intent intent, int i) {
        startItemActivityForResultWithOptions(activity, feedItem, section, intent, i, null);
    }

    public static void startItemActivityForResultWithOptions(Activity activity, FeedItem feedItem, Section section, Intent intent, int i, Bundle bundle) {
        // The item is cached and marked before launching, so its read state is set whatever result
        // comes back.
        markRead(feedItem, section);
        // Only a FlipboardActivity that was not itself launched by Flipboard adds
        // launched_by_flipboard_activity=false. Any other activity leaves the caller's intent
        // unchanged.
        if ((activity instanceof FlipboardActivity) && !((FlipboardActivity) activity).launchedByFlipboard) {
            intent.putExtra("launched_by_flipboard_activity", false);
        }
        activity.startActivityForResult(intent, i, bundle);
    }

    public static void openAdDetail(Context context, String str, Ad ad, Section section) {
        // The item id is null, so no extra_current_item is set, and a null section gives no sid.
        // The ad's id, its UsageTracker type and the URL to open are added afterwards.
        Intent buildDetailIntent = buildDetailIntent(context, null, section != null ? section.getRemoteId() : null, "advertisement");
        buildDetailIntent.putExtra("extra_referring_ad_id", ad.ad_id);
        buildDetailIntent.putExtra("extra_referring_ad_type", UsageTracker.getAdType(ad));
        buildDetailIntent.putExtra("detail_open_url", str);
        context.startActivity(buildDetailIntent);
    }

    public static void openFragmentWithTitle(Context context, String str) {
        context.startActivity(GenericFragmentActivity.createIntent(context, context.getString(R.string.genericFragmentTitle), 15, str));
    }

    public static void openCuratorLikes(Context context, String str, String str2) {
        // The current user's own likes use the authenticated path. Any other uid is appended after
        // an encoded slash, for example uid 42 gives flipboard/curator%2Flikes%2F42. equals is
        // called on the current uid, so str may be null but the current user may not.
        SectionLauncher.forSectionWithMeta(FlipboardManager.getInstance().getCurrentUser().uid.equals(str) ? "auth/flipboard/curator%2Flikes" : "flipboard/curator%2Flikes%2F" + str, null, context.getString(R.string.likesTitle), null, null).open(context, str2);
    }

    public static void openSectionOptions(Context context, Section section, String str) {
        Intent createIntent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, str);
        createIntent.putExtra("extra_section_id", section.getRemoteId());
        context.startActivity(createIntent);
    }

    public static void openMagazine(Context context, flipboard.model.Magazine magazine, String str) {
        // Dummy magazines open the generic fragment titled with the magazine's title. Others open
        // through SectionLauncher with their remote id, feed type, title, service and image URL.
        if (magazine.isDummyMagazine) {
            openFragment(context, magazine.title, str);
        } else {
            SectionLauncher.forSectionWithMeta(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL).open(context, str);
        }
    }

    public static void openNotifications(Context context, String str) {
        Section homeSection = FlipboardManager.getInstance().getCurrentUser().getFeedSection();
        // The home feed section is refreshed only when the user has one. A null section skips the
        // update but still opens notifications: the carousel's third page on phones, or
        // OPEN_NOTIFICATIONS on tablets, where str is unused.
        if (homeSection != null) {
            FeedUpdater.updateSection(homeSection, false, false);
        }
        context.startActivity(FlipboardManager.getInstance().isTablet()
                ? TabletTocActivity.Companion.createIntent(context, TabletTocActivity.Action.OPEN_NOTIFICATIONS)
                : HomeCarouselActivity.createIntent(context, str, new HomeCarouselActivity.HomeCarouselTarget.ThirdPageTarget()));
    }

    public static void openLaunch(Context context, String str) {
        Intent createIntent = LaunchActivity.createIntent(context, str);
        // Two flags are added on top of any flags LaunchActivity.createIntent already set.
        createIntent.addFlags(131072);
        createIntent.addFlags(67108864);
        context.startActivity(createIntent);
    }

    public static void openFeedItem(Activity activity, FeedItem feedItem, String str) {
        // The item is cached with a null section before branching, so every path below, including
        // video, finds it in FeedItemCache.
        FeedItemCache.INSTANCE.put(null, feedItem);

        // A section item with a non-empty link list opens only its first link. Every other item,
        // including a section with null or empty links, goes to video playback or the detail
        // screen.
        if (!feedItem.isSection() || feedItem.getSectionLinks() == null || feedItem.getSectionLinks().size() <= 0) {
            if (feedItem.isVideo()) {
                ItemNavigator.startVideo(activity, null, null, null, feedItem, feedItem.getVideoUrl(), str, true, false, null, null);
                return;
            }
            Section feedSection = new Section(feedItem);
            // The item's section is added as pending only when the current user has no section
            // with that remote id, which avoids a duplicate entry.
            if (FlipboardManager.getInstance().getCurrentUser().findSection(feedSection.getRemoteId()) == null) {
                FlipboardManager.getInstance().getCurrentUser().addPendingSection(feedSection);
            }
            activity.startActivity(buildDetailIntent(activity, feedItem.getId(), feedSection.getRemoteId(), str));
        } else if (feedItem.getSectionLinks() != null && feedItem.getSectionLinks().size() > 0) {
            SectionLauncher.forFeedLink(feedItem.getSectionLinks().get(0)).open(activity, str);
        }
    }

    public static void openUserFragment(Context context, String str, String str2) {
        // The title is the localized user-fragment string and the profile's id goes in
        // extra_user_id. openProfile routes here for any user other than the current one.
        Intent createIntent = GenericFragmentActivity.createIntent(context, context.getString(R.string.userFragmentTitle), 5, str2);
        createIntent.putExtra("extra_user_id", str);
        context.startActivity(createIntent);
    }

    public static void openFragmentWithTransition(Activity activity, String str) {
        activity.startActivity(GenericFragmentActivity.createIntent(activity, null, 26, str));
        // overridePendingTransition must follow startActivity, so that the enter and exit
        // animations replace the default ones for this launch.
        activity.overridePendingTransition(R.anim.transitionEnter, R.anim.transitionExit);
    }
}
