/*
 * Base for the app's screens. It keeps every live instance in a shared set and republishes each
 * lifecycle callback on a BehaviorSubject for RxLifecycle bindings. It routes activity starts,
 * results, permission requests and back presses through its own bookkeeping. Result listeners and
 * the saved orientation state live in a StateViewModel created in onCreate, which must run before
 * setRotationState, touch dispatch or result handling. Touches feed a SwipeGestureTracker whose
 * swipe can trigger handleBackPress, and D-pad keys flip an attached FlipView. Permission answers
 * travel through one static subject shared by all instances and are emitted from
 * onResumeFragments, or on the main thread when the permission is already granted.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.flipboard.bottomsheet.BottomSheetLayout;

import app.util.ActivityTracker;
import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;

import flipboard.app.CoreInitializer;
import flipboard.app.flipping.FlippingHelper;
import flipboard.app.flipping.FlippingRequest;
import flipboard.flip.FlipView;
import flipboard.gui.DialogHelper;
import flipboard.gui.ScaleSheetCallback;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.HomeCarouselActivity;
import app.settings2.FeatureFlags;
import flipboard.home.TabletTocActivity;
import flipboard.jira.ReportIssueActivity;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import app.experiments.RemoteConfigFlags;

import com.trello.rxlifecycle4.LifecycleProvider;
import com.trello.rxlifecycle4.LifecycleTransformer;
import com.trello.rxlifecycle4.RxLifecycle;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.bridge.CcpaConsent;
import app.bridge.LocaleManager;

import tracking.UsageTracker;

import app.feed.Callback2;
import app.feed.CrashReportingKt;
import app.feed.CustomTabsHelper;
import app.feed.Logger;
import app.feed.ShareHelper;
import app.feed.SwipeGestureTracker;

import com.trello.rxlifecycle4.android.ActivityEvent;

import app.R;

import views.ViewUtils;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;
import dialogs.ProgressDialogFragment;
import androidx.fragment.app.DialogFragment;

/**
 * Base activity that publishes its lifecycle events and manages progress dialogs, the optional
 * bottom sheet, back press listeners, activity results and permission requests.
 */
public abstract class FlipboardActivity extends HiltComponentActivityBase
        implements LifecycleProvider<ActivityEvent> {
    /**
     * Read when the object is built, so prefs is ready when attachBaseContext applies the locale
     * override, which happens before onCreate.
     */
    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    public final SharedPreferences prefs = flipboardManager.getPreferences();
    public static final Logger LOG = Logger.getLogger("activities");

    public static final String EXTRA_WIDGET_TYPE = "extra_widget_type";
    public static final String EXTRA_WIDGET_TAP_TYPE = "extra_widget_tap_type";

    /**
     * Calls the callback for every live activity that is an instance of activityClass, subclasses
     * included. The set's own lock is held for the whole loop because iterating a synchronized set
     * needs manual locking. The callback therefore runs under that lock, and a callback that adds
     * to or removes from the set during the loop would break the iteration.
     */
    public static <T extends FlipboardActivity> void forEachActivity(Class<T> activityClass, Callback2<T> callback) {
        synchronized (activeActivities) {
            for (FlipboardActivity activity : activeActivities) {
                if (activityClass.isInstance(activity)) {
                    callback.call(activityClass.cast(activity));
                }
            }
        }
    }
    /**
     * Passed to each new SwipeGestureTracker and required by dispatchTouchEvent for swipe-back.
     * setRotationState and restoreOrientation swap its value.
     */
    protected boolean orientationAllowed = true;
    /** Whether a swipe acts as a back press (see dispatchTouchEvent); screens with their own swipes turn it off. */
    public boolean swipeBackEnabled = true;
    /**
     * Tracker for the current gesture. It is created on ACTION_DOWN, ended on UP or CANCEL, and
     * dropped after an UP that was not a fling.
     */
    protected SwipeGestureTracker touchTracker;

    /**
     * SystemClock.elapsedRealtime of the last D-pad flip, used by dispatchKeyEvent to throttle
     * repeated keys.
     */
    private long lastKeyTime = 0;
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection customTabsConnection;
    /**
     * Whether FLAG_FULLSCREEN is currently set, so applyFullscreen only touches the window flags
     * when the preference changes.
     */
    private boolean fullscreenApplied;

    /**
     * Static and serialized, so every instance publishes to and requests from the same stream. A
     * subscriber in one activity can receive a map delivered by another activity if it holds the
     * same permission key. Being a PublishSubject, it does not replay results emitted before a
     * caller subscribes.
     */
    static final Subject<Map<String, Boolean>> permissionResults = PublishSubject.<Map<String, Boolean>>create().toSerialized();
    public BottomSheetLayout bottomSheet;
    /**
     * Read by setContentView, so it must be set before the content view is installed for the sheet
     * to be created.
     */
    private boolean bottomSheetEnabled;
    /**
     * Held in a ViewModel, so the saved orientation and the registered result listeners survive a
     * configuration change of this activity.
     */
    private StateViewModel activityState;
    private DialogHelper toolbarHelper;

    /**
     * Replays the latest event to late subscribers, so bindToLifecycle can choose the matching end
     * event even when it subscribes after onResume.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    /**
     * Live instances: each is added in onCreate and removed in onDestroy.
     */
    private static final Set<FlipboardActivity> activeActivities =
            Collections.synchronizedSet(new HashSet<FlipboardActivity>());

    /**
     * Every receiver registered through registerActionReceiver; onDestroy unregisters all of them.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Permission results that arrived while in the background; onResumeFragments emits them and
     * clears this field.
     */
    private ArrayMap<String, Boolean> pendingPermissionResults;

    /**
     * Kept in registration order; onBackPressed asks the newest listener first.
     */
    private List<BackPressListener> backPressListeners = new ArrayList<>();
    /**
     * Read from the launched_by_flipboard_activity extra, which this class's start overrides put
     * on outgoing intents.
     */
    public boolean launchedByFlipboard;
    public boolean openedFromSeneca;

    /**
     * Milliseconds spent resumed. It grows on each pause and is carried across recreation through
     * the saved instance state.
     */
    protected long activeTime;
    long resumeTime;
    /**
     * Static, so onResume measures the gap since the last pause of any instance, not just this
     * one.
     */
    private static long lastPauseTime;
    private long lastVolumeUpTime;
    private long lastVolumeDownTime;
    /**
     * resumed is true between onResume and onPause. visible is set in onCreate and
     * onResumeFragments and cleared in onPause; it gates showing and dismissing the progress
     * dialog.
     */
    boolean resumed;
    boolean visible;
    /**
     * Set by finish, so isRunning reports false from that moment.
     */
    boolean finishing;
    /**
     * True from a checked start until the next onResume. While it is set, dispatchTouchEvent drops
     * touches.
     */
    protected boolean startingActivity;
    public boolean mSuppressOnResumeTracking;
    /**
     * Released once and cleared when a custom tab reports TAB_HIDDEN.
     */
    public Releasable pendingCallback;

    private FlipView flipView;

    @Override
    protected void onPause() {
        // Recorded for the usage-session check in the next onResume of any instance.
        lastPauseTime = System.currentTimeMillis();
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
        resumed = false;
        visible = false;

        // Passes false here because resumed was just cleared, marking the content tree inactive.
        ViewUtils.setActive(getContentContainer(), resumed);
        // Time since the matching onResume. For example, resumed at 10,000 ms and paused at 12,500
        // ms adds 2,500 ms to activeTime.
        long time = System.currentTimeMillis() - resumeTime;
        LOG.debug("activity pause: %s, %,dms", getClass().getName(), time);
        activeTime += time;
    }


    @Override
    protected void onSaveInstanceState(Bundle outSavedInstanceState) {
        // A failure inside super.onSaveInstanceState is recorded and swallowed, so the active time
        // below is still stored.
        try {
            super.onSaveInstanceState(outSavedInstanceState);
        } catch (Exception e) {
            CrashReportingKt.recordException(e, null);
        }
        outSavedInstanceState.putLong("state_active_time", activeTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Added to the running total. On a recreated instance activeTime is still zero at this
        // point, because only onPause increments it, so this restores the saved value.
        activeTime += savedInstanceState.getLong("state_active_time", 0);
    }


    @Override
    protected void onDestroy() {
        // When this was the last live instance, a remote config fetch is started.
        activeActivities.remove(this);
        if (activeActivities.isEmpty()) {
            RemoteConfigFlags.fetchRemoteConfig();
        }
        // DESTROY is emitted before super.onDestroy, so lifecycle-bound streams end before the
        // platform tears the activity down.
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        dismissProgressDialog();
        // If super.onDestroy throws, the error is logged as a warning and the call is made once
        // more. A second failure is logged at error level, and the teardown below still runs.
        try {
            super.onDestroy();
        } catch (Exception e) {
            LOG.warnThrowable(e);
            try {
                super.onDestroy();
            } catch (Exception e2) {
                Logger.MAIN.errorThrowable(e2);
            }
        }
        LOG.debug("activity destroy: %s, %,dms", getClass().getName(), activeTime);
        // Receivers and the custom tabs binding are released after super returns.
        // customTabsConnection is non-null only when onCreate attempted the bind.
        unregisterReceivers();
        if (customTabsConnection != null) {
            this.unbindService(customTabsConnection);
        }
        customTabsConnection = null;
    }

    @Override
    protected void onStart() {
        flipboardManager.onActivityResumed(this);
        // onActivityStopped is the one that registers with ActivityTracker (onStop unregisters
        // through onActivityDestroyed); without it ActivityTracker never emits.
        flipboardManager.onActivityStopped(this);
        LOG.debug("activity start: %s", getClass().getName());
        super.onStart();
        // START is emitted after super.onStart returns, while PAUSE, STOP and DESTROY are emitted
        // before their super calls.
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onStop() {
        // When super.onStop throws, it gets the same warning log, single retry and error log as
        // onDestroy.
        flipboardManager.onActivityDestroyed(this);
        lifecycleSubject.onNext(ActivityEvent.STOP);
        try {
            super.onStop();
        } catch (Exception e) {
            LOG.warnThrowable(e);
            try {
                super.onStop();
            } catch (Exception e2) {
                Logger.MAIN.errorThrowable(e2);
            }
        }

        LOG.debug("activity stop: %s", getClass().getName());
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search request for every subclass that does not override this.
        return false;
    }

    @Override
    public void finish() {
        // finishing is set first, so isRunning turns false as soon as finish is called.
        finishing = true;
        if (!FlipboardManager.skipUiThreadChecks) {
            ShareHelper.assertUiThread("finish");
        }
        super.finish();
    }

    /** The app singleton (as flipboardManager). */
    public FlipboardManager getMgr() {
        return flipboardManager;
    }

    public FlipboardManager getManager() {
        return flipboardManager;
    }

    /** The toolbar message helper (as getToolbarHelper). */
    public DialogHelper getHud() {
        return getToolbarHelper();
    }

    /** Resumed and not finishing: a dialog can be shown on it. */
    public boolean isRunning() {
        return resumed && !finishing;
    }

    @Override
    public Observable<ActivityEvent> lifecycle() {
        // hide() keeps callers from casting back to the subject and pushing their own events.
        return lifecycleSubject.hide();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(ActivityEvent event) {
        // Bound streams complete when the given event is emitted.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        // RxLifecycleAndroid pairs each event with its end: CREATE with DESTROY, START with STOP,
        // RESUME with PAUSE, PAUSE with STOP, and STOP with DESTROY. That library reports an error
        // for binding after DESTROY.
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    /**
     * Name of this screen, recorded as the last entered screen when the activity resumes.
     */
    public abstract String getScreenName();

    /**
     * Shown only while resumed; when paused, the dialog is simply not shown. Exceptions from show
     * are logged, not thrown.
     */
    public void showDialogSafely(Dialog dialog) {
        if (isActivityResumed()) {
            try {
                dialog.show();
            } catch (Exception e) {
                Logger.MAIN.errorThrowable(e);
            }
        }
    }

    /**
     * Returns the shown dialog, or null when paused or when create or show throws, so callers must
     * check for null.
     */
    public AlertDialog showAlertDialogSafely(MaterialAlertDialogBuilder builder) {
        if (isActivityResumed()) {
            try {
                AlertDialog dialog = builder.create();
                dialog.show();
                return dialog;
            } catch (Exception e) {
                Logger.MAIN.errorThrowable(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Dismissal is skipped while paused, so such a dialog stays open until it is dismissed again.
     */
    public void dismissSafely(DialogInterface dialog) {
        if (isActivityResumed()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.MAIN.errorThrowable(e);
            }
        }
    }

    /**
     * At most one progress dialog per activity. It stays non-null from showProgressDialog until a
     * dismissal made while visible.
     */
    ProgressDialogFragment progressDialog;

    public ProgressDialogBuilder createProgressBuilder() {
        return new ProgressDialogBuilder();
    }

    private Runnable progressRunnable;

    /**
     * When a dialog already exists, only its message changes; the new builder's cancelable,
     * indeterminate and delayed values are ignored. Otherwise a new fragment is configured and
     * shown through a posted runnable: delayed waits 500 ms, otherwise 0 ms. The runnable shows
     * the dialog only if the activity is still visible and the dialog was not dismissed meanwhile.
     */
    ProgressDialogFragment showProgressDialog(ProgressDialogBuilder builder) {
        String message = builder.message;
        boolean delayed = builder.delayed;
        boolean cancelable = builder.cancelable;

        ShareHelper.assertUiThread("FlipboardActivity:showProgressDialog");
        if (progressDialog != null) {
            progressDialog.updateMessage(message);
        } else {
            progressDialog = new ProgressDialogFragment();
            // Set message
            progressDialog.setMessage(message);

            // Set cancelable
            progressDialog.setCancelable(cancelable);

            // Set indeterminate
            progressDialog.setIndeterminate(builder.indeterminate);

            progressRunnable = new Runnable() {
                public void run() {
                    if (progressDialog != null && visible) {
                        progressDialog.show(getSupportFragmentManager(), "loading");
                    }
                }
            };
            int timeout = delayed ? 500 : 0;
            flipboardManager.postDelayed(progressRunnable, timeout);
        }
        return progressDialog;
    }

    /**
     * Cancels a show that is still waiting, so a dismiss within the 500 ms of a delayed dialog
     * means it never appears. The fragment is dismissed and cleared only while visible. Otherwise
     * progressDialog stays set, and the next showProgressDialog reuses it.
     */
    public void dismissProgressDialog() {
        ShareHelper.assertUiThread("FlipboardActivity:dismissProgressDialog");
        Runnable savedRunnable = progressRunnable;
        if (savedRunnable != null) {
            flipboardManager.removeCallbacks(savedRunnable);
            progressRunnable = null;
        }
        if (progressDialog != null) {
            if (visible) {
                // Complete pending fragment transactions before dismissing
                getSupportFragmentManager().executePendingTransactions();
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public FlipView getFlipView() {
        return flipView;
    }

    public void setFlipView(FlipView flipView) {
        this.flipView = flipView;
    }

    /**
     * Only the first call since the last restore saves orientationAllowed, marks the state dirty,
     * stores permanent as pending and turns off fling on the live tracker; later calls just
     * overwrite orientationAllowed. Example: with allowed true, setRotationState(false, true)
     * saves true and sets pending. A following setRotationState(false, false) leaves the saved
     * state alone, and the next UP or CANCEL in dispatchTouchEvent restores true.
     */
    public void setRotationState(boolean allowed, boolean permanent) {
        if (!activityState.getDirty()) {
            // save original state
            activityState.setLoaded(orientationAllowed);
            activityState.setDirty(true);
            activityState.setPending(permanent);

            if (touchTracker != null) {
                touchTracker.flingAllowed = false;
            }
        }
        orientationAllowed = allowed;
    }

    /**
     * Puts back the value saved by the first setRotationState and clears both dirty and pending.
     * It does nothing when nothing was saved.
     */
    public void restoreOrientation() {
        // restore orientation
        if (activityState.getDirty()) {
            orientationAllowed = activityState.getLoaded();
            activityState.setDirty(false);
            activityState.setPending(false);
        }
    }

    /**
     * Tablets follow the user's rotation setting and phones are locked to portrait, without
     * consulting orientationAllowed. It runs on every onResume, so subclasses override it to
     * change the policy.
     */
    protected void applyOrientation() {
        if (FlipboardManager.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public FLToolbar getToolbar() {
        // Returns null when the layout has no R.id.toolbar; the cast assumes that view, when
        // present, is an FLToolbar.
        return (FLToolbar) findViewById(R.id.toolbar);
    }

    /**
     * Only an FLToolbar with navigation enabled gets the up handler; any other toolbar is left
     * untouched.
     */
    public void setupToolbar(Toolbar toolbar) {

        if (toolbar instanceof FLToolbar) {
            FLToolbar flToolbar = (FLToolbar) toolbar;
            // Automatically set navigation to navigate up
            if (flToolbar.isNavigationEnabled()) {
                flToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateUp();
                    }
                });
            }
        }
    }


    /**
     * Up behaves exactly like back, including being ignored while not resumed.
     */
    public void navigateUp() {
        onBackPressed();
    }

    /**
     * Subclasses may return their own StateViewModel. The provider scopes it to this activity, so
     * it outlives configuration changes.
     */
    protected StateViewModel createActivityState() {
        return new ViewModelProvider(this).get(StateViewModel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreInitializer.initialize(this);
        // Created right after initialization because setRotationState, dispatchTouchEvent and the
        // result methods read activityState without null checks.
        activityState = createActivityState();
        launchedByFlipboard = this.getIntent().getBooleanExtra("launched_by_flipboard_activity", false);
        openedFromSeneca = this.getIntent().getBooleanExtra("opened_from_seneca", false);
        activeActivities.add(this);
        // A QUIT broadcast sent within the app finishes this activity through finishFromBroadcast,
        // which subclasses can override.
        registerActionReceiver("flipboard.app.QUIT", new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                LOG.info("Received QUIT broadcast in %s", FlipboardActivity.this);
                finishFromBroadcast();
            }
        });
        LOG.debug("activity create: %s", getClass().getName());
        LOG.debug("Device screen type: %s", getString(R.string.screen_type_tag));
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        // visible starts true here and is cleared in onPause.
        visible = true;

        // The bind is tried only when the feature flag is on and a preferred custom tabs package
        // is found. onDestroy unbinds it.
        if (FeatureFlags.INSTANCE.isCustomTabsEnabled()) {
            final String packageName = CustomTabsHelper.getPreferredPackage(this);
            if (packageName != null) {
                customTabsConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                        // Warmup is requested as soon as the service connects, and the session is
                        // kept for getCustomTabsSession.
                        customTabsClient.warmup(0L);
                        customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
                            @Override
                            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                                // A shown tab registers the tracker without an activity. A hidden
                                // tab releases the single pending callback and then schedules the
                                // tracker release.
                                if (navigationEvent == TAB_SHOWN) {
                                    ActivityTracker.INSTANCE.registerWithoutActivity();
                                } else if (navigationEvent == TAB_HIDDEN) {
                                    if (pendingCallback != null) {
                                        pendingCallback.release();
                                        pendingCallback = null;
                                    }
                                    ActivityTracker.INSTANCE.scheduleRelease();
                                }
                            }
                        });
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        // The session is dropped on disconnect, so getCustomTabsSession can return
                        // null even after a successful bind.
                        customTabsSession = null;
                    }
                };
                CustomTabsClient.bindCustomTabsService(this, packageName, customTabsConnection);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu icons are tinted each time the options menu is created.
        FLToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.tintMenuIcons();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Open toolbar popups are dismissed whenever the panel menu is rebuilt.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.dismissPopupMenus();
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * Plays the app's enter and exit animation for the new screen, then finishes this one.
     */
    public void startActivityAndFinish(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        finish();
    }

    public boolean isSwipeToExitEnabled() {
        return swipeBackEnabled;
    }

    public void setSwipeToExitEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    public boolean isActivityResumed() {
        return resumed;
    }


    public boolean isVisible() {
        return visible;
    }

    protected void finishFromBroadcast() {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale override is applied to the base context, so every resource lookup, including
        // getString in onCreate, uses it.
        super.attachBaseContext(LocaleManager.applyLocaleOverride(newBase, prefs, false));
    }


    /**
     * The default is null. Subclasses that show items override it, and reportIssue falls back to
     * it.
     */
    public List<FeedItem> getFeedItems() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        flipboardManager.onActivityResumed(this);
        lifecycleSubject.onNext(ActivityEvent.RESUME);
        // Zero means no instance has paused since the class loaded. A gap since the last pause of
        // any instance longer than the configured session refresh interval flushes the usage
        // tracker.
        if (lastPauseTime != 0) {
            if (System.currentTimeMillis() - lastPauseTime > FlipboardSettings.getConfig().getUsageSessionRefreshInterval()) {
                UsageTracker.INSTANCE.flush();
            }
        }

        // Also reset on resume, so the next gap is measured from whichever of resume or pause came
        // last.
        lastPauseTime = System.currentTimeMillis();
        startingActivity = false;

        LOG.debug("activity resume: %s", getClass().getName());
        resumed = true;
        ViewUtils.setActive(getContentContainer(), true);

        // Orientation and fullscreen are reapplied on every resume, so a preference changed on
        // another screen takes effect on return.
        applyOrientation();
        resumeTime = System.currentTimeMillis();
        applyFullscreen();
        // Set the last screen
        String screenName = this.getScreenName();
        // A null screen name is recorded as "unnamed" in the crash info and breadcrumbs.
        if (screenName == null)
            screenName = "unnamed";
        FlipboardManager.getInstance().getCrashInfo().lastEnteredScreen = screenName;
        FlipboardManager.getInstance().getCrashInfo().breadcrumbs.add(screenName);

        CcpaConsent.INSTANCE.tryShowConsentMessage(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent keeps returning the original intent after onNewIntent, so the address is
        // copied onto it for onResumeFragments to find.
        String confirmedEmailAddress = intent.getStringExtra("confirmedEmailAddress");
        if (confirmedEmailAddress != null) {
            getIntent().putExtra("confirmedEmailAddress", confirmedEmailAddress);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        visible = true;
        // The extra is removed before use, so the thanks dialog appears once per delivered
        // address. A blank value is removed without any dialog.
        String confirmedEmailAddress = getIntent().getStringExtra("confirmedEmailAddress");
        if (confirmedEmailAddress != null) {
            getIntent().removeExtra("confirmedEmailAddress");
            if (!kotlin.text.StringsKt.isBlank(confirmedEmailAddress)) {
                String message = String.format(this.getString(R.string.email_confirmed_message), confirmedEmailAddress);
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitleRes(R.string.email_confirmed_title);
                dialog.setMessage(message);
                dialog.setDialogCallbacks(new DialogCallbacks() {
                    @Override
                    public void onDismiss(DialogFragment fragment) {
                        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
                        usageEvent.set("type", "email_confirmed");
                        usageEvent.submit();
                    }
                });
                dialog.show(this, "thanks_dialog");
                UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert);
                usageEvent.set("type", "email_confirmed");
                usageEvent.submit();

                // The profile is marked confirmed only when a flipboard account exists and its
                // email equals the address exactly (a case-sensitive equals); resetUser is then
                // called.
                Account account = FlipboardManager.getInstance().getCurrentUser().findAccountByService("flipboard");
                boolean flipboardAccountExists = (account != null);
                if (flipboardAccountExists && confirmedEmailAddress.equals(account.getEmail())) {
                    account.getProfile().confirmedEmail = true;
                    FlipboardManager.getInstance().resetUser();
                }
            }
        }

        // Permission results that arrived in the background are emitted now that fragments are
        // resumed, then cleared so they go out once.
        if (pendingPermissionResults != null) {
            permissionResults.onNext(pendingPermissionResults);
            pendingPermissionResults = null;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // An intent no installed activity can handle shows an error instead, and startingActivity
        // stays false.
        if (DimensionUtils.canHandleIntent(this, intent)) {
            startingActivity = true;
            // An existing extra is kept, so a caller can pass false explicitly.
            if (!intent.hasExtra("launched_by_flipboard_activity")) {
                intent.putExtra("launched_by_flipboard_activity", true);
            }
            super.startActivity(intent);
        } else {
            DialogHelper.showError(this, getString(R.string.use_standard_browser));
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // This overload tags the intent but skips the canHandleIntent check and does not set
        // startingActivity.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Routed through the listener path with no listener, so it gets the handler check, the
        // extra and startingActivity.
        startActivityForResultWithListener(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Like the two-argument startActivity overload, this tags the intent and goes straight to
        // the platform, with no handler check and no change to startingActivity.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    public void startActivityForResultWithListener(Intent intent, int requestCode, final ActivityResultListener listener) {
        startActivityForResultWithListener(intent, requestCode, listener, null);
    }

    public void startActivityForResultWithListener(Intent intent, int requestCode, final ActivityResultListener listener,
                                                   Bundle bundle) {
        if (DimensionUtils.canHandleIntent(this, intent)) {
            if (!intent.hasExtra("launched_by_flipboard_activity")) {
                intent.putExtra("launched_by_flipboard_activity", true);
            }
            if (listener != null) {
                // The listener map is created lazily with double-checked locking as a synchronized
                // map. A listener replaces any earlier one registered under the same request code.
                if (activityState.getStates() == null) {
                    synchronized (this) {
                        if (activityState.getStates() == null) {
                            activityState.setStates(Collections.<Integer, ActivityResultListener>synchronizedMap(new ArrayMap<Integer, ActivityResultListener>()));
                        }
                    }
                }
                activityState.getStates().put(requestCode, listener);
            }
            startingActivity = true;
            // Set before the start, so touches are dropped until this activity resumes again.
            super.startActivityForResult(intent, requestCode, bundle);
        } else {
            DialogHelper.showError(this, getString(R.string.use_standard_browser));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.debug("onActivityResult %s, %s, %s %s", requestCode, resultCode, intent, this.getClass());
        super.onActivityResult(requestCode, resultCode, intent);

        // if we have a listener for this request code, execute it.
        if (activityState.getStates() != null) {
            // Removed rather than read, so each listener fires at most once. A result with no
            // registered listener only reaches super.
            ActivityResultListener listener = activityState.getStates().remove(requestCode);
            if (listener != null) {
                listener.onResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored while not resumed, which also covers swipe-back and up navigation.
        if (!resumed) {
            return;
        }

        // Hide virtual keyboard
        DimensionUtils.hideSoftKeyboard(this);

        // check for any listeners that might intercept/consume the back press
        boolean consumed = false;
        // A copy is iterated so listeners can remove themselves during the loop, and it is
        // reversed so the newest listener sees the press first.
        List<BackPressListener> listeners = new ArrayList<>(backPressListeners);
        Collections.reverse(listeners);
        for (BackPressListener listener : listeners) {
            consumed = listener.consumeBackPress();
            if (consumed) {
                break;
            }
        }
        // bottom sheet
        if (!consumed) {
            // An expanded sheet collapses to its peek state and a peeking sheet is dismissed;
            // either way the press is consumed. Closing an expanded sheet therefore takes two
            // presses.
            if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                if (bottomSheet.getState() == BottomSheetLayout.State.EXPANDED) {
                    bottomSheet.peekSheet();
                } else {
                    bottomSheet.dismissSheet();
                }
                consumed = true;
            }
        }
        if (!consumed) {
            super.onBackPressed();
            // onBackPressedDone runs only when the platform handled the press.
            onBackPressedDone();
        }
    }

    protected void onBackPressedDone() {
    }

    public interface BackPressListener {
        // returns whether the press was consumed or not
        boolean consumeBackPress();
    }

    /**
     * Duplicate adds are ignored. Adding and removing both assert the UI thread.
     */
    public void addBackPressListener(BackPressListener listener) {
        ShareHelper.assertUiThread("FlipboardActivity:registerOnBackPressedListener");
        if (!backPressListeners.contains(listener)) {
            backPressListeners.add(listener);
        }
    }

    public void removeBackPressListener(BackPressListener listener) {
        ShareHelper.assertUiThread("FlipboardActivity:unregisterOnBackPressedItem");
        backPressListeners.remove(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key counts (repeat count 0).
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.getRepeatCount() == 0) {
            lastVolumeUpTime = System.currentTimeMillis();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.getRepeatCount() == 0) {
            long time = System.currentTimeMillis();
            // Double press of volume down on internal builds opens the issue reporter
            if (time - lastVolumeDownTime < 300 && FlipboardManager.getInstance().isInternalBuild()) {
                captureScreenshotAndReport(getSection(), getFeedItems());
                return true;
            }
            lastVolumeDownTime = time;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With the sheet enabled, this returns the wrapped content rather than the sheet, so
     * screenshots and setActive target the app's own views.
     */
    public View getContentContainer() {
        if (bottomSheet != null) {
            return bottomSheet.getContentView();
        } else {
            return findViewById(android.R.id.content);
        }
    }

    public View getContentView2() {
        return getContentContainer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only key-up events with an attached FlipView are handled. Left and right flip horizontal
        // views; up and down flip vertical ones.
        if (event.getAction() == KeyEvent.ACTION_UP && flipView != null) {
            boolean vertical = (flipView.getOrientation() == FlipView.Orientation.VERTICAL);
            long now = SystemClock.elapsedRealtime();
            long delta = now - lastKeyTime;

            // Repeated key events arriving too quickly do not flip again
            boolean multiClick = (event.getRepeatCount() > 0 && delta < 800);

            // Example: a repeat event 500 ms after the last flip is consumed without flipping,
            // while one 900 ms after flips. Matching keys are consumed even when they don't flip;
            // other keys fall through to super.
            if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !vertical) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && vertical)) {
                if (!multiClick) {
                    flipView.flipToNext();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                return true;
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !vertical) ||
                    (keyCode == KeyEvent.KEYCODE_DPAD_UP && vertical)) {
                if (!multiClick) {
                    flipView.flipToPrevious();
                    lastKeyTime = SystemClock.elapsedRealtime();
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Masking removes the pointer index bits. For example, ACTION_POINTER_DOWN for the second
        // pointer is 0x0105 and masks to 5.
        action = action & MotionEvent.ACTION_MASK;
        if (touchTracker != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            touchTracker.end();
        }
        // After setRotationState with permanent true, the UP or CANCEL that ends the gesture
        // restores orientation instead of doing any tracking bookkeeping.
        if (activityState.getPending() && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            restoreOrientation();
        } else {
            if (action == MotionEvent.ACTION_DOWN) {
                // Each gesture gets a fresh tracker built with the current portrait mode and
                // orientationAllowed.
                touchTracker = new SwipeGestureTracker(event, FlipboardManager.getInstance().isPortraitMode(), orientationAllowed);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (touchTracker != null) {
                    touchTracker.pointerCount = event.getPointerCount();
                }
            }
        }

        if (startingActivity) {
            // Touches are not dispatched while another activity is being started
            return false;
        }

        // Only finger touches, or touches with at most the primary button pressed, are tracked
        boolean valid = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER || event.getButtonState() <= 1;
        // Button state 0 means no button and 1 is the primary button. A drag with another mouse
        // button therefore skips the fling handling but is still dispatched.
        if (valid) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // An UP that ends a fling is consumed so children never see it; otherwise the
                    // tracker is dropped.
                    if (touchTracker != null && touchTracker.isFling) {
                        return true;
                    }
                    touchTracker = null;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchTracker != null) {
                        if (touchTracker.isFling) {
                            return true;
                        }
                        // When the tracker reports a swipe and both flags allow it,
                        // handleBackPress runs. On true, a copy of the event set to ACTION_CANCEL
                        // goes to the children so they abandon the gesture, and the move is
                        // consumed. On false, the fling flag is cleared so later moves reach the
                        // children.
                        if (touchTracker.onMove(event) && orientationAllowed && swipeBackEnabled) {
                            if (handleBackPress()) {
                                MotionEvent cancelEvent = MotionEvent.obtain(event);
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                                super.dispatchTouchEvent(cancelEvent);
                                return true;
                            } else {
                                touchTracker.isFling = false;
                            }
                        }
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The base version always goes back and reports true; an override returning false refuses the
     * swipe.
     */
    public boolean handleBackPress() {
        onBackPressed();
        return true;
    }

    public Section getSection() {
        return null;
    }

    /**
     * Every call, including through getHud, hides the existing helper before returning it, so
     * fetching the helper also hides any message it is showing.
     */
    public DialogHelper getToolbarHelper() {
        if (toolbarHelper != null) {
            toolbarHelper.hide();
        } else {
            toolbarHelper = new DialogHelper(this);
        }
        return toolbarHelper;
    }

    public CustomTabsSession getCustomTabsSession() {
        return customTabsSession;
    }

    /**
     * Called on each resume; the fullscreen preference is read fresh every time.
     */
    public void applyFullscreen() {
        if (prefs.getBoolean("fullscreen", false)) {
            if (!fullscreenApplied) {
                fullscreenApplied = true;
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else if (fullscreenApplied) {
            fullscreenApplied = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Each receiver is remembered so onDestroy can unregister it. The not-exported flag keeps
     * other apps from delivering these actions.
     */
    private void registerActionReceiver(String action, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        // Android 14 (targetSdk 34) requires the exported flag for runtime receivers
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receivers.add(receiver);
    }


    private void unregisterReceivers() {
        for (BroadcastReceiver receiver : receivers) {
            unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /**
     * Activity-scoped: the same class yields the same instance for this activity across
     * configuration changes.
     */
    public <T extends ViewModel> T getViewModel(Class<T> modelClass) {
        return new ViewModelProvider(this).get(modelClass);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent means the XML root's layout params are not applied when the
        // sheet wraps the view.
        if (!bottomSheetEnabled) {
            super.setContentView(layoutResID);
        } else {
            setContentView(getLayoutInflater().inflate(layoutResID, null));
        }
    }

    @Override
    public void setContentView(View view) {
        View bottomSheetOrView = view;
        // Each call with the sheet enabled builds a new BottomSheetLayout and replaces the
        // bottomSheet field.
        if (bottomSheetEnabled) {
            bottomSheet = new BottomSheetLayout(this);
            bottomSheet.setShouldDimContentView(true);
            bottomSheet.setDefaultViewTransformer(new ScaleSheetCallback());
            bottomSheet.setContentView(view);
            bottomSheet.setId(R.id.bottom_sheet);
            bottomSheetOrView = bottomSheet;
        }
        super.setContentView(bottomSheetOrView);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // A rejected orientation request is recorded with its value and swallowed.
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception ex) {
            CrashReportingKt.recordException(ex, "Orientation: " + requestedOrientation);
        }
    }


    /**
     * Always writes the same file in the cache dir, deleting the previous one first. On API 26 and
     * later, the capture is asynchronous and the report opens from its callback; earlier versions
     * capture synchronously and report immediately. The report opens even when no image was saved,
     * pointing at the empty file.
     */
    public void captureScreenshotAndReport(Section section, List<FeedItem> sidebarItems) {
        File cacheDir = getCacheDir();
        StringBuilder pathBuilder = new StringBuilder(cacheDir.getAbsolutePath());
        // The absolute path normally has no trailing slash, so one is added before the file name.
        if (pathBuilder.charAt(pathBuilder.length() - 1) != '/') {
            pathBuilder.append("/");
        }
        File file = new File(pathBuilder.append("report_bug_image.jpg").toString());
        // Remove any previous file
        file.delete();
        try {
            // A creation failure is only printed; the report still goes ahead.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FlippingHelper.create(this, AndroidUtilsKt.getThemeData(this, R.attr.colorBackground))
                    .captureAsync(this, getContentContainer(),
                            bitmap -> shareBitmapAndReport(file, section, sidebarItems, bitmap));
        } else {
            FlippingRequest flipperRequest = FlippingHelper.create(FlipboardActivity.this, AndroidUtilsKt.getThemeData(this, R.attr.colorBackground)).capture(getContentContainer());

            // A null request means nothing is written, and the report uses the empty file.
            if (flipperRequest != null) {
                Bitmap b = flipperRequest.getBitmap();
                ShareHelper.saveBitmapAsJpeg(b, file);
                FlippingHelper.release(flipperRequest);
            }

            reportIssue(this, Uri.fromFile(file), section, sidebarItems);
        }
    }

    private void shareBitmapAndReport(File file, Section section, List<FeedItem> sidebarItems, Bitmap b) {
        // A null bitmap leaves the file empty, but the report still opens.
        if (b != null) {
            ShareHelper.saveBitmapAsJpeg(b, file);
        }

        reportIssue(this, Uri.fromFile(file), section, sidebarItems);
    }

    /**
     * Home carousel mode opens HomeCarouselActivity; every other navigation mode opens
     * TabletTocActivity.
     */
    public Intent createTocIntent(String src) {
        if (FlipboardManager.getInstance().getNavigationMode() ==
                FlipboardManager.NavigationMode.HOME_CAROUSEL) {
            return createIntent(HomeCarouselActivity.class, src);
        } else {
            return createIntent(TabletTocActivity.class, src);
        }
    }

    private Intent createIntent(Class<?> activityClass, String src) {
        Intent intent = new Intent(this, activityClass);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance forward, finishes the activities
        // above it and delivers the intent to its onNewIntent instead of recreating it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("flipboard_nav_from", src);
        return intent;
    }

    public boolean isBottomSheetEnabled() {
        return bottomSheetEnabled;
    }

    public void setBottomSheetEnabled(boolean enabled) {
        this.bottomSheetEnabled = enabled;
    }

    /** The bottom sheet wrapped around the content view; set once setContentView ran with the sheet enabled. */
    public BottomSheetLayout getBottomSheetLayout() {
        return bottomSheet;
    }

    /**
     * The returned stream emits the boolean for this permission once, then completes. When not yet
     * granted, the system request is made with request code 1, and the answer is emitted at the
     * next onResumeFragments. When already granted, a map holding true is posted to the main
     * thread. Callers must subscribe before that emission, because the subject does not replay.
     */
    public Observable<Boolean> requestPermission(String permission) {
        Observable observable = permissionResults.hide().filter(new Predicate<Map<String, Boolean>>() {
            @Override
            public boolean test(Map<String, Boolean> permissionMap) {
                return permissionMap.containsKey(permission);
            }
        }).map(new Function<Map<String, Boolean>, Boolean>() {
            @Override
            public Boolean apply(Map<String, Boolean> permissionMap) {
                return permissionMap.get(permission);
            }
        }).take(1L);
        int checkSelfPermission = ContextCompat.checkSelfPermission(FlipboardActivity.this, permission);
        if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(FlipboardActivity.this, new String[]{permission}, 1);
        } else {
            FlipboardManager.getInstance().invokeOnMain(new Runnable() {
                @Override
                public void run() {
                    Map<String, Boolean> permissionMap = new ArrayMap<>();
                    permissionMap.put(permission, true);
                    permissionResults.onNext(permissionMap);
                }
            });
        }
        return observable;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Maps each permission to whether it was granted. An interrupted request gives empty
        // arrays and so an empty map, which matches no filter. A second result before the next
        // onResumeFragments overwrites an undelivered one.
        ArrayMap<String, Boolean> permissionMap = new ArrayMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            permissionMap.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        // Stored here and delivered to subscribers once the activity is back in the foreground,
        // i.e. in onResumeFragments
        pendingPermissionResults = permissionMap;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Defaults are the loading title, cancelable, not delayed and indeterminate; show hands the
     * builder to showProgressDialog.
     */
    public class ProgressDialogBuilder {
        String message;
        boolean cancelable;
        boolean delayed;
        boolean indeterminate;

        ProgressDialogBuilder() {
            message = getString(R.string.loading_title);
            cancelable = true;
            delayed = false;
            indeterminate = true;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setMessageRes(int res) {
            return setMessage(getString(res));
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialogBuilder setDelayed(boolean delayed) {
            this.delayed = delayed;
            return this;
        }

        public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            return this;
        }

        public ProgressDialogFragment show() {
            return showProgressDialog(this);
        }

        /**
         * Shows a progress dialog when the upstream is subscribed and dismisses it on completion,
         * error or disposal, both posted to the UI thread. Only message and delayed are copied, so
         * cancelable and indeterminate use the defaults. Because showProgressDialog reuses an
         * existing dialog, overlapping streams share one dialog, and the first to finish dismisses
         * it.
         */
        public <T> ObservableTransformer<T, T> progressTransformer() {
            return new ObservableTransformer<T, T>() {
                @Override
                public ObservableSource<T> apply(Observable<T> upstream) {
                    return upstream.doOnSubscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable d) {
                            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Show a modal loading dialog
                                    createProgressBuilder()
                                            .setMessage(message)
                                            .setDelayed(delayed)
                                            .show();
                                }
                            });
                        }
                    }).doFinally(new Action() {
                        @Override
                        public void run() {
                            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        }
                    });
                }
            };
        }
    }

    /**
     * A null section or item list falls back to the activity's own getSection or getFeedItems.
     */
    static void reportIssue(FlipboardActivity activity, Uri screenShotUri, Section section, List<FeedItem> feedItems) {
        ReportIssueActivity.start(
                activity,
                section == null ? activity.getSection() : section,
                feedItems == null ? activity.getFeedItems() : feedItems,
                screenShotUri
        );
    }

    /**
     * Registered per request code through startActivityForResultWithListener and called once from
     * onActivityResult.
     */
    public interface ActivityResultListener {
        void onResult(int requestCode, int resultCode, Intent intent);
    }

    /**
     * Held in pendingCallback and released when a custom tab is hidden.
     */
    public interface Releasable {
        void release();
    }
}
