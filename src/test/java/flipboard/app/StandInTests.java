package flipboard.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import app.feed.SignInFlow;
import flipboard.activities.LaunchActivity;
import flipboard.gui.section.CoreActionsBar;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardSettings;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.server.StandIns;

/** What the app's tests share: the stand-in backend the app is pointed at, the main looper run while it answers, a sign-in. */
public final class StandInTests {
    /**
     * Only static helpers; never built.
     */
    private StandInTests() {
    }

    /** Starts the stand-ins on free loopback ports and points the app's backend setting (FlapBaseUrlSettings) at them. */
    public static StandIns startServer() throws Exception {
        StandIns server = StandIns.start(0);
        // commit writes synchronously, so the override is stored before the app makes its next
        // request.
        FlipboardManager.getInstance().getPreferences().edit().putString("pref_key_flap_base_url_override", server.flapUrl).commit();
        // the app component's services read this test's own settings file (the manager keeps the first test's, process-wide)
        RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0).edit().putString("pref_key_flap_base_url_override", server.flapUrl).commit();
        return server;
    }

    /**
     * Stops the stand-ins once the app's pending state push (a process-wide timer, 5 s after a change) and its usage events have reached them:
     * left pending, it would reach the next test's stand-in, which would then refuse that test's own push as stale.
     */
    public static void stop(StandIns server) throws InterruptedException {
        // Polls until the current user has no pending state, so the push has gone out; waitFor
        // gives up after 30 s and stop then carries on.
        waitFor(() -> FlipboardManager.getInstance().getCurrentUser().pendingState == null);
        // usage events go out a second (real time) after the last one: sent later, they reach the next test's app half built
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) run(100);
        // The servers shut only once nothing is left to send.
        server.stop();
    }

    /**
     * Leaves an activity as Android does when it is closed (paused, stopped, destroyed): its views detach and let go of the
     * process-wide user events (UserManager.bus) they took; a home screen's profile left attached reacts to a later test's sign-in.
     */
    public static void leave(ActivityController<?> activity) {
        // A null controller is skipped, so cleanup may call this even if the test never built its
        // activity.
        if (activity != null) activity.pause().stop().destroy();
    }

    /**
     * As after the first-launch flow: the stand-in started, first launch done, the app started from its launcher. A new
     * user's cover stories join her sections on the I/O thread (UserManager.loadSections); until then a section added
     * right after cover stories has no place in the empty list, so this waits for them.
     */
    public static StandIns startOnboarded() throws Exception {
        StandIns server = startServer();
        // Marked before the launch, so LaunchActivity opens the home screen rather than the
        // first-launch flow.
        FlipboardManager.getInstance().markFirstLaunchDone();
        // setup() takes the activity through create, start, resume and visible in one call.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> !FlipboardManager.getInstance().getCurrentUser().sections.isEmpty());
        return server;
    }

    /** The views of this type that are shown under [view], in layout order. */
    public static <T extends View> List<T> shown(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(view, type, out);
        return out;
    }

    /**
     * Pre-order walk, a parent before its children, which gives layout order: for a group holding
     * A (which holds C) and then B, the order is group, A, C, B. isShown also needs every ancestor
     * visible and attached, so a hidden subtree is walked but adds nothing.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** Runs the main looper while the stand-in answers on its own threads. */
    public static void run(long millis) throws InterruptedException {
        // Each step moves the paused looper's clock 100 ms and then sleeps 20 ms of real time, so
        // 1000 ms of looper time costs about 200 ms of wall time plus task time. A millis that is
        // not a multiple of 100 rounds up: 150 runs two steps; 0 or less runs none.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Signs in with email and password as the login screen does; true once the sign-in reports success (after the account's state is synced). */
    public static boolean signIn(String email, String password) throws InterruptedException {
        // One-element arrays let the anonymous listener write results that this method reads
        // afterwards, since captured locals must be effectively final.
        boolean[] signedIn = new boolean[1];
        String[] error = new String[1];
        SignInFlow.INSTANCE.signInWithEmail(email, password, null, true, new SignInFlow.SignInResultListener() {
            @Override public void onSuccess(SignInFlow.SignInMethod method, boolean existing, SignInFlow.Credentials credentials) { signedIn[0] = true; }
            // String.valueOf turns a null message into "null", so error[0] is set and the wait
            // still ends.
            @Override public void onError(String message, SignInFlow.Credentials credentials) { error[0] = String.valueOf(message); }
        });
        // If neither callback fires within 30 s, false is returned and nothing is printed.
        waitFor(() -> signedIn[0] || error[0] != null);
        if (error[0] != null) System.err.println("sign-in of " + email + " failed: " + error[0]);
        return signedIn[0];
    }

    /** Runs the main looper until [done] holds or 30 s of real time have passed (a loaded machine answers slowly). */
    public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so one already true returns at once without
        // running the looper; the deadline is wall clock, not looper time.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) run(100);
    }

    /** Taps the button of a Compose action bar with this description, as a user (or an accessibility service) does. */
    @SuppressWarnings("unchecked")
    public static void tap(CoreActionsBar bar, String description) {
        // The cast expects the bar's first child to be a Compose root; any other child fails with
        // ClassCastException.
        SemanticsNode button = find(((ViewRootForTest) bar.getChildAt(0)).getSemanticsOwner().getRootSemanticsNode(), description);
        // An AssertionError makes a missing button read as a test failure rather than a null
        // dereference.
        if (button == null) throw new AssertionError("no button " + description);
        ((AccessibilityAction<Function0<Boolean>>) button.getConfig().get(SemanticsActions.INSTANCE.getOnClick())).getAction().invoke();
    }

    /** The Compose nodes of the windows shown now (newest window first: a menu's popup, a dialog, then the activity), each tree depth first. */
    @SuppressWarnings("unchecked")
    private static List<SemanticsNode> nodes() throws Exception {
        // WindowManagerGlobal is not in the public SDK, so it is reached by reflection;
        // getWindowViews gives each window's root view, oldest first.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        // Copied so that reversing it leaves the window manager's own list untouched.
        List<View> shown = new ArrayList<>((List<View>) windows.getClass().getMethod("getWindowViews").invoke(windows));
        java.util.Collections.reverse(shown);
        List<SemanticsNode> out = new ArrayList<>();
        for (View window : shown) {
            // Every shown Compose root in a window adds its whole tree, several roots in layout
            // order.
            for (View view : shown(window, View.class)) if (view instanceof ViewRootForTest) flatten(((ViewRootForTest) view).getSemanticsOwner().getRootSemanticsNode(), out);
        }
        return out;
    }

    /**
     * Pre-order: a node comes before its children, the order tapButtonBefore uses to find the
     * clickable node laid out before a text.
     */
    private static void flatten(SemanticsNode node, List<SemanticsNode> out) {
        out.add(node);
        for (SemanticsNode child : node.getChildren()) flatten(child, out);
    }

    /** The node's text (its merged children's too), as a user reads it. */
    private static String text(SemanticsNode node) {
        // Text holds a list of strings, so toString gives its list form: a node showing Reply
        // reads "[Reply]", which contains(label) still matches. An empty label matches every node.
        return node.getConfig().contains(SemanticsProperties.INSTANCE.getText()) ? node.getConfig().get(SemanticsProperties.INSTANCE.getText()).toString() : "";
    }

    /** Taps, in the shown windows, the first enabled Compose button whose text holds [label], as a user does. */
    public static void tap(String label) throws Exception {
        // Only the first match in node order is tapped; newest windows come first, so a dialog's
        // button wins over the activity's.
        SemanticsNode button = button(label);
        if (button != null) {
            click(button);
            return;
        }
        // The failure lists every node's text, empty ones included, to show what was on screen.
        List<String> shown = new ArrayList<>();
        for (SemanticsNode node : nodes()) shown.add(text(node));
        throw new AssertionError("no enabled button " + label + " in " + shown);
    }

    /**
     * Invokes the onClick action's lambda directly, as an accessibility service triggers it;
     * callers pass only nodes found to carry OnClick.
     */
    @SuppressWarnings("unchecked")
    private static void click(SemanticsNode node) {
        ((AccessibilityAction<Function0<Boolean>>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick())).getAction().invoke();
    }

    /**
     * ContentDescription is a list of strings, so List.contains needs one entry equal to
     * description, not a substring; the node must also be clickable. Depth first, the first match
     * wins; null when the subtree has none.
     */
    private static SemanticsNode find(SemanticsNode node, String description) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getContentDescription())
                && node.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).contains(description)
                && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, description);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * An internal device, as FlipboardManager.isInternalBuild reads it: a launcher activity of a "flipboard.internal"
     * package is installed in the host's package manager (its state is shared by every instance). Run by AppTestRunner
     * before the app starts, for a test marked {@link InternalDevice}.
     */
    public static void installInternalTools() {
        // The activity and its MAIN/LAUNCHER filter are both registered, which is what makes it a
        // launcher activity.
        ComponentName tools = new ComponentName("flipboard.internal.tools", "flipboard.internal.tools.ToolsActivity");
        ShadowPackageManager packages = new ShadowPackageManager();
        // IfNotPresent keeps a second call in the same sandbox from adding the activity twice.
        packages.addActivityIfNotPresent(tools);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(tools, launcher);
    }

    /** Taps, in the shown windows, the last Compose button before the text [label] (a comment's options button, laid out before its text), scrolling their lists down until it shows. */
    @SuppressWarnings("unchecked")
    public static void tapButtonBefore(String label) throws Exception {
        // At most 10 rounds; after each round that taps nothing, run(1000) lets the scroll settle
        // and new items compose before the trees are read again.
        for (int scrolls = 0; scrolls < 10; scrolls++, run(1000)) {
            // Holds the last clickable node seen so far in node order, reset each round because
            // nodes() is read afresh.
            SemanticsNode button = null;
            for (SemanticsNode node : nodes()) {
                // Checked before the node itself is taken as a button, so a clickable node holding
                // the label taps the clickable one before it. A label seen before any clickable
                // node is passed over. Example: nodes [options (clickable), "Nice post"] with
                // label "Nice" tap options.
                if (text(node).contains(label) && button != null) {
                    click(button);
                    return;
                }
                if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) button = node;
            }
            // Every scrollable node in every shown window scrolls 300 px down (positive y) each
            // round.
            for (SemanticsNode node : nodes()) {
                if (node.getConfig().contains(SemanticsActions.INSTANCE.getScrollBy())) {
                    ((AccessibilityAction<Function2<Float, Float, Boolean>>) node.getConfig().get(SemanticsActions.INSTANCE.getScrollBy())).getAction().invoke(0f, 300f);
                }
            }
        }
        // The failure lists every node's text after the last scroll.
        List<String> shown = new ArrayList<>();
        for (SemanticsNode node : nodes()) shown.add(text(node));
        throw new AssertionError("no button before " + label + " in " + shown);
    }

    /** Sets the backend's config switch enableVenetia on the stand-in; the app fetches its config again when its network returns. */
    public static void setVenetia(StandIns server, boolean on) throws InterruptedException {
        server.store.data.getAsJsonObject("config").addProperty("enableVenetia", on);
        networkReturns();
        // Waits, up to 30 s, until the app's parsed config holds the new value.
        waitFor(() -> FlipboardSettings.getConfig().getEnableVenetia() == on);
    }

    /** The network comes back, as the system tells the app: what waited for it goes out, and its static files (config.json among them) are fetched again. */
    public static void networkReturns() {
        // Calls each network callback the app registered on the shadow ConnectivityManager
        // directly with the active network; connectivity state itself is not changed.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cm.getActiveNetwork());
    }

    /**
     * The first node, newest window first, whose text contains label, that has a click action and
     * is not marked Disabled; null when there is none.
     */
    private static SemanticsNode button(String label) throws Exception {
        for (SemanticsNode node : nodes()) {
            if (text(node).contains(label) && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())
                    && !node.getConfig().contains(SemanticsProperties.INSTANCE.getDisabled())) return node;
        }
        return null;
    }

    /**
     * Taps the button [label] of a Compose popup (a menu) once it shows, and lets the popup close. The main looper is run task by
     * task meanwhile: while a popup shows, a task is always due at the current time on the main looper (the popup follows its
     * anchor's place on screen frame by frame), so run()'s idleFor never returns.
     */
    public static void tapInPopup(String label) throws Exception {
        // Up to 500 single tasks until the button appears; if it never does, tap below throws.
        for (int i = 0; i < 500 && button(label) == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        tap(label);
        // Then up to 500 more tasks until the button is gone, so the popup has closed; if it is
        // still there, the loop ends without failing.
        for (int i = 0; i < 500 && button(label) != null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }
}
