/*
 * Keeps one user's sections, linked accounts, magazines and synced UserState, backed by the
 * userstate, sections, accounts and magazines tables, which the constructor reads in a fixed
 * order. Later changes go through applyStateChange: the StateChange runs under lock, and if it
 * changed something, a new pendingState is built from the current sections. scheduleSync then
 * sends that state after a delay on the refresh timer through putUserStateAsync. Down syncs
 * (syncState and refreshUserInfo) call applyServerState, which rebuilds the section list from the
 * server's table of contents with applyingUserState set, so those edits queue no push. Changes are
 * announced on the static bus, on changeBus and on the item and source event buses.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.flipboard.data.models.ValidSectionLink;

import app.util.SyncBase;
import app.util.ObjectPool;
import app.util.SyncListener;
import app.util.StringFormatter;

import flipboard.gui.board.BoardSectionActions;
import flipboard.io.SectionDataStore;
import flipboard.io.SectionPermissions;
import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;

import app.rx.EventBus;
import rx.ResultSubscriber;
import app.rx.ValueSubject;

import kotlin.jvm.functions.Function1;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.Callback2;
import app.feed.CrashReportingKt;
import app.feed.Logger;
import app.feed.OnboardingState;
import app.feed.ShareHelper;
import app.feed.SignInFlow;

import app.R;

import app.push.FcmManager;

import json.JsonMapper;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.core.Observable;
import okhttp3.ResponseBody;
import kotlin.Unit;

/**
 * Per-user account state: the configured sections, linked service accounts, magazines and the
 * UserState that is synced to the server. Local edits go through applyStateChange, which queues a
 * pending state and pushes it after a delay; down syncs replace local sections with the server's
 * list.
 */
public class UserManager extends SyncBase<UserManager, UserManager.SyncStatus, Object> {

    /**
     * Carries user-level notifications such as UserSession2, UserRequest2, SectionRequest and
     * TitlesChangedRequest for this and other accounts.
     */
    public static final ValueSubject<UserHolder> bus = new ValueSubject<>();

    /**
     * Pending state to be sent to the server
     */
    public UserState pendingState;
    /** Set when a sign-in leaves local state that the server doesn't have yet. */
    public boolean isDirty;

    /**
     * Time of the last state change that still needs to be synced.
     */
    long syncNeededTime;

    /**
     * Timer to do save on a delay
     */
    TimerTask syncTimerTask;

    /**
     * SYNC_STARTED makes a second syncState join the running down sync. SYNC_FAILED and
     * SYNC_SUCCEEDED release the callbacks added with addSyncCallback (see setSyncStatus).
     */
    public enum SyncStatus {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED,
    }

    /**
     * True only inside applyServerState's try block. applyStateChangeWithDelay checks it, so
     * sections the server state adds or removes are not pushed back.
     */
    private boolean applyingUserState;
    /**
     * Milliseconds, stored in the table as whole seconds, so a reloaded value is rounded down to
     * the second.
     */
    long lastRefreshTime;
    /**
     * shouldRefreshUserState compares against this value and allows a new state refresh 120000 ms
     * after it.
     */
    private long lastNetworkCheckTime;

    /**
     * Taken once at construction; other code here also calls FlipboardManager.getInstance()
     * directly.
     */
    final FlipboardManager flap = FlipboardManager.getInstance();

    /**
     * The last status given to setSyncStatus. It starts as SYNC_SUCCEEDED for a user with stored
     * state and SYNC_FAILED otherwise.
     */
    private SyncStatus syncStatus;
    /**
     * Cached by getRecommendedBoards only when a result is valid, and dropped by
     * clearRecommendedBoards.
     */
    private RecommendedBoards recommendedBoards;
    /**
     * Supplies the probe MutedAuthor objects isItemMutedByState fills and releases, so each check
     * need not allocate one.
     */
    private ObjectPool<Class> authorPool = new ObjectPool<Class>(1, 3);

    /**
     * run makes the change and reports whether anything changed. It runs under lock inside
     * applyStateChangeWithDelay, and false means no push is queued.
     */
    public interface StateChange {
        boolean run();
    }


    /**
     * Replaces any queued push with one that fires after delay ms. Must be called with a pending
     * state; when pendingState is null only the cancel happens, so no push is queued.
     */
    private void scheduleSync(long delay) {
        // The lock guards syncTimerTask and pendingState against the timer thread and callers on
        // other threads.
        synchronized (lock) {
            if (syncTimerTask != null) {
                // Cancelling first keeps at most one task queued. Each call restarts the delay, so
                // a burst of changes ends in a single push of the last state.
                syncTimerTask.cancel();
            }

            if (pendingState == null) {
                return;
            }

            syncTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Returning without clearing syncTimerTask leaves pendingState queued, so a
                    // later scheduleSync or retrySync can still send it.
                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        // no connection, let timer survive
                        return;
                    }

                    synchronized (lock) {
                        // A newer scheduleSync may have replaced this task after it started
                        // running; only the current task may take the pending state.
                        if (this != syncTimerTask) {
                            return;
                        }
                        syncTimerTask = null;

                        // Taking and clearing pendingState under the lock means a given pending
                        // state is handed to putUserState at most once per timer.
                        UserState state = pendingState;
                        pendingState = null;
                        syncNeededTime = 0L;
                        // Called with lock held. putUserStateAsync takes the same lock again,
                        // which Java allows because the thread re-enters a monitor it already
                        // owns.
                        putUserState(state);
                    }
                }
            };

            // The delay is in milliseconds: 5000 from applyStateChange and 100 from retrySync.
            flap.getRefreshTimer().schedule(syncTimerTask, delay);
        }

    }


    /**
     * An itemEvents message pairing a FeedItemAction with the item it concerns.
     */
    public static class FeedItemEvent extends EventBus.Event<FeedItemAction> {
        public final FeedItem item;

        public FeedItemEvent(FeedItemAction type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }

    public enum FeedItemAction {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        REPORT_PAYWALL,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * position holds whatever int the subclass constructors receive. Within this class they are
     * always given a confirmation string resource id.
     */
    @Deprecated
    public static abstract class MuteEvent extends EventBus.Event<MuteEvent.MuteEventType> {
        public final int position;

        public MuteEvent(MuteEventType type, int position) {
            super(type);
            this.position = position;
        }

        public enum MuteEventType {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }
    }

    /**
     * Published by hideItem and notifyItemHidden together with an ItemRemoved on changeBus.
     */
    public static class ItemHiddenEvent extends MuteEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item, int impressionId) {
            super(MuteEventType.ITEM_HIDDEN, impressionId);
            this.item = item;
        }
    }

    public static class SourceMutedEvent extends MuteEvent {
        public SourceMutedEvent(int impressionId) {
            super(MuteEventType.SOURCE_MUTED, impressionId);
        }
    }

    public static final Logger log = Logger.getLogger("service");

    /**
     * null or "0" means no uid (see hasUid). It is set once, either in the constructor or through
     * setUid.
     */
    public String uid;
    /**
     * When true, applyStateChangeWithDelay still runs changes but queues no push.
     */
    public boolean stateChangesDisabled = false;
    /**
     * Publishes every status setSyncStatus receives, alongside notifyObservers.
     */
    public final ValueSubject<SyncStatus> syncStatusSubject = new ValueSubject<>();
    /**
     * Keyed by Account.key ("service:userid"). As a ConcurrentHashMap it can be iterated, as
     * findAccountByService does, while accounts are being added.
     */
    public final Map<String, Account> accounts;

    // magazines
    List<Magazine> magazines;
    /**
     * Like magazines, null until loaded and then a list, possibly empty; reset() sets both back to
     * null.
     */
    List<Magazine> contributorMagazines;
    /**
     * Counts the fetchMagazines requests still running (0, 1 or 2). A new fetch starts only at 0.
     */
    AtomicInteger magazineFetchCount = new AtomicInteger();

    // sections
    Section coverSection;
    /**
     * feedSection, newsSection and activitySection are local-only sections made by
     * createSpecialSections. Their getters return null without a uid.
     */
    private Section feedSection;

    private Section newsSection;

    private Section activitySection;
    // true once the special sections have been created
    private boolean specialSectionsReady = false;

    // configured sections
    public List<Section> sections;
    /**
     * Sections made on demand by the getOrCreate methods but not followed. findSection searches
     * them after sections, and nothing here stores them in the database.
     */
    List<Section> pendingSections;

    // user state
    UserState userState;

    final Object lock = new Object();

    /**
     * Set by refreshUnreadCount and setUnreadCount; each change is announced as a UserSession.
     */
    public int unreadCount;

    /**
     * Holds the local flip and like counters.
     */
    private SharedPreferences prefs;

    /**
     * Copied from the server's UserInfo in refreshUserInfo.
     */
    public boolean privateProfile;

    /**
     * Carries FeedItemEvents, each a FeedItemAction with its item.
     */
    final public EventBus<FeedItemEvent, FeedItemAction> itemEvents = new EventBus<>();
    /** Changes to items of the user's feeds that open feeds apply in place (SectionLayout). */
    public final ValueSubject<ItemChange> changeBus = new ValueSubject<>();

    /**
     * Identified by item id, so an open feed can find the item to update or remove.
     */
    public static abstract class ItemChange {
        public final String itemId;

        ItemChange(String itemId) {
            this.itemId = itemId;
        }
    }

    public static class ItemUpdated extends ItemChange {
        public final FeedItem value;

        public ItemUpdated(FeedItem value) {
            super(value.getId());
            this.value = value;
        }
    }

    public static class ItemRemoved extends ItemChange {
        public ItemRemoved(String itemId) {
            super(itemId);
        }
    }


    /**
     * Carries MuteEvents; muteAuthors, muteSourceDomain, hideItem and notifyItemHidden publish on
     * it.
     */
    public final EventBus<MuteEvent, MuteEvent.MuteEventType> sourceEvents = new EventBus<>();

    /**
     * Callbacks for when sync is finished
     */
    private final ArrayList<SyncListener<UserManager, SyncStatus, Object>> pendingCallbacks = new ArrayList<>();

    /**
     * Construct a user for the given uid.
     */
    public UserManager(String uid) {
        this.pendingSections = new ArrayList<Section>(5);
        this.accounts = new ConcurrentHashMap<String, Account>(30);
        // Copy-on-write, so loops over sections, such as removeDuplicateSections, can remove
        // entries while iterating. sortSections replaces the whole list instead of sorting in
        // place.
        this.sections = new CopyOnWriteArrayList<>();
        this.prefs = FlipboardManager.getInstance().getPreferences();

        // The crash-report user id is set only for a real uid. The else branch reads this.uid
        // before it is assigned, which is null at that point in the constructor.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);
        } else if (!TextUtils.isEmpty(this.uid) && !this.uid.equals("0")){
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId("");
        }

        this.uid = uid;

        // The order matters: the row must exist before its state is read, accounts must be loaded
        // before loadSections checks hasAccountForService, and the sync status depends on the
        // loaded userState.
        createUserStateRow();
        loadUserState();
        loadAccounts();
        // Magazines load on the I/O thread, so they may still be null when the constructor
        // returns. getMagazines and getMagazineByTarget handle that by starting a fetch.
        loadDataAsync(true);

        loadSections();
        // applyStateChange(null) counts as a change, so it rebuilds pendingState from the loaded
        // sections and schedules it unless the checks in applyStateChangeWithDelay stop it.
        if (syncNeededTime > 0) {
            applyStateChange(null);
        }

        // isLoggedIn means a stored userState was found, not that a "flipboard" account is linked.
        syncStatus = isLoggedIn() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;

        // Special sections are made here only when a "flipboard" account is linked. Otherwise the
        // getters create them on first use once there is a uid.
        if (!isFlipboardAccountMissing()) {
            createSpecialSections();
        }

        SharedPreferences prefs = flap.getPreferences();
        // The flag is written before the clear is posted, so the one-time clear of the
        // sections.items column runs on the I/O thread once per install at most, even if that run
        // fails.
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance().postOnIo(new Runnable() {
                @Override
                public void run() {
                    UserManager.this.clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Reorders arguments for addSectionAsync. Its first two flags reach addSectionWithFollow as
     * trackSubscribe and publish.
     */
    private Section addSectionWithAd(boolean trackSubscribe, boolean publish, String nav1, String nav2, Ad ad, String reason, Section section) {
        return addSectionWithFollow(section, trackSubscribe, publish, nav1, nav2, ad, reason);
    }

    /**
     * A null callback is allowed and simply skipped.
     */
    private static void notifySection(Function1<Section, Unit> result, Section section) {
        if (result != null) {
            result.invoke(section);
        }
    }

    /**
     * Makes sure a userstate row exists for the uid so later updateRows calls that are keyed by
     * uid have a row to match. Guests with no uid, or the uid "0", are skipped.
     */
    private void createUserStateRow() {
        if (!hasUid()) {
            return;
        }

        flap.runDatabaseTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void populate() {
                // Only the presence of a row matters, so the query selects the uid alone.
                rawQuery("select uid from userstate where uid = ?", uid);

                // if user is already in table exit
                if (cursor.moveToNext()) {
                    return;
                }

                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                // The new row holds only the uid; state and times stay empty until saveUserState
                // or a timestamp update writes them.
                insertRow(cv);
                log.info("created userstate for uid=%s", uid);
            }
        });
    }


    /**
     * Reads the stored state blob and the times, which are stored in seconds and kept here in ms.
     * Only the first matching row is used.
     */
    private void loadUserState() {
        if (!hasUid()) {
            return;
        }

        flap.runDatabaseTransaction("userstate", true, new DatabaseHandler() {

            @Override
            public void populate() {
                rawQuery("SELECT * FROM userstate where uid = ?", uid);

                while (cursor.moveToNext()) {
                    log.info("cursor count: %d", cursor.getCount());
                    // The blob can be absent, as in a row createUserStateRow just inserted.
                    // userState then stays null, and the user is not logged in.
                    byte[] data = getBlob("state");
                    if (data != null) {
                        userState = JsonMapper.fromBytes(data, UserState.class);
                    }
                    // A nonzero syncNeeded means an earlier local change was never pushed. The
                    // constructor rebuilds pendingState once sections are loaded, so that change
                    // is sent again.
                    syncNeededTime = getInt("syncNeeded") * 1000L;
                    // For example, a stored 60 becomes 60000.
                    lastRefreshTime = getInt("lastRefresh") * 1000L;
                    log.info("last refresh: %s", new Date(lastRefreshTime));
                    break;
                }
            }
        });

        if (userState != null) {
            log.info("Revision %d", userState.getRevision());
            // Tells FlipboardManager that a stored state was loaded; applyServerState calls the
            // same hook after accepting a server state.
            flap.onUserStateLoaded(this);
        } else {
            log.info("No existing user state for: %s", uid);
        }
    }

    /**
     * Appends without checking for an existing entry. The getOrCreate methods call it only after
     * findSection found nothing.
     */
    public void addPendingSection(Section section) {
        pendingSections.add(section);
    }

    /** Before an unfollow is confirmed: the section is no longer held as a pending (not yet synced) follow. */
    public void prepareUnfollow(Section section) {
        // List.remove matches with Section.equals and does nothing when the section is not
        // pending.
        pendingSections.remove(section);
    }

    /**
     * Compares only authorID. A null authorid or an absent state reads as not muted.
     */
    public boolean isAuthorMuted(String authorid) {
        if (authorid != null && userState != null && userState.state != null && userState.state.data != null) {
            List<UserState.MutedAuthor> mutedAuthors = userState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor author : mutedAuthors) {
                if (authorid.equals(author.authorID)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Modifies the number of currently flipped articles locally.
     */
    public void updateLocalFlipCount(boolean countUp) {
        // This is a local counter only and is not kept at zero or above: counting down from 0
        // stores -1.
        int flipCount = prefs.getInt("local_flip_count", 0) + (countUp ? 1 : -1);
        // apply() writes in the background, but the new value is readable from prefs at once.
        prefs.edit().putInt("local_flip_count", flipCount).apply();
        UserManager.bus.publish(new UserSession2(this));
    }

    /**
     * Modifies the number of currently liked articles locally.
     */
    public void updateLocalLikeCount(boolean countUp) {
        // Same rule as the flip count: counting down from 0 stores -1.
        int likeCount = prefs.getInt("local_like_count", 0) + (countUp ? 1 : -1);
        prefs.edit().putInt("local_like_count", likeCount).apply();
        UserManager.bus.publish(new UserSession2(this));
    }

    public void addSyncCallback(SyncListener<UserManager, SyncStatus, Object> listener) {
        // The listener is both remembered and registered as an observer under one lock, so
        // setSyncStatus can detach it when the sync ends.
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(listener);
            addObserver(listener);
        }
    }

    /**
     * The search order is: special sections, then subscribed sections, then pending sections, then
     * SectionPermissions. The first remoteId match wins.
     */
    private Section findSectionByRemoteId(String remoteId) {
        // A null id finds nothing without searching.
        if (remoteId != null) {
            Section feed = getFeedSection();
            if (feed != null && remoteId.equals(feed.getRemoteId())) {
                return feed;
            }

            Section news = getNewsSection();
            if (news != null && remoteId.equals(news.getRemoteId())) {
                return news;
            }

            Section activity = getCoverStoriesSection();
            if (activity != null && remoteId.equals(activity.getRemoteId())) {
                return activity;
            }

            for (Section section : sections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }

            for (Section section : pendingSections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }

            // Consulted only when none of the lists here holds the id.
            return SectionPermissions.findSection(remoteId);
        }

        return null;
    }

    private UserService findUserService(String targetServiceId) {
        // accounts is keyed by strings of the form "service:userid", so get(i) with an int key
        // finds nothing and this loop never returns a service.
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = this.accounts.get(i);
            if (account != null) {
                UserService service = account.getUserService();
                if (service != null && service.getService() != null && service.getService().equalsIgnoreCase(targetServiceId)) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Matches the service name exactly and case-sensitively through findAccountByService.
     */
    public boolean hasAccountForService(String service) {
        return findAccountByService(service) != null;
    }

    /**
     * Only private sections whose content service equals the given service are visited, taking
     * subscribed sections first and then pending ones.
     */
    private void forEachServiceSection(String service, Callback2<Section> result) {
        for (Section section : sections) {
            if (!section.isPrivate()) {
                continue;
            }
            String canonicalService = section.getContentServiceName();
            if (service.equals(canonicalService)) {
                result.call(section);
            }
        }

        for (Section section : pendingSections) {
            if (!section.isPrivate()) {
                continue;
            }
            String canonicalService = section.getContentServiceName();
            if (service.equals(canonicalService)) {
                result.call(section);
            }
        }
    }

    /** A user with a Flipboard account (a guest user has none): only such users fetch video cookies. */
    public boolean isEnabled() {
        return !isGuest();
    }

    /** The user owns or contributes to the magazine (team) with this target. */
    public boolean isMemberOf(String magazineTarget) {
        // Checks owned and contributor magazines alike, through a fresh combined list built on
        // each call.
        for (Magazine magazine : allMagazines()) {
            if (magazineTarget.equals(magazine.magazineTarget)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOwnSection(Section section) {
        return section.isOwnedBy(this);
    }

    /** This user runs the Briefing+ (Boxer) build. */
    public boolean isBriefingPlus() {
        return FlipboardManager.getInstance().isBriefingPlus();
    }

    /** The user as a crash report describes it: uid, guest or not, and the linked services. */
    public String getUserInfo() {
        // accounts.keySet() prints the "service:userid" keys, so the text lists each linked
        // service with its user id.
        return "uid: " + uid + ", guest: " + isGuest() + ", accounts: " + accounts.keySet();
    }

    public boolean isOwnMagazine(Section section) {
        // A section that is not a magazine is never an own magazine.
        if (!section.isMagazine()) {
            return false;
        }
        // When magazines has not loaded yet, getMagazineByTarget starts a fetch and returns null,
        // so this reports false until that fetch finishes.
        final Magazine magazine = getMagazineByTarget(section.getMeta().getMagazineTarget());
        if (magazine != null) {
            // Ownership means the magazine author's userid equals this user's uid.
            if (uid.equals(magazine.author.userid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replace magazine in My Magazines
     */
    public void replaceMagazine(Magazine newMagazine) {
        // The replacement goes in at the same index, so list order is kept. A magazine with no
        // matching target is not added.
        int magazineCount = magazines.size();
        for (int i = 0; i < magazineCount; i++) {
            Magazine oldMagazine = magazines.get(i);
            if (oldMagazine.magazineTarget.equals(newMagazine.magazineTarget)) {
                magazines.remove(i);
                magazines.add(i, newMagazine);
                break;
            }
        }

        // Published even when no magazine matched.
        UserManager.bus.publish(new UserRequest2(this));
    }

    public void checkRevision(int revision) {
        // A null userState counts as a mismatch, so a user with no stored state syncs on any
        // revision.
        if (userState == null || revision != userState.getRevision()) {
            // mismatch
            log.info("revision mismatch: syncing");
            syncNow();
        }
    }

    public boolean isContributorMagazine(Section section) {
        if (contributorMagazines != null) {
            String sectionRemoteId = section.getRemoteId();
            // Contributor magazine remote ids carry the "auth/" prefix. For example,
            // "flipboard/magazine%2F1" is compared as "auth/flipboard/magazine%2F1".
            if (!sectionRemoteId.startsWith("auth/")) {
                sectionRemoteId = "auth/" + sectionRemoteId;
            }
            for (Magazine contributorMagazine : contributorMagazines) {
                if (contributorMagazine.remoteid.equals(sectionRemoteId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void refreshCoverStoriesTimestamp() {
        // Set in memory before the database write, so shouldRefreshCoverStories sees it at once.
        lastRefreshTime = System.currentTimeMillis();
        flap.runDatabaseTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues cv = new ContentValues();
                // The value is stored as whole seconds. loadUserState multiplies it back by 1000.
                cv.put("lastRefresh", lastRefreshTime / 1000);
                updateRows(cv, "uid = ?", new String[]{uid});
            }
        });
    }

    /**
     * Only marks sections with setRefreshRequested; nothing is fetched here.
     */
    void refreshSectionsForAccount(Account account) {
        for (Section section : sections) {
            // A null account asks for a refresh of every non-flipboard section whose service still
            // has a linked account.
            if (account == null) {
                // no account signals full refresh
                if (!"flipboard".equals(section.getContentServiceName()) && hasAccountForService(section.getContentServiceName())) {
                    section.setRefreshRequested(true);
                }
            } else if (section.isPrivate() && section.getContentServiceName().equals(account.getService())) {
                section.setRefreshRequested(true);
            }
        }
    }

    public boolean isContributorMagazineTarget(String magazineTarget) {
        if (contributorMagazines != null) {
            for (Magazine contributorMagazine : contributorMagazines) {
                String magazineTarget1 = contributorMagazine.magazineTarget;
                // Null targets in the list are skipped instead of compared.
                if (magazineTarget1 != null && magazineTarget1.equals(magazineTarget)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Refresh this user
     *
     * @param callback called after done
     */
    public void refreshUserInfo(final FlapClient.ResultCallback callback) {
        // While a local state is still waiting to be pushed, the server's info must not overwrite
        // it, so the caller gets an immediate error.
        if (this.pendingState != null) {
            if (callback != null) {
                callback.onError(null);
            }
            return;
        }
        // Set before the request goes out, so even a failed refresh holds off the next one for
        // shouldRefreshUserState's 120000 ms.
        lastNetworkCheckTime = System.currentTimeMillis();
        // getRevision() sends -1 when no state is stored. Only subscribeOn is set, so onNext and
        // onError run on the I/O thread, not the main thread.
        FlipboardManager.getInstance().getFlapClient().getClient().getUserInfo(getRevision()).subscribeOn(Schedulers.io()).subscribe(new ResultSubscriber<UserInfo>() {
            @Override
            public void onNext(UserInfo result) {
                UserInfo userInfo = result.get();
                // An empty UserInfo leaves accounts, magazines and state alone but still reports
                // success to the callback.
                if (!userInfo.empty()) {
                    privateProfile = userInfo.privateProfile;

                    // synchronize the accounts with the info from the server
                    syncServices(userInfo.myServices);

                    // setMagazines keeps the current list when the server sends null, because
                    // updateMagazines is called with test false.
                    setMagazines(userInfo.magazines);

                    // Apply the state
                    applyServerState(new UserState(userInfo));

                    // Update session because statistics may have changed
                    UserStatistics statistics = userInfo.userState;
                    // userState is not null here, because applyServerState has either set it from
                    // the same info or returned early. If it returned early while no local state
                    // existed, this line would throw.
                    if (statistics != null && !statistics.equals(userState.statistics)) {
                        userState.statistics = userInfo.userState;
                        // Saves the whole state row, including syncNeeded.
                        saveUserState();
                    }
                }

                if (callback != null) {
                    // The callback gets null on success; callers learn only that the refresh
                    // finished.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.main.debug("failure: %s", e.getMessage());
                if (callback != null) {
                    callback.onError(null);
                }
            }
        });
    }

    void refreshAllSections() {
        for (Section section : sections) {
            section.updateTocItem();
        }
    }

    public void refreshUnreadCount() {
        // Without a uid there is no feed section, so nothing is requested.
        if (getFeedSection() == null) {
            return;
        }
        // Asks for the "flipboard" service's counts; the reply is handled on the I/O thread.
        FlipboardManager.getInstance().getFlapClient().getClient().getUnreadCount("flipboard").subscribeOn(Schedulers.io()).doOnNext(new Consumer<UnreadNotificationsResponse>() {
            @Override
            public void accept(UnreadNotificationsResponse response) {
                // feedSection is read directly here; it was checked through getFeedSection()
                // before the request was sent.
                unreadCount = response.getUnreadCount(feedSection.getRemoteId());
                // Announced as a UserSession, while the local counters publish UserSession2.
                UserManager.bus.publish(new UserSession(UserManager.this));
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                Logger.main.info("Error updating notification count: %s", e.getMessage());
            }
        }).subscribe(new ResultSubscriber<>());
    }

    public void clearOldItemStorage() {
        // The update below has no where clause, so it clears the items column of every row in
        // sections, for every uid.
        flap.queryTable("sections", new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues cv = new ContentValues();
                cv.put("items", (byte[]) null);

                // An update that matches no rows counts as a failure to clear.
                if (database.update(tableName, cv, null, null) < 1) {
                    Logger.main.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Replaces the stored owned or contributor list for this uid. Rows of that kind are deleted
     * and the given list is inserted in order, so loadMagazines, which orders by id, reads them
     * back in the same order.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean contributor) {
        FlipboardManager.getInstance().queryTable("magazines", new DatabaseHandler() {
            @Override
            protected void populate() {
                // A missing table logs an error and stores nothing.
                if (tableExists("magazines")) {
                    // Clear the old magazines
                    deleteRows("uid = ? AND contributor = ?", new String[]{uid, contributor ? "1" : "0"});
                    for (int i = 0, size = magazines.size(); i < size; i++) {
                        Magazine magazine = magazines.get(i);
                        ContentValues values = new ContentValues();
                        values.put("uid", uid);
                        // The boolean is stored as 1 or 0, which the "1"/"0" delete arguments
                        // match.
                        values.put("contributor", contributor);
                        values.put("descriptor", JsonMapper.toJson(magazine));
                        insertRow(values);
                    }
                } else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    /**
     * A second row with the same key replaces the first one in the map.
     */
    void loadAccounts() {
        flap.runDatabaseTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void populate() {
                rawQuery("SELECT * FROM ACCOUNTS where uid = ?", uid);

                while (cursor.moveToNext()) {
                    // Account is built from the current cursor row. Each account is stored under
                    // its "service:userid" key.
                    Account account = new Account(UserManager.this, this);
                    accounts.put(account.getKey(), account);
                    // For a "flipboard" account, onAccountAdded sets the crash-report username and
                    // email.
                    onAccountAdded(account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", this.accounts.size());
    }

    /**
     * Remove dupe sections for this user
     */
    public void removeDuplicateSections() {
        // A null remoteId is a key too, so a second section with a null id is also removed.
        Set<String> seen = new HashSet<>();
        for (final Section section : sections) {
            // HashSet.add returns false for an id that was already seen, so the first section with
            // a remoteId is kept and later copies are removed. sections is copy-on-write, so
            // removing while iterating is allowed.
            if (!seen.add(section.getRemoteId())) {
                // Removed with position compaction and no usage event; each removal queues a push
                // through applyStateChange.
                removeSection(section, true, false, null, null);
            }
        }
    }

    void loadMagazines() {
        // Rows go into local lists first, so other threads never see a half-filled magazines list.
        final List<Magazine> magazines = new ArrayList<>();
        final List<Magazine> contributorMagazines = new ArrayList<>();
        flap.queryTable("magazines", new DatabaseHandler() {
            @Override
            public void populate() {
                if (tableExists("magazines")) {
                    // Rows come back ordered with owned magazines first and in insertion order.
                    // That order becomes the order of each list.
                    rawQuery("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        // ConversionHelper builds each Magazine from the current row.
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        boolean contributor = getBoolean("contributor");
                        if (contributor) {
                            contributorMagazines.add(magazine);
                        } else {
                            magazines.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        // Both fields are assigned after the query, so an empty list, rather than null, marks
        // "loaded, none".
        this.magazines = magazines;
        this.contributorMagazines = contributorMagazines;
        log.debug("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Remove magazine from My Magazines and subscribed state
     */
    public void removeMagazine(String target) {
        // Looks only in owned magazines, so a contributor magazine with this target is left alone.
        Magazine magazine = findMagazineByTarget(target);
        if (magazine != null) {
            // Remove from My Magazines
            magazines.remove(magazine);
            // Remove from subscribed state
            Section section = findSection(magazine.remoteid);
            if (section != null) {
                // Removed with position compaction and an unsubscribe usage event.
                if (removeSection(section, true, true, null, null)) {
                    log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                }
            }
        }
        // Published even when no magazine was found.
        UserManager.bus.publish(new UserRequest2(this));
    }

    /**
     * Load data from database, async.
     *
     * @param publish Should use publish on bus when done loading
     */
    void loadDataAsync(boolean publish) {
        // When publish is true, loading happens on the I/O thread and listeners are told
        // afterwards. Otherwise it runs on the caller's thread.
        if (publish) {
            FlipboardManager.getInstance().postOnIo(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    UserManager.bus.publish(new UserRequest2(UserManager.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    public void syncNow() {
        // A down sync with no callback; it fails at once while a push is pending.
        syncState(null);
    }

    /**
     * Load sections for this user
     */
    void loadSections() {
        // Collects private sections whose account is gone, so they can be deleted after the load.
        final List<Section> tempSections = new ArrayList<>();

        // This local shadows the field of the same name and holds the same instance.
        FlipboardManager flap = FlipboardManager.getInstance();

        flap.runDatabaseTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void populate() {
                // Only this uid's rows are read; Section.restore reads the listed columns through
                // this handler.
                rawQuery("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);

                while (cursor.moveToNext()) {
                    // Section.restore gives null for a row it cannot use, and that row is skipped.
                    Section section = Section.restore(this);
                    if (section != null) {
                        // Only the first stored cover stories section is used. Later duplicates
                        // stay in the database but are skipped.
                        if (section.isCoverStoriesFeed()) {
                            // only keep one cover stories section
                            if (coverSection != null) {
                                continue;
                            }
                            coverSection = section;
                        } else {
                            if (section.isPrivate()) {
                                // These are private sections whose service account is no longer
                                // linked. They are collected and later deleted from the database
                                // rather than loaded.
                                if (!hasAccountForService(section.getContentServiceName())) {
                                    tempSections.add(section);
                                    continue;
                                }
                            }
                        }

                        // The cover stories section is marked not loaded, so its content is
                        // fetched instead of being taken from storage.
                        if (!section.isCoverStoriesFeed()) {
                            section.setContentLoaded(true);
                        }
                        sections.add(section);
                    }
                }
            }
        });

        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverSection);

        // If no cover stories is configured, create one.
        if (coverSection == null) {
            // This fallback cover stories section is persisted on the I/O thread and fetched right
            // away.
            coverSection = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            // Save the newly created section
            flap.postOnIo(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than run here, so the constructor does not wait on the insert.
                    addSection(coverSection, false, true, null, null, null);
                }
            });
            // Marked for refresh because no stored content exists for a new cover stories section.
            coverSection.setRefreshRequested(true);
        }

        // Sorts by stored position before cover stories is forced to the front.
        sortSections();
        // Make sure cover story is pos 0 in sections list
        if (coverSection.getPosition() != 0) {
            sections.remove(coverSection);
            sections.add(0, coverSection);
            int pos = 0;
            for (Section section : sections) {
                section.setPosition(pos++);
            }
        }


        if (tempSections.size() > 0) {
            // Delete private sections that have no matching account
            flap.runDatabaseTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void populate() {
                    for (Section section : tempSections) {
                        deleteRow("id = ?", new String[]{String.valueOf(section.getLocalId())});
                    }
                }
            });
            // Deleting orphaned private sections changes the section list, so a push to the server
            // is queued.
            applyStateChange(null);
        }

        // Published once the list is in place, even when nothing changed.
        UserManager.bus.publish(new TitlesChangedRequest(this));
    }


    /**
     * Sync the state of this account
     *
     * @param callback called after done
     */
    public void syncState(SyncListener<UserManager, SyncStatus, Object> callback) {
        if (callback != null) {
            addSyncCallback(callback);
        }

        // While a local change is still unpushed, a down sync could overwrite it, so this reports
        // failure instead. The callback is still released because setSyncStatus clears
        // pendingCallbacks.
        if (pendingState != null) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }

        // Without a uid there is no server state to fetch.
        if (!hasUid()) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }

        // When a down sync is already running, the new callback joins it and is notified when that
        // sync finishes.
        if (syncStatus == SyncStatus.SYNC_STARTED) {
            Logger.main.debug("Not doing a down sync: one is already running");
            return;
        }

        // Marked as started before the request goes out, so a call that arrives meanwhile joins
        // this sync.
        setSyncStatus(SyncStatus.SYNC_STARTED);
        // -1 asks for the state with no known revision, which happens when nothing is stored
        // locally.
        FlipboardManager.getInstance().getFlapClient().getClient().getUserState(userState != null ? userState.getRevision() : -1).subscribeOn(Schedulers.io()).doOnNext(new Consumer<UserState>() {
            @Override
            public void accept(UserState userState) {
                if (userState.success) {
                    // An empty reply with local state pushes the local state up; with no local
                    // state either, nothing happens.
                    if (userState.empty()) {
                        // The user has no saved state at the server
                        if (UserManager.this.userState != null) {
                            applyStateChange(null);
                        }
                    } else if (userState.getRevision() < getRevision()) {
                        // If our local state is newer
                        applyStateChange(null);
                    } else {
                        // Otherwise apply the server state
                        applyServerState(userState);
                    }
                    // Reached after any of the three branches, including when applyServerState
                    // rejected the state.
                    setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                } else {
                    // Throwing hands an unsuccessful response to the error handler below, which
                    // marks the sync as failed.
                    throw new RuntimeException(userState.errormessage);
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                log.info("GetState failure: %s", throwable);
                // Also reached when the success handler above throws, for example through an
                // exception from applyServerState.
                setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        }).subscribe(new ResultSubscriber<UserState>());

    }

    /**
     * replaceMagazine updates the local list and the bus first; the server edit follows through
     * editMagazine with the caller's callback.
     */
    public void updateMagazine(Magazine magazine, FlapClient.ResultCallback<Map<String, Object>> callback) {
        replaceMagazine(magazine);
        flap.getFlapClient().editMagazine(this, magazine, callback);
    }

    /**
     * The from and to indices are positions in sections. When forceRefresh is true, both are
     * shifted by one, for example (0,2) becomes (1,3), so that callers can count without the cover
     * stories section. Negative values are not shifted.
     */
    public boolean moveSection(int a, int c, boolean forceRefresh) {
        if (forceRefresh) {
            if (a >= 0) {
                a += 1;
            }
            if (c >= 0) {
                c += 1;
            }
        }
        // Index 0 is always cover stories, so no move may start from it or end at it.
        if (a == 0 || c == 0) {
            // can't move cover stories
            return false;
        }
        // Runs later on the I/O thread, so true means only that the move was accepted and posted.
        FlipboardManager.getInstance().postOnIo(new MoveSectionTask(this, a, c));
        return true;
    }

    public boolean isLoggedIn() {
        // True when any UserState exists, stored or received, including for a user without a
        // "flipboard" account.
        return this.userState != null;
    }

    /** A user without a Flipboard account. */
    public boolean isGuest() {
        // A guest is any user without a "flipboard" account, with or without a uid.
        return isFlipboardAccountMissing();
    }

    /** The url handler's name for {@link #isGuest()}. */
    public boolean isAnonymous() {
        return isFlipboardAccountMissing();
    }

    /**
     * The mute usage event is submitted before the change runs, even if the change turns out to do
     * nothing.
     */
    public void muteFollowedAuthor(FeedSectionLink authorSectionLink) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, authorSectionLink.remoteid)
                .set(UsageEvent.CommonEventData.type, authorSectionLink.feedType)
                .submit();
        UserState.MutedAuthor mutedAuthor = new UserState.MutedAuthor();
        mutedAuthor.authorID = authorSectionLink.userID;
        mutedAuthor.authorUsername = authorSectionLink.username;
        mutedAuthor.authorDisplayName = authorSectionLink.title;
        mutedAuthor.serviceName = authorSectionLink.service;
        // The author's identity comes from the link's userID, username, title and service.
        muteAuthors(Collections.singletonList(mutedAuthor));
    }

    public Magazine findMagazineByTarget(String target) {
        // Unlike getMagazineByTarget, a list that is not loaded yet starts no fetch.
        if (magazines == null) {
            return null;
        }
        for (Magazine m : magazines) {
            if (m.magazineTarget.equals(target)) {
                return m;
            }
        }
        return null;
    }

    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    // UserState.muteAuthors reports whether anything changed, which decides
                    // whether a push is queued.
                    return userState.muteAuthors(authors);
                }
                Logger.main.warn("Can't mute user, currentState is null");
                return false;
            }
        });

        // Each section's updateTocItem runs after the change, whether or not the change applied.
        refreshAllSections();

        // The confirmation is published on the UI thread, also whether or not anything was muted.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sourceEvents.publish(new SourceMutedEvent(R.string.muteConfirmation));
            }
        });
    }

    /**
     * Look up a section
     */
    public Section findSection(String remoteId) {
        if (remoteId != null) {
            Section section = findSectionByRemoteId(remoteId);
            if (section != null) {
                return section;
            }

            // For example, "sports" is also tried as "auth/sports", and "auth/sports" as "sports".
            String altRemoteId = remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId;
            section = findSectionByRemoteId(altRemoteId);
            if (section != null) {
                return section;
            }

            return null;
        }

        return null;
    }


    public void muteSourceDomain(final String domain) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // The domain is added only once, but a domain that is already muted still counts
                // as a change, so a push is queued.
                boolean muted = userState != null &&
                        userState.state != null &&
                        userState.state.data != null;
                if (muted) {
                    if (!userState.state.data.mutedSourceDomains.contains(domain)) {
                        userState.state.data.mutedSourceDomains.add(domain);
                    }
                }
                return muted;
            }
        });
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sourceEvents.publish(new SourceMutedEvent(R.string.muteConfirmation));
                // A UserPingRequest goes out with the confirmation, also on the UI thread.
                bus.publish(new UserPingRequest(UserManager.this));
            }
        });
    }

    void setSyncStatus(SyncStatus st) {
        // The field is set before anyone is told, so a listener that reads the status sees the new
        // one.
        syncStatus = st;
        syncStatusSubject.publish(st);
        // Observers, including the pending callbacks, hear every status; only a final status
        // detaches the callbacks.
        notifyObservers(st, null);
        if (st == SyncStatus.SYNC_FAILED || st == SyncStatus.SYNC_SUCCEEDED) {
            synchronized (pendingCallbacks) {
                for (SyncListener<UserManager, SyncStatus, Object> callback : pendingCallbacks) {
                    removeObserver(callback);
                }
                pendingCallbacks.clear();
            }
        }
    }

    /**
     * Check the current sync state of the user: retry if saving was failed
     */
    public void resyncUser() {
        flap.postOnIo(new Runnable() {
            @Override
            public void run() {
                // Checked on the I/O thread, so a push pending when this was posted may already
                // have been taken by the timer.
                if (pendingState != null) {
                    // server state failed to save for some reason, retry it now
                    putUserState(pendingState);
                } else {
                    // pull down new state for the user if needed
                    if (!uid.equals(flap.getCurrentUser().uid)) {
                        flap.syncUserData(UserManager.this);
                    }
                }
            }
        });
    }

    public Section addSectionWithFollow(Section section, boolean trackSubscribe, boolean publish, String nav1, String nav2, Ad ad, String reason) {
        // Only profile sections get a server follow call; everything else goes straight to
        // addSection.
        if (section != null && section.isFlipboardProfile()) {
            // Remembered so a failed follow call can put the flag back.
            final boolean wasFollowing = section.getTocSection().isFollowingAuthor();
            if (section.getTocSection().getUserid() != null) {
                List<String> userIdList = Collections.singletonList(section.getTocSection().getUserid());
                FlipboardManager.getInstance().getFlapClient().getClient().followUsers(userIdList, section.getServiceName(), null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                    @Override
                    public void accept(FlapObjectResult flapObjectResult) {
                        // An unsuccessful reply is thrown as an error, so onError restores the
                        // flag.
                        if (!flapObjectResult.success) {
                            throw new RuntimeException("Server says unsuccessful");
                        }
                    }
                }).subscribe(new ResultSubscriber<FlapObjectResult>() {
                    @Override
                    public void onError(Throwable e) {
                        section.getTocSection().setFollowingAuthor(wasFollowing);
                        UserManager.bus.publish(new SectionRequest(UserManager.this, section));
                    }

                    @Override
                    public void onComplete() {
                        // The follow usage event and the ad metric are sent only after the call
                        // completes.
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                                .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId())
                                .set(UsageEvent.CommonEventData.type, section.getFeedType())
                                .set(UsageEvent.CommonEventData.nav_from, nav1)
                                .submit();
                        AdManager2.logAdMetricDefault(nav2, ad, true, false);
                    }
                });
            }

            // Set before the server replies, so the UI shows the follow at once.
            section.getTocSection().setFollowingAuthor(true);
            UserManager.bus.publish(new SectionRequest(this, section));
        }

        // The section is added locally whatever the follow call's outcome.
        return addSection(section, trackSubscribe, publish, nav1, nav2, reason);
    }


    /**
     * Apply a state change to the user, and sync (delayed) if needed
     *
     * @param change The change to make
     * @return true if things happened, false if nothing happened
     */
    public boolean applyStateChange(StateChange change) {
        // Local changes are pushed 5000 ms after the latest change. A new change in that window
        // restarts the delay.
        return applyStateChangeWithDelay(change, 5000L);
    }

    public void addSectionAsync(Section section, boolean updateTitle, boolean popup, String nav1, String nav2, Ad ad, String reason, Function1<Section, Unit> callback) {
        // The add runs on an I/O thread. The callback runs on the main thread with the section
        // addSection returned, which can be an existing section with the same remote id.
        Observable.just(section)
                .subscribeOn(Schedulers.io())
                .map(section1 -> addSectionWithAd(updateTitle, popup, nav1, nav2, ad, reason, section1))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(section2 -> notifySection(callback, section2))
                .subscribe();
    }

    /**
     * Returns whether the change applied, which is always true for a null change. A queued push
     * carries every section except cover stories.
     */
    public boolean applyStateChangeWithDelay(StateChange change, long delayMillis) {
        synchronized (lock) {
            // A null change still counts as applied, which is how callers ask for a sync of the
            // current state.
            boolean applied = change == null || change.run();
            // No push is queued when the change did nothing, when the server state is being
            // applied, when state changes are disabled, or when there is no uid or
            // isOnboardingWithoutAccount holds.
            if (stateChangesDisabled || isOnboardingWithoutAccount() || !hasUid() || applyingUserState || !applied) {
                return applied;
            }

            // With one section or fewer, which is just cover stories, pushing would wipe the
            // server's section list, so the change is kept locally and no push is queued.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return applied;
            }

            // createUserStateForSync parses uid as a long; hasUid was checked just above.
            pendingState = createUserStateForSync();
            // Marks when a push became needed. The write below stores it in seconds, and a later
            // constructor queues the push again when it finds a nonzero value.
            syncNeededTime = System.currentTimeMillis();
            // The cover stories section is left out of the pushed table of contents.
            for (Section section : sections) {
                if (section == coverSection) {
                    continue;
                }
                // Sections go into the state in list order.
                pendingState.addSection(section.getTocSection());
            }

            // With no connection, no timer is scheduled and syncNeeded is not written to the
            // database either. The pending state waits for retrySync or resyncUser.
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                // no connection, let timer survive
                return true;
            }

            // Restarts the timer and replaces any push already queued.
            scheduleSync(delayMillis);
        }

        // persist the time the sync became necessary
        flap.runDatabaseTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues v = new ContentValues();
                v.put("syncNeeded", syncNeededTime / 1000);
                updateRows(v, "uid = ?", new String[]{uid});
            }
        });

        return true;
    }

    /**
     * Remove accounts
     *
     * @param accounts accounts to remove
     */
    public void removeAccounts(final List<Account> accounts) {
        // Each account gets its row deleted, its map entry dropped and its own UserRequest
        // published.
        flap.runDatabaseTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void populate() {
                for (Account account : accounts) {
                    String[] args = {
                            String.valueOf(account.getId())
                    };
                    log.info("removing account: %s", account);
                    // Rows are matched by the account's id, so an account that was never stored
                    // (id -1) deletes nothing.
                    deleteRow("id = ?", args);
                    UserManager.this.accounts.remove(account.getKey());
                    onAccountRemoved(account);
                    bus.publish(new UserRequest(UserManager.this));
                }
            }
        });
    }

    public Account findAccountByService(String service) {
        // Returns the first match. With two accounts of one service, map order decides which one
        // is found.
        for (Account account : accounts.values()) {
            String serviceName = account.getService();
            if (serviceName != null && serviceName.equals(service)) {
                return account;
            }
        }

        return null;
    }

    /** True while this user has changes not yet written to the database. */
    public boolean needsSave() {
        // A pending push counts as unsaved.
        if (pendingState != null) {
            return true;
        }
        for (Section section : sections) {
            if (section.getMeta().getModified()) {
                return true;
            }
        }
        for (Account account : accounts.values()) {
            if (account.getMetaData().modified) {
                return true;
            }
        }
        return false;
    }

    /** Writes this user's rows of one table ("sections", "accounts", "userstate" or "magazines") through the open handler. */
    public void saveToDatabase(String table, DatabaseHandler handler) {
        // An unknown table name writes nothing.
        switch (table) {
            case "sections":
                for (Section section : sections) {
                    if (section.getMeta().getModified()) {
                        ContentValues values = new ContentValues();
                        values.put("descriptor", JsonMapper.toJson(section.getTocSection()));
                        values.put("pos", section.getPosition());
                        // Only updates rows, so a section whose row was never inserted is not
                        // created here.
                        handler.updateRows(values, "id = ?", new String[]{String.valueOf(section.getLocalId())});
                        // The flag is cleared after the update call whether or not a row matched.
                        section.getMeta().setModified(false);
                    }
                }
                break;
            case "accounts":
                for (Account account : accounts.values()) {
                    if (account.getMetaData().modified) {
                        ContentValues values = new ContentValues();
                        values.put("descriptor", JsonMapper.toJson(account.getUserService()));
                        values.put("metaData", JsonMapper.toJson(account.getMetaData()));
                        handler.updateRows(values, "id = ?", new String[]{String.valueOf(account.getId())});
                        account.getMetaData().modified = false;
                    }
                }
                break;
            case "userstate":
                ContentValues state = new ContentValues();
                // Unlike the other cases, the userstate row is always written, even when nothing
                // changed.
                state.put("state", JsonMapper.toJson(userState));
                state.put("syncNeeded", syncNeededTime / 1000);
                // When no row matches, the uid is added and the row is inserted.
                if (!handler.updateRows(state, "uid = ?", new String[]{uid})) {
                    state.put("uid", uid);
                    handler.insertRow(state);
                }
                break;
            case "magazines":
                // Each list replaces that kind of row for the uid; a list that is not loaded
                // (null) leaves the stored rows alone.
                saveMagazineRows(handler, magazines, false);
                saveMagazineRows(handler, contributorMagazines, true);
                break;
        }
    }

    private void saveMagazineRows(DatabaseHandler handler, List<Magazine> list, boolean contributor) {
        if (list == null) {
            return;
        }
        handler.deleteRows("uid = ? AND contributor = ?", new String[]{uid, contributor ? "1" : "0"});
        for (Magazine magazine : list) {
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("contributor", contributor);
            values.put("descriptor", JsonMapper.toJson(magazine));
            handler.insertRow(values);
        }
    }

    /** The app came to the foreground: push queued changes and, when due, fetch the user state. */
    public void syncOnForeground() {
        // Pushes any pending state first and only then may fetch; syncState fails at once while a
        // push is still pending.
        retrySync();
        if (shouldRefreshUserState(System.currentTimeMillis())) {
            syncState(null);
        }
    }

    /** This user is no longer the current one: stop its queued push and drop its observers. */
    public void dispose() {
        // Under the lock, so a timer task already running sees the null and returns without
        // sending.
        synchronized (lock) {
            if (syncTimerTask != null) {
                syncTimerTask.cancel();
                syncTimerTask = null;
            }
        }
        // pendingState is left as it is; only the queued timer and the observers go.
        pendingCallbacks.clear();
        for (SyncListener<UserManager, SyncStatus, Object> observer : observers()) {
            removeObserver(observer);
        }
    }

    /** Drops the sections and magazines stored for this user. */
    public void reset() {
        // removeAllSections keeps cover stories, so one section remains. The magazine lists go
        // back to not loaded, so the next getMagazines starts a fetch.
        removeAllSections();
        magazines = null;
        contributorMagazines = null;
    }

    public void removeAllSections() {
        // The section store is cleared before the list is emptied.
        SectionDataStore.clearSections();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Sections are removed from the end so the remaining indices stay valid.
                // removeSection refuses to remove cover stories, so that section remains.
                for (int pos = sections.size(); --pos >= 0; ) {
                    removeSection(sections.get(pos), true, false, null, null);
                }
                // Returns true even when only cover stories was present. applyStateChangeWithDelay
                // then skips the push, because one section or fewer remains.
                return true;
            }
        });
    }

    public List<Magazine> allMagazines() {
        // A fresh list on each call, owned magazines first. A list that is not loaded counts as
        // empty and starts no fetch.
        List<Magazine> allMagazines = new ArrayList<>();
        if (magazines != null) {
            allMagazines.addAll(magazines);
        }
        if (contributorMagazines != null) {
            allMagazines.addAll(contributorMagazines);
        }
        return allMagazines;
    }

    public void performAction(String actionURL, final ActionCallback c) {
        // A null URL fails at once on the caller's thread; otherwise the callback runs on the main
        // thread.
        if (actionURL == null) {
            c.onFailure();
            return;
        } else {
            flap.getFlapClient().getClient().performAction(actionURL, "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultSubscriber<FlipboardBaseResponse>() {
                @Override
                public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                    if (flipboardBaseResponse.success) {
                        c.onSuccess();
                    } else {
                        c.onFailure();
                    }
                    // The parent's onNext and onError run after the callback, so
                    // ResultSubscriber's own handling still happens.
                    super.onNext(flipboardBaseResponse);
                }

                @Override
                public void onError(Throwable e) {
                    c.onFailure();
                    super.onError(e);
                }
            });
        }
    }

    /**
     * For each request, one of the two is called: onSuccess for a successful reply, onFailure for
     * a failed reply or an error.
     */
    public static interface ActionCallback {
        void onFailure();

        void onSuccess();
    }

    public void setUid(final String newUid) {
        // "0" means "no uid" everywhere (see hasUid), so it cannot be assigned.
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        // A uid can be set only once. Setting the same uid again does nothing, and setting a
        // different one throws.
        if (hasUid()) {
            if (!uid.equals(newUid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", newUid, uid));
            }
            return;
        }

        uid = newUid;

        // Crash reports get the new uid as soon as it is assigned.
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(newUid);

        // Sections created as a guest move to the new uid so that later loads, which filter by
        // uid, still find them.
        flap.runDatabaseTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues cv = new ContentValues();
                cv.put("uid", newUid);
                // Each section row gets the new uid by local id; a section whose row was never
                // inserted matches nothing and logs an error.
                for (Section section : sections) {
                    String[] args = {
                            String.valueOf(section.getLocalId())
                    };
                    if (updateRows(cv, "id = ?", args)) {
                        log.info("update user for section %s", section.getDisplayTitle());
                    } else {
                        log.error("failed to update section uid: %s", newUid);
                    }
                }
            }
        });
        // FlipboardManager is told first; the userstate row is created and the state saved right
        // after.
        flap.onUidAssigned(this);
        createUserStateRow();
        saveUserState();
        // Special sections are made anew for the uid and replace any made earlier.
        createSpecialSections();

        // Now that the feed section exists, the unread count can be fetched.
        refreshUnreadCount();

        if (OnboardingState.getState() == 0) {
            SignInFlow.trackActivation("firstlaunch");
        }
    }

    public Section getOrCreateSection(String remoteid) {
        // Defaults: no feed type, title or image, the "flipboard" service, and not private.
        return getOrCreateSection(remoteid, null, null, "flipboard", null, false);
    }

    public Section getOrCreateSection(String remoteid, String feedType, String title, String service, String image, boolean isPrivate) {
        Section section = findSection(remoteid);
        // A new section goes only into pendingSections, not sections, so it is neither followed
        // nor stored.
        if (section == null) {
            section = new Section(remoteid, feedType, title, service, image, isPrivate);
            addPendingSection(section);
        }
        return section;
    }

    public void setUnreadCount(int count) {
        // An equal count publishes nothing.
        if (count != unreadCount) {
            unreadCount = count;
            UserManager.bus.publish(new UserSession(this));
        }
    }

    /**
     * Each call makes new objects and replaces earlier ones; they are marked local-only.
     */
    private void createSpecialSections() {
        feedSection = new Section(Section.FEED_ID, null, null, "flipboard", null, false);
        feedSection.setLocalOnly(true);

        newsSection = new Section(Section.NEWS_ID, null, null, "flipboard", null, false);
        newsSection.setLocalOnly(true);

        activitySection = new Section(Section.ACTIVITY_ID, null, null, "flipboard", null, false);
        activitySection.setLocalOnly(true);

        specialSectionsReady = true;
    }

    public Section findOrCreateSection(String remoteid, String feedType, String title, String service, String image, boolean isPrivate) {
        return getOrCreateSection(remoteid, feedType, title, service, image, isPrivate);
    }

    /**
     * Works like getOrCreateSection, with the feed type, title and service taken from the link and
     * no image.
     */
    public Section getOrCreateSectionFromLink(ValidSectionLink validSectionLink) {
        Section section = findSection(validSectionLink.getRemoteId());
        if (section == null) {
            section = new Section(validSectionLink.getRemoteId(), validSectionLink.getSectionFeedType(), validSectionLink.getTitle(), validSectionLink.getService(), null, false);
            addPendingSection(section);
        }
        return section;
    }

    public Section getOrCreateFeedSection(FeedSectionLink feedSectionLink) {
        Section section = findSection(feedSectionLink.remoteid);
        if (section == null) {
            section = new Section(feedSectionLink);
            addPendingSection(section);
        }
        return section;
    }

    /** The user's section for a link, created (pending) when the user has none. */
    public Section getSectionByLink(ValidSectionLink validSectionLink) {
        return getOrCreateSectionFromLink(validSectionLink);
    }

    public Section getSectionByLink(FeedSectionLink feedSectionLink) {
        return getOrCreateFeedSection(feedSectionLink);
    }

    /**
     * Without userState, only the group rule below applies.
     */
    public boolean isItemMuted(FeedItem item, boolean checkAuthors) {
        if (userState != null) {
            if (isItemMutedByState(item, checkAuthors)) {
                return true;
            }
            // An item also counts as muted when its primary item, its original, or the item it
            // refers to is muted. A hidden source URL, a muted author or a muted domain all count.
            if (item.getPrimaryItem() != item && isItemMutedByState(item.getPrimaryItem(), checkAuthors)) {
                return true;
            }
            if (item.findOriginal() != item && isItemMutedByState(item.findOriginal(), checkAuthors)) {
                return true;
            }
            if (item.getRefersTo() != null) {
                // The referred item's result is returned as it is, so the group rule is never
                // reached for an item that has refersTo.
                return isItemMuted(item.getRefersTo(), checkAuthors);
            }
        }

        // A group counts as muted only if all its items are muted
        List<FeedItem> groupItems = item.getItems();
        // An empty group counts as muted, since none of its items is unmuted.
        if (item.isGroup() && groupItems != null) {
            for (FeedItem groupItem : groupItems) {
                if (!isItemMuted(groupItem, checkAuthors)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private boolean isItemMutedByState(FeedItem item, boolean checkAuthors) {
        boolean isHidden;
        String sourceURL = item.getSourceURL();
        if (sourceURL != null && userState.isHiddenURL(item.getSourceURL())) {
            return true;
        } else if (!checkAuthors) {
            isHidden = false;
        } else {
            // A pooled MutedAuthor serves only as a probe for the lookup. It must be released on
            // every path, including when the author is found muted.
            UserState.MutedAuthor author = authorPool.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            // An empty pool gives null, so a new probe is made; it is still released into the pool
            // below.
            if (author == null) author = new UserState.MutedAuthor();
            author.authorID = item.getUserid();
            author.authorUsername = item.getAuthorUsername();
            author.authorDisplayName = item.getAuthorDisplayName();

            author.serviceName = item.getService();
            if (userState.isAuthorMuted(author)) {
                isHidden = true;
            } else {
                FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
                // A second check uses the author section link's identity, since it can differ from
                // the item's author fields.
                if (authorSectionLink != null) {
                    author.authorID = authorSectionLink.userID;
                    author.authorUsername = authorSectionLink.authorUsername;
                    author.authorDisplayName = authorSectionLink.authorDisplayName;
                    author.serviceName = authorSectionLink.service;
                }
                // The second author check runs only when there is a link; without one, the author
                // result is false.
                isHidden = authorSectionLink != null && userState.isAuthorMuted(author);
                if (!isHidden) {
                    // Domain muting is checked last, and only when neither author check matched.
                    if (item.getSourceDomain() != null) {
                        if (userState.state != null && userState.state.data != null && userState.state.data.mutedSourceDomains.contains(item.getSourceDomain())) {
                            isHidden = true;
                        }
                    }
                }
            }

            authorPool.release(UserState.MutedAuthor.class, author);
        }
        return isHidden;
    }

    /**
     * Adds the section to the list, inserts its row, stores it in SectionDataStore and announces
     * it; if a section with the same remote id is already there, that one is returned instead.
     * Every add path uses it: addSectionWithOptions passes index -1, applyServerState passes
     * server positions, and addOrReplaceSection passes the old index.
     */
    private Section addSectionInternal(
            Section section,
            int index,
            boolean updatePositions,
            boolean trackSectionAdded,
            boolean notifyTitles,
            String navFrom,
            String adNavFrom,
            String method,
            boolean stripMethodPrefix) {
        log.debug("requesting addSection for section %s, for index %d", section.getDisplayTitle(), index);

        // is the section already in the list?
        for (Section sec : this.sections) {
            // A duplicate returns the existing instance with no row, event or push;
            // applyServerState relies on that identity.
            if (sec.isSameRemoteId(section)) {
                return sec;
            }
        }

        // Goes through applyStateChange, so a push is queued, unless blocked, before the row is
        // inserted.
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                int pos;
                // Where the section goes: cover stories at 0; a positive index as given; -2 at the
                // end; any other value, such as -1 or 0, at 1, right after cover stories.
                if (section == coverSection) {
                    pos = 0;
                } else if (index > 0) {
                    pos = index;
                } else if (index == -2) {
                    pos = sections.size();
                } else {
                    pos = 1;
                }

                if (section != coverSection) {
                    section.setContentLoaded(true);
                }
                // pos must not exceed the list size; for example, index 7 on a list of five throws
                // IndexOutOfBoundsException.
                sections.add(pos, section);
                // Only the new section's position is set; sections after it keep their old numbers
                // until updateSectionPositions renumbers them.
                section.setPosition(pos);
                return true;
            }
        });
        flap.runDatabaseTransaction("sections", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues cv = new ContentValues();
                // The row stores the uid, the position and the TOC JSON only.
                cv.put("uid", uid);
                cv.put("pos", section.getPosition());
                // Save the TOC
                cv.put("descriptor", JsonMapper.toJson(section.getTocSection()));
                // insertRow returns the new row id. A negative id means the insert failed, and
                // then no usage event is logged.
                section.setLocalId(insertRow(cv));
                if (section.getLocalId() >= 0) {
                    if (trackSectionAdded) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.section_id, ShareHelper.stripAuthPrefix(section.getRemoteId())).set(UsageEvent.CommonEventData.method, stripMethodPrefix ? ShareHelper.stripAuthPrefix(method) : method).set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.type, section.getFeedType());
                        // The page count goes into the event only when positive, while the page
                        // token and page name are always set.
                        if (section.getPageCount() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, section.getPageCount());
                        }
                        event.set(UsageEvent.CommonEventData.ad_type, section.getPageToken());
                        event.set(UsageEvent.CommonEventData.referring_section_id, section.getPageName());
                        event.submit(true);
                        // The ad metric is logged with adNavFrom and no ad.
                        AdManager2.logAdMetricDefault(adNavFrom, null, false, false);
                    }

                    log.info("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getLocalId(), section.getMeta());
                }
            }
        });
        // Runs after the row exists, so the stored section carries its local id.
        SectionDataStore.saveSection(section, true);
        bus.publish(new SectionRequest(this, section));
        // Renumbering publishes a title change itself when something moved or notifyTitles is set.
        if (updatePositions) {
            updateSectionPositions(sections, notifyTitles);
        } else if (notifyTitles) {
            bus.publish(new TitlesChangedRequest(this));
        }

        // A fetch starts only for adds that notify titles, and not for boards without a root,
        // cover stories or a user without a uid.
        if (notifyTitles && !section.isBoardWithoutRoot() && !section.isCoverStoriesFeed() && hasUid()) {
            FlipboardManager.getInstance().refreshSections(Collections.singletonList(section));
        }

        return section;
    }

    /**
     * Save user state to internal store
     */
    void saveUserState() {
        // Without a uid nothing is stored, and the state lives only in memory.
        if (!hasUid()) {
            return;
        }

        flap.runDatabaseTransaction("userstate", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues v = new ContentValues();
                v.put("state", JsonMapper.toJson(userState));
                v.put("syncNeeded", syncNeededTime / 1000);
                // The row is updated when it exists and inserted otherwise, so a missing row from
                // createUserStateRow does not lose the state.
                if (updateRows(v, "uid = ?", new String[]{uid})) {
                    log.debug("updated user state in db");
                } else {
                    v.put("uid", uid);
                    insertRow(v);
                    log.debug("inserted user state in db");
                }
            }
        });
    }

    public Magazine findMagazineByRemoteId(String remoteId) {
        // Searches owned magazines, then contributor ones.
        List<Magazine> magazines = allMagazines();
        for (Magazine magazine : magazines) {
            // A null remoteId never matches, because equals(null) is false.
            if (magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    public void performActionWithArg(String baseURL, String arg, final ActionCallback c) {
        // Either argument being null fails at once.
        if (baseURL == null || arg == null) {
            c.onFailure();
        } else {
            flap.getFlapClient().getClient().performAction(baseURL, arg).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ResultSubscriber<FlipboardBaseResponse>() {
                @Override
                public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                    if (flipboardBaseResponse.success) {
                        c.onSuccess();
                    } else {
                        c.onFailure();
                    }
                    super.onNext(flipboardBaseResponse);
                }

                @Override
                public void onError(Throwable e) {
                    c.onFailure();
                    super.onError(e);
                }
            });
        }
    }

    public Magazine getMagazine(String target) {
        return getMagazineByTarget(target);
    }

    /** True when the user follows a section with this one's remote id. */
    public boolean hasSection(Section section) {
        // The search covers the special, followed and pending sections and SectionPermissions,
        // with and without "auth/", so a pending section that is not followed also counts.
        return findSection(section.getRemoteId()) != null;
    }

    public Magazine getMagazineByTarget(String target) {
        // A null target returns null without starting a fetch.
        if (target == null) {
            return null;
        }
        if (magazines != null) {
            for (Magazine m : magazines) {
                if (m.magazineTarget.equals(target)) {
                    return m;
                }
            }
        } else {
            // A null magazines list means it has not loaded yet. This starts a fetch and reports
            // not found for now.
            fetchMagazines();
            return null;
        }
        return null;
    }


    public void setMagazines(List<Magazine> newMagazines) {
        // A null list keeps the current one.
        updateMagazines(newMagazines, false);
    }

    public List<Magazine> getContributorMagazines() {
        // May be null before loading; unlike getMagazines, this starts no fetch.
        return contributorMagazines;
    }

    public List<Magazine> getMagazines() {
        // Until the fetch finishes, callers get an empty list that cannot be changed. Without a
        // uid, the null field is returned as is.
        if (magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        // Once loaded, this is the list itself, not a copy.
        return magazines;
    }

    public List<String> getMutedAuthorIds() {
        // Muted author ids in stored order; empty without state.
        List<String> ids = new ArrayList<>();
        if (userState != null && userState.state != null && userState.state.data != null) {
            userState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor author : userState.state.data.getMutedAuthors()) {
                ids.add(author.authorID);
            }
        }
        return ids;
    }

    public Section getCoverSection() {
        return coverSection;
    }

    /**
     * Persists the section to its existing database row.
     */
    public void saveSection(final Section section) {
        final long start = System.currentTimeMillis();
        // The section store is updated before the database row.
        SectionDataStore.updateSection(section);
        flap.queryTable("sections", new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues values = new ContentValues();
                values.put("descriptor", JsonMapper.toJson(section.getTocSection()));
                values.put("pos", section.getPosition());
                // The modified flag is cleared inside the handler, before the update runs.
                section.getMeta().setModified(false);
                // Only descriptor and pos are kept. The old per-column fields are cleared, so
                // later loads rely on the descriptor JSON.
                values.put("items", (byte[]) null);
                values.put("sectionId", (byte[]) null);
                values.put("title", (byte[]) null);
                values.put("service", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("remoteId", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("private", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("tocItem", (byte[]) null);
                values.put("metaData", (byte[]) null);
                if (updateRows(values, "id = ?", new String[]{String.valueOf(section.getLocalId())})) {
                    // The log line, with item count and elapsed ms, appears only when a row
                    // matched.
                    log.info("Saved section %s, %s items: %,d ms", section.getDisplayTitle(), section.getItems().size(), System.currentTimeMillis() - start);
                }
            }
        });
    }

    /** The user turned off personalization of topic and board feeds (kept in the synced user state). */
    public boolean isPersonalizationDisabled() {
        return userState != null && userState.state.data.personalizationDisabled;
    }

    public int getRevision() {
        // -1 when no state is stored, so any server revision of 0 or more counts as newer in
        // syncState's comparison.
        return (userState == null) ? -1 : userState.getRevision();
    }

    /** The user state still names another user than the uid the server just gave (state made before the uid arrived). */
    public boolean hasPendingUid() {
        // The state's numeric userid is turned into text for the comparison; for example, state
        // userid 12 with uid "42" counts as pending.
        return userState != null && hasUid() && !String.valueOf(userState.userid).equals(uid);
    }

    public boolean hasUid() {
        return uid != null && !uid.equals("0");
    }

    /**
     * Set the server state for this user, handling merge issues if needed
     *
     * @param state the state
     */
    void applyServerState(UserState state) {
        // Order of checks: a null state is rejected, an equal revision does nothing, an unmodified
        // reply only takes on the revision, and an empty table of contents is rejected so the
        // local sections are not wiped.
        if (state.state == null) {
            CrashReportingKt.recordException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }

        // getRevision gives -1 without local state, so any server revision differs from it.
        int oldRev = getRevision();
        int newRev = state.getRevision();

        // Equal revisions still ask every non-flipboard section with a linked account to refresh.
        if (newRev == oldRev) {
            log.info("sync not required: revision %d", oldRev);
            refreshSectionsForAccount(null);
            return;
        }

        // Only an unmodified reply with an older revision takes this path; an unmodified one with
        // a newer revision goes on to the checks below.
        if (state.state.unmodified && newRev < oldRev) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", oldRev, newRev);
            CrashReportingKt.recordException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            // The reply carries no data, so only the revision number is taken from it.
            this.userState.state.revision = state.state.revision;
            return;
        }
        if (state.state.data == null || state.state.data.tocSections == null || state.state.data.tocSections.isEmpty()) {
            CrashReportingKt.recordException(new IllegalStateException("State from the server is not acceptable"), JsonMapper.toJsonString(state));
            return;
        }

        // The accepted state replaces local state and clears any need to push. It is saved before
        // the sections are rebuilt.
        this.userState = state;
        this.syncNeededTime = 0L;

        saveUserState();
        // Holds remote ids exactly as the server sends them, so a local id that differs only by
        // "auth/" counts as absent and is removed.
        Set<String> serverSections = new HashSet<>();
        for (TocSection item : state.state.data.tocSections) {
            serverSections.add(item.getRemoteid());
        }

        log.info("sync: server sections: %s", serverSections);

        if (serverSections.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", state);
            return;
        }

        // This flag stops the removes and adds below from queuing a push of the state that was
        // just received. The finally block clears it even if an exception is thrown.
        applyingUserState = true;

        FlipboardManager flap = FlipboardManager.getInstance();

        try {
            // delete local sections not active on the server
            for (int pos = sections.size(); --pos >= 0; ) {
                Section local = sections.get(pos);
                if (!serverSections.contains(local.getRemoteId()) && !serverSections.contains(local.getRemoteId())) {
                    // Removed with no compaction and no usage event; the loop below sets positions
                    // instead.
                    removeSection(local, false, false, null, null);
                } else {
                    log.info("keep section %s", local);
                }
            }

            // add missing user sections
            boolean posChanged = false;
            boolean updateTitles = false;

            // Server sections take positions from 1 in server order, leaving 0 for cover stories.
            // For example, three server sections end up at positions 1, 2 and 3.
            int pos = 1;
            for (TocSection info : state.state.data.tocSections) {
                Section testLocal = new Section(info);

                // Adds at the server position with no renumbering, usage event, title event or
                // fetch. It still goes through applyStateChange, where applyingUserState stops any
                // push.
                Section section = addSectionInternal(testLocal, pos, false, false, false, null, null, null, true);
                // An identity check: addSectionInternal returns the existing instance when the
                // section is already present.
                boolean added = section == testLocal;
                if (added) {
                    updateTitles = true;
                }

                // A kept section whose position differs is moved and saved to its row.
                if (section.getPosition() != pos) {
                    section.setPosition(pos);
                    saveSection(section);
                    posChanged = true;
                }

                if (added) {
                    // Refresh newly added sections from network
                    section.setRefreshRequested(true);
                }
                pos++;
            }

            // Sorted only when positions changed, because new sections were already inserted at
            // their index.
            if (posChanged) {
                sortSections();
                UserManager.bus.publish(new TitlesChangedRequest(this));
            } else if (updateTitles) {
                UserManager.bus.publish(new TitlesChangedRequest(this));
            }

            if (updateTitles) {
                // When anything was added, all sections are refreshed, not only the new ones.
                flap.refreshSections(sections);
            }

            // Reached only when the server state was accepted.
            flap.onUserStateLoaded(this);
        } finally {
            applyingUserState = false;
        }
    }

    public UserState createUserStateForSync() {
        // Throws NumberFormatException when uid is not numeric, and also when it is null.
        return new UserState(Long.parseLong(uid), userState);
    }

    /**
     * freshnessInterval and lastRefreshTime are both in milliseconds.
     */
    public boolean shouldRefreshCoverStories(long freshnessInterval) {
        long now = System.currentTimeMillis();
        // Example: with lastRefreshTime 10 minutes ago and freshnessInterval one hour, no refresh
        // happens.
        if (now - lastRefreshTime < freshnessInterval) {
            log.info("not performing refresh cover stories: only %,d sec since last", (now - lastRefreshTime) / 1000);
            return false;
        }
        if (!flap.getNetworkManager().isConnected()) {
            log.info("network not connected");
            return false;
        }
        // A data-restricted network skips the refresh just as no connection does.
        if (FlipboardManager.getInstance().getNetworkManager().isDataRestricted()) {
            return false;
        }
        // The timestamp is set when this returns true, so a second call inside the interval
        // returns false even if the refresh fails.
        refreshCoverStoriesTimestamp();
        return true;
    }


    public String getAccountUserId(String service) {
        Account account = this.findAccountByService(service);
        // Returns Account.getUserId, which is the screen name, not the service's user id.
        return account != null ? account.getUserId() : null;
    }

    /** The user's name (screen name) on the account of the given service; null without one. */
    /** The account of the given service (Kotlin callers write {@code user[service]}); null without one. */
    public Account get(String service) {
        return findAccountByService(service);
    }

    public String getUsernameForService(String service) {
        Account account = this.findAccountByService(service);
        return account != null ? account.getUsername() : null;
    }

    public String getUsername(String service) {
        // Same as getUsernameForService.
        return getUsernameForService(service);
    }

    void sortSections() {
        if (sections.size() <= 1) {
            // nothing to do
            return;
        }

        Section[] curSections = new Section[sections.size()];
        // A snapshot array is sorted, so the old list is never reordered under a reader.
        sections.toArray(curSections);

        // Arrays.sort on objects is stable, so sections with equal positions keep their relative
        // order.
        Arrays.sort(curSections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                // Subtraction works here because positions are small non-negative indices, so it
                // does not overflow.
                return lhs.getPosition() - rhs.getPosition();
            }
        });

        // The list is replaced rather than sorted in place. Code still holding the old list keeps
        // the old order.
        sections = new CopyOnWriteArrayList<>(curSections);
    }

    public final boolean isFlipboardEmailConfirmed() {
        Account account = findAccountByService("flipboard");
        // Reads getConfirmedEmail from the "flipboard" account's UserService.
        return account != null && account.getUserService().getConfirmedEmail();
    }

    public final boolean hasFlipboardCredentials() {
        Account account = findAccountByService("flipboard");
        // Stored cookies count as credentials, and an empty but non-null list counts too.
        return account != null && account.getCookies() != null;
    }

    /**
     * Only a "flipboard" account touches the crash-report data; other accounts change nothing
     * here.
     */
    private void onAccountAdded(Account account) {
        if ("flipboard".equals(account.getService())) {
            // The crash-report username is the account's screen name, through Account.getUserId.
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", account.getUserId());

            // The crash reports' email key is kept empty (UserEmailBridge sends no email)
            Account flipboardAccount = findAccountByService("flipboard");
            if (flipboardAccount != null) {
                UserService userService = flipboardAccount.getUserService();
                if (userService != null) {
                    app.bridge.UserEmailBridge.setEmail(userService.getEmail());
                }
            }
        }
    }

    /**
     * Cancels any queued timer task, then returns the request with its result handlers attached;
     * putUserState subscribes to it.
     */
    public Observable<UserState> putUserStateAsync(final UserState state) {
        synchronized (lock) {
            // The pending push timer is cancelled so it does not send an older state while this
            // push runs. pendingState itself is left as it is.
            if (syncTimerTask != null) {
                syncTimerTask.cancel();
            }
        }

        return FlipboardManager.getInstance().getFlapClient().putUserState(state).doOnNext(new Consumer<UserState>() {
            @Override
            public void accept(UserState s) {
                // A guest's first push creates the account. The server returns the new user id,
                // which is assigned once.
                if (s.userid > 0 && !hasUid()) {
                    // If logged in as a guest, put will assign an id to the user
                    setUid(String.valueOf(s.userid));
                }
                if (s.success) {
                    // On success the sent state becomes the local state and takes its revision
                    // from the reply; for example, a push built on revision 5 and answered with 6
                    // is stored as 6.
                    userState = state;
                    log.info("put state succeeded: revision %s => %s", userState.state.revision, s.revision);
                    userState.state.revision = s.revision;
                    saveUserState();
                    setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    // After a successful push, each section's position is set to its list index,
                    // which puts cover stories at 0.
                    for (int pos = sections.size(); --pos >= 0 ; ) {
                        Section section = sections.get(pos);
                        if (section.getPosition() != pos) {
                            section.setPosition(pos);
                        }
                    }
                } else {
                    log.info("put state failed: %s", s);
                    // A rejected push is settled by reloading user info from the server. The
                    // outcome of that reload becomes the sync status.
                    refreshUserInfo(new FlapClient.ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                        }

                        @Override
                        public void onError(String result) {
                            setSyncStatus(SyncStatus.SYNC_FAILED);
                        }
                    });
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                log.info("PutState failure: %s", e);
                // For a push from the timer, pendingState is already null here. The syncNeeded
                // value in the database stays nonzero, so the next UserManager for this uid queues
                // the push again.
                setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        });
    }

    private void onAccountRemoved(Account account) {
        // Clears the crash-report username and email when the "flipboard" account is removed.
        if ("flipboard".equals(account.getService())) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("username", "");
            app.bridge.UserEmailBridge.clearEmail();
        }
    }

    /**
     * Fetches the default sections file, picks the list for the device locale, and adds each
     * section in order on the main thread.
     */
    public void loadFirstLaunchSections() {
        FlipboardManager.getInstance().getFlapClient().getStaticJson("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Response<ResponseBody>>() {
            @Override
            public void accept(Response<ResponseBody> result) {
                if (result.code() != 200) {
                    throw new RuntimeException("Unexpected response from flap: " + result.message());
                }
            }
        }).map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> result) throws Exception {
                TypeToken<Map<String, ArrayList<DefaultSectionInfo>>> typeDescriptor = new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {};
                // The body is read once as a string; the map's keys are locale strings.
                return JsonMapper.fromJson(result.body().string(), typeDescriptor);
            }
        }).subscribe(new ResultSubscriber<Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public void onNext(Map<String, ArrayList<DefaultSectionInfo>> sections) {
                String locale = Locale.getDefault().toString();
                String lang = Locale.getDefault().getLanguage();
                // The section list is chosen by full locale such as "en_US", then by language such
                // as "en", then falls back to "en".
                if (!sections.containsKey(locale)) {
                    if (sections.containsKey(lang)) {
                        locale = lang;
                    } else {
                        locale = "en";
                    }
                }

                ArrayList<DefaultSectionInfo> list = sections.get(locale);
                for (int i = 0; i < list.size(); i++) {
                    DefaultSectionInfo defaultSectionInfo = list.get(i);
                    Section section = new Section(defaultSectionInfo.remoteid, null, defaultSectionInfo.title, "flipboard", defaultSectionInfo.imageURL, false);
                    // Only the last add publishes a title change, so listeners refresh once for
                    // the whole batch.
                    boolean updateTitle = i == list.size() - 1;
                    // Each add goes through addSection with a subscribe usage event and nav
                    // "default_toc"; a section already present is kept, not added twice.
                    addSection(section, true, updateTitle, "default_toc", null, null);
                }
            }

            @Override
            public void onError(Throwable e) {
                CrashReportingKt.recordException(e, null);
            }
        });
    }

    public Observable<RecommendedBoards> getRecommendedBoards() {
        // Read into a local once, so a concurrent clearRecommendedBoards cannot turn it null
        // between the check and the return.
        RecommendedBoards boards = recommendedBoards;
        // A cached valid result is reused. Otherwise the request result is returned, and a valid
        // result is cached for next time.
        if (boards == null) {
            // The network path delivers on the main thread, while the cached path delivers at once
            // on the subscriber's thread.
            return FlipboardManager.getInstance().getFlapClient().getClient().getRecommendedBoards().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<RecommendedBoards>() {
                @Override
                public void accept(RecommendedBoards result) {
                    if (result.isValid()) {
                        recommendedBoards = result;
                    }
                }
            });
        }
        return Observable.just(boards);
    }

    public void updateSectionPositions(final List<Section> a, boolean reorder) {
        // An empty list does nothing, not even the reorder publish.
        if (a.size() == 0) {
            return;
        }

        final List<Section> affected = new ArrayList<>();
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // positions start at 1 unless the list starts with cover stories
                int pos = (!a.get(0).isCoverStoriesFeed()) ? 1 : 0;
                // For example, cover stories followed by two sections gets positions 0, 1 and 2,
                // while a list of two plain sections gets 1 and 2.
                for (Section section : a) {
                    if (section.getPosition() != pos) {
                        section.setPosition(pos);
                        affected.add(section);
                    }
                    pos++;
                }

                // Sorts under the lock only when something moved; returning false queues no push.
                if (affected.size() > 0) {
                    sortSections();
                    return true;
                }

                return false;
            }
        });

        // affected was filled inside run, which applyStateChange has already run synchronously.
        if (affected.size() > 0) {
            UserManager.bus.publish(new TitlesChangedRequest(this));
            log.info("Syncing state: %d moved", affected.size());
            // Moved positions are written to the database 1000 ms later on the I/O thread. Only
            // the sections that changed are written.
            flap.postDelayedOnIo(1000L, new SectionPosUpdateTask(this, affected));
        } else if (reorder) {
            UserManager.bus.publish(new TitlesChangedRequest(this));
        }
    }

    public void addMagazine(Magazine m) {
        // Added at the front of the owned list only when that list is loaded; otherwise nothing
        // happens and no event is published.
        if (magazines != null) {
            magazines.add(0, m);
            UserManager.bus.publish(new MagazineRequest(this, m.remoteid));
        }
    }

    public boolean hasSections() {
        // Any section counts, cover stories included.
        return this.sections != null && !this.sections.isEmpty();
    }

    public String toDebugString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", uid, sections.size(), accounts.size(), accounts);
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", uid, sections.size(), accounts.size());
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return (userState == null) ? null : userState.getPushNotificationSettings();
    }

    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // Without state nothing changes and no push is queued.
                if (userState == null) {
                    return false;
                }
                userState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    public String getRateMeReply() {
        if (userState == null || userState.state == null || userState.state.data == null) {
            return null;
        }
        return userState.state.data.rateMeReply;
    }

    public void setRateMeReply(String value) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean changed = userState != null && userState.state != null && userState.state.data != null;
                if (changed) {
                    userState.state.data.rateMeReply = value;
                }
                return changed;
            }
        });
    }

    /**
     * True for a user who may only read (no like, follow or reply): in the Briefing build, a user
     * without a Flipboard account. Push tokens of such users go to Briefing, not to flap.
     */
    public boolean isReadOnly() {
        return FlipboardManager.getInstance().isBoxer() && isFlipboardAccountMissing();
    }

    /**
     * Whether finishing onboarding without an account counts as the activation: so in the Briefing
     * build (as SignInFlow.completeLogin does); elsewhere activation is tracked at sign-in.
     */
    public boolean shouldTrackActivation() {
        return FlipboardManager.getInstance().isBoxer();
    }

    public boolean getReadFlag() {
        return isReadOnly();
    }

    public final boolean isFlipboardAccountMissing() {
        // The test behind isGuest, isAnonymous, isReadOnly and isOnboardingWithoutAccount.
        return findAccountByService("flipboard") == null;
    }


    public void unmuteSourceDomains(final List<String> sourceDomains) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                boolean valid = userState != null && userState.state != null && userState.state.data != null;
                if (valid) {
                    // removeAll removes every occurrence and ignores domains that are not present;
                    // the change still counts, so a push is queued.
                    userState.state.data.mutedSourceDomains.removeAll(sourceDomains);
                }
                return valid;
            }
        });

    }

    public final boolean isOnboardingWithoutAccount() {
        // True only while onboarding without a Flipboard account. In that case applyStateChange
        // does not queue a push.
        return isFlipboardAccountMissing() && FlipboardManager.getInstance().isOnboarding();
    }

    public void retrySync() {
        // Retries only a pending state, 100 ms from now; otherwise nothing happens.
        if (pendingState != null) {
            scheduleSync(100);
        }
    }

    /** Asks for the user's magazines to be fetched again (after a flip); a fetch already running absorbs the request. */
    public void setRefreshRequested(boolean requested) {
        if (requested) {
            // false does nothing.
            fetchMagazines();
        }
    }

    /** The user's state as the server last sent it (null before it is loaded). */
    public UserState getUserState() {
        return userState;
    }

    /** The user's state as a UserState of its own for this uid (screens that list it read this). */
    public UserState getStateCopy() {
        long id;
        try {
            // A null or non-numeric uid gives id 0 instead of throwing, unlike
            // createUserStateForSync.
            id = Long.parseLong(uid);
        } catch (NumberFormatException e) {
            id = 0;
        }
        return new UserState(id, userState);
    }

    /** Unmutes these source domains (as unmuteSourceDomains). */
    public void unmuteDomains(List<String> domains) {
        unmuteSourceDomains(domains);
    }

    /** The user's section with this remote id, or null (as getSection). */
    public Section getSectionById(String remoteId) {
        return findSection(remoteId);
    }

    /** The user's section with this remote id, or null. */
    public Section getSection(String remoteId) {
        return findSection(remoteId);
    }

    /** The user's section with this remote id, created (pending) from these values when the user has none. */
    public Section getSection(String remoteid, String feedType, String title, String service, String image, boolean isPrivate) {
        return getOrCreateSection(remoteid, feedType, title, service, image, isPrivate);
    }

    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", magazineFetchCount);
        // The counter is set to 2, one for each request, and the compare-and-set blocks a second
        // fetch while one runs. Listeners are told only when both requests succeed.
        if (!isFlipboardAccountMissing() && magazineFetchCount.compareAndSet(0, 2)) {
            FlipboardManager.getInstance().getFlapClient().getClient().getMagazines(FlipboardManager.getInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new ResultSubscriber<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    // A null server list is stored as empty, so the field no longer reads as "not
                    // loaded".
                    if ((magazines = magazineListResult.magazines) == null) magazines = new ArrayList<>();
                    // Stored in the database before the counter is lowered.
                    saveMagazines(magazines, false);
                    // The request that finishes last publishes UserRequest2 if it succeeds, even
                    // when the other one failed; if the last one fails, nothing is published for
                    // this fetch.
                    if (magazineFetchCount.decrementAndGet() == 0) UserManager.bus.publish(new UserRequest2(UserManager.this));
                }

                @Override
                public void onError(Throwable e) {
                    magazineFetchCount.decrementAndGet();
                    log.debug("failure fetching magazines: %s", e);
                }
            });
            FlipboardManager.getInstance().getFlapClient().getClient().getContributorMagazines(FlipboardManager.getInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new ResultSubscriber<MagazineListResult>() {
                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    // A null contributor list becomes an immutable empty list, while the owned
                    // list gets an ArrayList.
                    if ((contributorMagazines = magazineListResult.magazines) == null) contributorMagazines = Collections.emptyList();
                    saveMagazines(contributorMagazines, true);
                    if (magazineFetchCount.decrementAndGet() == 0) UserManager.bus.publish(new UserRequest2(UserManager.this));
                }

                @Override
                public void onError(Throwable e) {
                    magazineFetchCount.decrementAndGet();
                    log.debug("failure fetching contributor magazines: %s", e);
                }
            });
        }
    }

    /**
     * Update database with account info
     *
     * @param account the account
     */
    public void saveAccount(final Account account) {
        // Writes the account into its row (update for a known key, insert for a new one) and keeps
        // the map, crash-report data and push registration in step.
        flap.runDatabaseTransaction("accounts", true, new DatabaseHandler() {
            @Override
            public void populate() {
                ContentValues cv = new ContentValues();
                // An account already in the map under the same key is updated in its existing row.
                Account oldAccount = accounts.get(account.getKey());
                cv.put("uid", uid);
                cv.put("descriptor", JsonMapper.toJson(account.getUserService()));
                // The old per-field columns are emptied, so only descriptor and metaData carry the
                // account.
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);
                // Serialized from the new account's metadata, before the old account's metadata
                // replaces it below.
                cv.put("metaData", JsonMapper.toJson(account.getMetaData()));

                // if this is an existing account we can save it via an update
                if (oldAccount != null) {
                    account.setId(oldAccount.getId());
                    // Takes the stored id and metadata, so a modified flag set on the old account
                    // forces the update.
                    account.setMetaData(oldAccount.getMetaData());
                    if (!account.getMetaData().modified) {
                        // no need to update if it's not modified
                        if (oldAccount.equals(account)) {
                            return;
                        }
                    }
                    String[] args = {
                            String.valueOf(oldAccount.getId())
                    };
                    updateRows(cv, "id = ?", args);
                    log.info("Updated account: %s:%s", account.getService(), oldAccount.getId());
                    // The new instance replaces the old one in the map.
                    accounts.put(account.getKey(), account);
                } else {
                    // create the new account
                    account.setId(insertRow(cv));
                    // A negative id means the insert failed; the account is still put in the map
                    // and announced.
                    if (account.getId() >= 0) {
                        log.debug("added account: %s", account);
                    }
                    accounts.put(account.getKey(), account);
                    UserManager.bus.publish(new AccountRequest(UserManager.this, account));
                    // Private sections of the new account's service are marked for refresh.
                    refreshSectionsForAccount(account);
                }
                account.getMetaData().modified = false;
                onAccountAdded(account);
                if ("flipboard".equals(account.getService())) {
                    // Registers the current user for push messages whenever a "flipboard" account
                    // is saved, whether new or updated.
                    FcmManager.registerCurrentUser();
                }
            }
        });
    }

    public void hideItem(FeedItem item) {
        // Only announces; unlike notifyItemHidden, nothing is added to the user state.
        sourceEvents.publish(new ItemHiddenEvent(item, R.string.hideConfirmation));
        changeBus.post(new ItemRemoved(item.getId()));
    }

    public void setProminenceOverride(final String override) {
        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState == null) return false;
                userState.state.data.prominenceOverrideType = override;
                return true;
            }
        });
    }


    /**
     * returns whether the section was removed
     */
    public boolean muteOrUnmute(Section section, boolean trackUnsubscribe, String nav1, String nav2, Ad ad) {
        // Removes the section as removeSectionWithUnfollow does, with no method name.
        return removeSectionWithUnfollow(section, trackUnsubscribe, nav1, nav2, ad, null);
    }

    public Section addSectionAt(Section section, int pos, boolean updateTitle, boolean popup, String nav1, String nav2, String contentStartTime) {
        // contentStartTime becomes the usage event's method, and all positions are renumbered
        // afterwards.
        return addSectionInternal(section, pos, true, updateTitle, popup, nav1, nav2, contentStartTime, true);
    }

    public void notifyItemHidden(final FeedItem item) {
        final String url = item.getSourceURL();
        // Items with no source URL are never hidden here.
        if (url != null) {
            applyStateChange(new StateChange() {
                @Override
                public boolean run() {
                    // addHiddenURL reports whether anything changed; the hide events are published
                    // from inside the change, while the lock is held.
                    boolean muted = userState != null && userState.addHiddenURL(url);

                    if (muted) {
                        sourceEvents.publish(new ItemHiddenEvent(item, R.string.muteConfirmation));
                        changeBus.post(new ItemRemoved(item.getId()));
                    }
                    return muted;
                }
            });
        }
    }

    public boolean removeSectionWithUnfollow(final Section c, final boolean trackUnsubscribe, String nav1, String nav2, Ad ad, String method) {
        // The section is removed from the list first. For profile sections, the follow flag is
        // switched off right away and put back if the unfollow call fails.
        boolean removed = removeSection(c, true, trackUnsubscribe, nav1, method);
        if (c.isFlipboardProfile()) {
            // Saved so that setFollowingAuthor can restore it if the unfollow call fails.
            final boolean wasFollowing = c.isFollowed();
            // The unfollow is sent for the "flipboard" service whatever the section's own service.
            List<String> userIdList = Collections.singletonList(c.getTocSection().getUserid());
            FlipboardManager.getInstance().getFlapClient().getClient().unfollowUsers(userIdList, "flipboard", null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                @Override
                public void accept(FlapObjectResult flapObjectResult) {
                    if (!flapObjectResult.success) {
                        throw new RuntimeException("Server says unsuccessful");
                    }
                }
            }).subscribe(new ResultSubscriber<FlapObjectResult>() {
                @Override
                public void onError(Throwable e) {
                    c.getTocSection().setFollowingAuthor(wasFollowing);
                    UserManager.bus.publish(new SectionRequest(UserManager.this, c));
                }
            });

            c.getTocSection().setFollowingAuthor(false);
            UserManager.bus.publish(new SectionRequest(this, c));
        }

        // Topic boards and the ad metric are handled only when the section was actually removed.
        if (removed) {
            if (c.isTopic()) {
                BoardSectionActions.removeTopicBoards(c, "follow_button");
            }
            AdManager2.logAdMetricDefault(nav2, ad, true, false);
        }
        return removed;
    }

    /**
     * Follows the section: adds it to the user's sections (see addSectionWithOptions) and tells the
     * bus with FollowingChanged, whose subscribers (follow buttons, headers) show the new state.
     */
    public Section followSection(Section section, boolean trackSubscribe, boolean publish, String nav1, String nav2, String reason, boolean stripMethodPrefix) {
        // FollowingChanged is published even when the section was already followed and the
        // existing one is returned.
        Section followed = addSectionWithOptions(section, trackSubscribe, publish, nav1, nav2, reason, stripMethodPrefix);
        bus.publish(new FollowingChanged(this, followed));
        return followed;
    }

    /** Follows from an ad or a follow button: the ad's follow metric [nav2] is logged with its ad; [onFollowed] gets the followed section. */
    public Section followSection(Section section, boolean trackSubscribe, boolean publish, String nav1, String nav2, Ad ad, String reason, Function1<? super Section, Unit> onFollowed) {
        // With an ad, nav2 is not passed on as the add's ad nav; the ad metric is logged below
        // with the ad instead.
        Section followed = followSection(section, trackSubscribe, publish, nav1, ad == null ? nav2 : null, reason, true);
        if (ad != null) {
            AdManager2.logAdMetricDefault(nav2, ad, true, false);
        }
        if (onFollowed != null) {
            // The callback gets the section that was returned, which may be an existing one.
            onFollowed.invoke(followed);
        }
        return followed;
    }

    public Section followSection(Section section, boolean trackSubscribe, String nav1, String nav2, Ad ad) {
        return followSection(section, trackSubscribe, true, nav1, nav2, ad, null, null);
    }

    /** Unfollows the section (see removeSectionWithUnfollow) and tells the bus with FollowingChanged. */
    public boolean unfollowSection(Section section, boolean trackUnsubscribe, String nav1, String nav2, Ad ad, String method) {
        boolean removed = removeSectionWithUnfollow(section, trackUnsubscribe, nav1, nav2, ad, method);
        // Published whether or not the section was removed.
        bus.publish(new FollowingChanged(this, section));
        return removed;
    }

    public boolean unfollowSection(Section section, boolean trackUnsubscribe, String nav1, String nav2, Ad ad) {
        return unfollowSection(section, trackUnsubscribe, nav1, nav2, ad, null);
    }

    public boolean unfollowSection(Section section) {
        return unfollowSection(section, true, null, null, null, null);
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        Logger.main.debug("Usage, unmute authors: %s", authors);

        applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                if (userState != null) {
                    return userState.unmuteAuthors(authors);
                }
                Logger.main.warn("Can't unmute user, currentState is null");
                return false;
            }
        });

        // Each section's updateTocItem runs whether or not anything was unmuted.
        refreshAllSections();
    }

    /**
     * Add a section after the cover stories section of this user's sections
     *
     * @param section        the section to add
     * @param trackSubscribe should a subscribe usage event be sent?
     * @param publish        should a title-changed event be published?
     * @return the section added -- can be a different section if we already had it
     */
    public Section addSection(Section section, boolean trackSubscribe, boolean publish, String nav1, String nav2, String contentStartTime) {
        // contentStartTime is passed as the usage method and run through
        // ShareHelper.stripAuthPrefix.
        return addSectionWithOptions(section, trackSubscribe, publish, nav1, nav2, contentStartTime, true);
    }

    /** Adds the section with a subscribe usage event and a title-changed event, with no navigation context. */
    public Section addSection(Section section) {
        return addSection(section, true, true, null, null, null);
    }

    public void clearRecommendedBoards() {
        // The next getRecommendedBoards call goes to the network.
        recommendedBoards = null;
        bus.publish(new SecondaryUserSession(this));
    }

    public Section addSectionWithOptions(
            Section section,
            boolean trackSubscribe,
            boolean publish,
            String nav1,
            String nav2,
            String reason,
            boolean stripMethodPrefix) {
        // Index -1 puts the section right after cover stories.
        return addSectionInternal(section, -1, true, trackSubscribe, publish, nav1, nav2, reason, stripMethodPrefix);
    }

    public Section addOrReplaceSection(final Section section, String fromContentStartTime) {
        int i = 0;
        boolean hasSubscribed = false;
        Section forUnsubscribe = null;

        for (Section sec : sections) {
            if (sec.isSameRemoteId(section)) {
                hasSubscribed = true;
                forUnsubscribe = sec;
                break;
            }
            // i ends as the index of the match, or as the list size when nothing matched.
            ++i;
        }

        if (hasSubscribed) {
            // The old copy is removed without renumbering, and the new copy goes into its index. A
            // section that was not found (index -1) goes right after cover stories.
            removeSection(forUnsubscribe, false, true, fromContentStartTime, null);
        }
        // For example, a match at index 3 of six is removed and the new section goes back to index
        // 3, while no match gives -1. A match at the last index also gives -1, because the list
        // shrank, so that section moves to index 1.
        int index = (i == sections.size() ? -1 : i);
        return addSectionInternal(section, index, true, true, true, fromContentStartTime, null, null, true);
    }

    /**
     * Returns whether the section was removed; a section not in the list changes nothing.
     */
    private boolean removeSection(final Section c, boolean compactPositions, final boolean trackSectionRemoved, String nav1, String method) {
        // The cover stories section can never be removed, so it stays at position 0.
        if (c == coverSection) {
            // can't delete cover stories
            return false;
        }

        final boolean changed = applyStateChange(new StateChange() {
            @Override
            public boolean run() {
                // indexOf matches with Section.equals; a section that is not in the list is logged
                // and left alone.
                int pos = sections.indexOf(c);
                if (pos < 0) {
                    log.error("failed to find section for deleting: %s", c.getRemoteId());
                    return false;
                }
                sections.remove(pos);

                // Marked not loaded once it is no longer followed.
                c.setContentLoaded(false);

                log.debug("removed section: %s", c);
                if (trackSectionRemoved) {
                    UsageEvent e = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    e.set(UsageEvent.CommonEventData.section_id, c.getRemoteId());
                    e.set(UsageEvent.CommonEventData.partner_id, c.getPartnerId());
                    e.set(UsageEvent.CommonEventData.nav_from, nav1);
                    e.set(UsageEvent.CommonEventData.type, c.getFeedType());
                    if (c.getPageCount() > 0) {
                        e.set(UsageEvent.CommonEventData.ad_id, c.getPageCount());
                    }
                    e.set(UsageEvent.CommonEventData.ad_type, c.getPageToken());
                    e.set(UsageEvent.CommonEventData.referring_section_id, c.getPageName());

                    if (method != null) {
                        e.set(UsageEvent.CommonEventData.method, method);
                    }
                    e.submit();
                }

                return true;
            }
        });

        if (changed) {
            flap.runDatabaseTransaction("sections", true, new DatabaseHandler() {
                @Override
                public void populate() {
                    String[] args = {
                            String.valueOf(c.getLocalId())
                    };
                    // Deleted by local id, before the id is reset to 0 below.
                    deleteRow("id = ?", args);
                }
            });
            // The section store drops the section once its row is gone.
            SectionDataStore.deleteSection(c);
            if (compactPositions) {
                // renumber all sections
                updateSectionPositions(sections, true);
            } else {
                UserManager.bus.publish(new TitlesChangedRequest(this));
            }

            // A local id of 0 marks the section as no longer stored.
            c.setLocalId(0);
            UserManager.bus.publish(new SectionRequest(this, c));
        }

        return changed;
    }

    /** The notifications list's sections: all notifications, social activity and content. */
    public Section getRecentSection() {
        return getFeedSection();
    }

    public Section getSocialSection() {
        return getCoverStoriesSection();
    }

    public Section getContentSection() {
        return getNewsSection();
    }

    public Section getNewsSection() {
        // Special sections exist only for a real uid. They are created on first use.
        if (hasUid()) {
            if (!specialSectionsReady) {
                createSpecialSections();
            }
            return newsSection;
        } else {
            return null;
        }
    }

    public Section getFeedSection() {
        if (hasUid()) {
            if (!specialSectionsReady) {
                createSpecialSections();
            }
            return feedSection;
        } else {
            return null;
        }
    }

    public Section getCoverStoriesSection() {
        if (hasUid()) {
            if (!specialSectionsReady) {
                createSpecialSections();
            }
            return activitySection;
        } else {
            return null;
        }
    }


    public boolean shouldRefreshUserState(long now) {
        // A user with no stored state never refreshes.
        if (!isLoggedIn()) {
            return false;
        }

        FlipboardManager flapboard = FlipboardManager.getInstance();

        if (flapboard.getNetworkManager().isDataRestricted()) {
            return false;
        }

        // User state is refreshed from the network at most once every 120000 ms (2 minutes).
        return now - lastNetworkCheckTime >= 120000;
    }

    public void removeSectionsForService(String service) {
        final List<Section> affected = new ArrayList<>();
        final List<Section> pending = new ArrayList<>();
        forEachServiceSection(service, new Callback2<Section>() {
            @Override
            public void call(Section section) {
                // A section in both lists is visited twice and both times sorted as pending, so it
                // is dropped from pendingSections only and stays in the followed list.
                if (pendingSections.contains(section)) {
                    pending.add(section);
                } else {
                    affected.add(section);
                }
            }
        });
        for (Section section : pending) {
            pendingSections.remove(section);
        }
        for (Section section : affected) {
            // Each removal compacts positions and queues a push but sends no usage event.
            removeSection(section, true, false, null, null);
        }
    }

    /**
     * Update the magazines that this user owns
     *
     * @param magazines the magazines
     * @param test      replace the list even when magazines is null
     */
    public void updateMagazines(List<Magazine> magazines, boolean test) {
        // With test true even null is stored, which marks the list as not loaded again.
        if (test || magazines != null) {
            this.magazines = magazines;
        }
    }


    /**
     * Synchronize the remote services with the local ones
     *
     * @param services the list of remote services
     */
    public void syncServices(List<UserService> services) {
        // get the list of uids in the transferred list
        Set<String> serviceUids = new HashSet<>(30);
        if (services != null) {
            for (UserService service : services) {
                // These keys match Account.key except when the service or userid is null: here
                // that becomes "null", while Account uses an empty string.
                serviceUids.add(service.getService() + ":" + service.getUserid());
            }
        }

        List<Account> toDelete = new ArrayList<>(this.accounts.size());
        for (Map.Entry<String, Account> entry : this.accounts.entrySet()) {
            // Local accounts the server no longer reports are deleted. Keys match the
            // "service:userid" form built above.
            if (!serviceUids.contains(entry.getKey())) {
                toDelete.add(entry.getValue());
            }
        }

        // Accounts the server no longer lists are removed before the server's accounts are saved.
        removeAccounts(toDelete);

        if (services != null) {
            // save the new ones
            for (UserService service : services) {
                UserService sv = findUserService(service.getService());
                if (sv == null || sv.equals(service)) {
                    // saveAccount updates the row when the key exists and inserts one otherwise.
                    saveAccount(new Account(this, service));
                }
            }
        }
    }

    private void putUserState(UserState state) {
        // The result is handled only by the doOnNext and doOnError handlers attached in
        // putUserStateAsync.
        putUserStateAsync(state).subscribe(new ResultSubscriber<UserState>());
    }
}
