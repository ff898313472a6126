/*
 * Drives the settings screen under Robolectric against a local StandIns server, which is started
 * already onboarded before each test and stopped after it. Each test builds FLPreferenceActivity
 * and lets queued work settle with run. It then finds rows by their visible title through row(),
 * which scrolls the list one position at a time and gathers the TextViews on screen through
 * shownTexts. tap() clicks a row and waits again. The tests open the widget and notifications
 * screens, check the internal-device sections and the Labs flag, and file an issue report whose
 * summary and screenshot must reach the server's tracker store.
 */
package flipboard.preference;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.settings2.FeatureFlagsFragment;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.InternalDevice;
import flipboard.app.StandInTests;
import flipboard.jira.ReportIssueActivity;
import flipboard.service.FlipboardManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.StandIns;

/** The settings screen lists its sections and opens the screens its rows name; an internal device's tools. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Replaced in startApp before each test and passed to StandInTests.stop after it. The report
     * test also reads its trackerUrl and its store.
     */
    private StandIns server;

    @Before
    public void startApp() throws Exception {
        server = StandInTests.startOnboarded();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /**
     * Depth-first walk that appends every shown TextView to out in layout order. It returns the
     * same list, so callers can pass a new one inline. isShown is false under a hidden parent, so
     * such subtrees add nothing.
     */
    private static List<TextView> shownTexts(View view, List<TextView> out) {
        if (view instanceof TextView && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** The row with this title, scrolled to as a reader scrolls the list. */
    private static TextView row(FLPreferenceActivity settings, String title) {
        // Takes the first shown RecyclerView in the window as the settings list.
        RecyclerView list = StandInTests.shown(settings.getWindow().getDecorView(), RecyclerView.class).get(0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Idling the main looper for 20 ms after each scroll lets the list bind and lay out
            // the rows near position i before they are searched. A title at position 7 is found on
            // the eighth scroll-and-idle pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (TextView t : shownTexts(list, new ArrayList<>())) if (t.getText().toString().equals(title)) return t;
        }
        // Reached only after every adapter position has been scrolled to with no match, so the
        // failure names the missing title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void settingsOpensTheScreensItsRowsName() throws Exception {
        FLPreferenceActivity settings = Robolectric.buildActivity(FLPreferenceActivity.class).setup().get();
        // One second of queued work lets the list fill before any row is searched.
        run(1000);
        String widget = settings.getString(app.R.string.widget);
        TextView widgetRow = row(settings, widget);
        ((View) widgetRow.getParent().getParent()).performClick();
        run(1000);
        // Opening a sub-screen adds a back-stack entry, so a count above zero shows that the
        // widget screen was pushed.
        assertTrue("the widget screen is pushed", settings.getSupportFragmentManager().getBackStackEntryCount() > 0);
        assertEquals("the toolbar names the screen shown", widget, ((Toolbar) settings.findViewById(app.R.id.toolbar)).getTitle().toString());
    }

    private static void tap(FLPreferenceActivity settings, String title) throws InterruptedException {
        ((View) row(settings, title).getParent().getParent()).performClick();
        run(1000);
    }

    @Test
    public void pushRowOpensTheNotificationsScreen() throws Exception {
        // The assertion fails the test at once if signing in reports false.
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        FLPreferenceActivity settings = Robolectric.buildActivity(FLPreferenceActivity.class).setup().get();
        run(1000);
        tap(settings, settings.getString(app.R.string.settings_notifications));
        // the config's push settings, titled by the backend's strings (by their keys until those are loaded)
        row(settings, FlipboardManager.getInstance().getInternalString("push_top_stories"));
        row(settings, FlipboardManager.getInstance().getInternalString("push_new_followers"));
    }

    @Test
    @InternalDevice
    public void anInternalDeviceListsTheInternalToolsAndKeepsALabsSwitch() throws Exception {
        FLPreferenceActivity settings = Robolectric.buildActivity(FLPreferenceActivity.class).setup().get();
        run(1000);
        // row() throws when a title is absent, so this loop is itself the check that all five
        // sections are listed.
        for (String title : List.of("Tools", "Edu & Hints", "Ads", "Experiments", "Debug Logs")) row(settings, title);
        tap(settings, "Labs");
        tap(settings, "Enable magazine subscriptions");
        // Tapping the Labs row and then the flag row must leave the flag's static reader returning
        // true.
        assertTrue(FeatureFlagsFragment.Companion.isMagazineSubscriptionsEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @InternalDevice
    public void anIssueReportedOnAnInternalDeviceReachesTheTrackerWithItsScreenshot() throws Exception {
        // The tracker base URL points at the server before the activity is built, so the report is
        // sent there.
        FlipboardManager.getInstance().getPreferences().edit().putString("pref_key_tracker_base_url_override", server.trackerUrl).commit();
        FLPreferenceActivity settings = Robolectric.buildActivity(FLPreferenceActivity.class).setup().get();
        run(1000);
        // volume down twice: the report screen, with a screenshot of this one
        for (int i = 0; i < 2; i++) settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        run(1000);
        // Robolectric records every activity started. This loop drains the recorded intents until
        // one names ReportIssueActivity.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(ReportIssueActivity.class.getName())) intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReportIssueActivity.class.getName(), intent.getComponent().getClassName());
        // The report screen is built from the intent that the volume keys started.
        ReportIssueActivity report = Robolectric.buildActivity(ReportIssueActivity.class, intent).setup().get();
        AutoCompleteTextView reporter = report.findViewById(app.R.id.report_issue_reporter);
        reporter.setText("ava");
        // Reporter suggestions arrive asynchronously. Once the adapter has an entry, the first one
        // is chosen by calling the item-click listener directly, as a tap on it would.
        StandInTests.waitFor(() -> reporter.getAdapter() != null && reporter.getAdapter().getCount() > 0);
        reporter.getOnItemClickListener().onItemClick(null, reporter, 0, 0);
        AutoCompleteTextView area = report.findViewById(app.R.id.report_issue_area);
        area.getOnItemClickListener().onItemClick(null, area, 0, 0);
        ((TextView) report.findViewById(app.R.id.report_issue_summary)).setText("The cover story shows twice");
        ((TextView) report.findViewById(app.R.id.report_issue_description)).setText("Seen on the home screen after a refresh.");
        report.findViewById(app.R.id.report_issue_send).performClick();
        // Polls for an attachment filed under FL-1, reading the map inside the store's monitor.
        StandInTests.waitFor(() -> {
            synchronized (server.store) { // the tracker stand-in answers under this lock
                return server.store.issueAttachments.containsKey("FL-1");
            }
        });
        assertEquals("The cover story shows twice", server.store.issues.get("FL-1").getAsJsonObject("fields").get("summary").getAsString());
        // The screenshot must be stored as a non-empty screenshot.jpg.
        assertTrue("the screenshot is attached", server.store.issueAttachments.get("FL-1").get("screenshot.jpg").length > 0);
    }
}
