/*
 * Checks the view history from end to end. Articles opened from the home screen become rows that
 * ViewHistoryActivity lists newest first, filters by title and clears. A second test writes rows
 * straight into the view_history table to check that only the configured number of rows is kept.
 * @Before signs in and drains the started intents, so each getNextStartedActivity belongs to the
 * step just taken.
 */
package flipboard.history;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.sqlite.db.SupportSQLiteDatabase;
import app.R;
import flipboard.activities.DetailActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.model.FeedItem;
import flipboard.service.AppPreferences;
import flipboard.service.FlipboardSettings;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** The articles a reader opens are kept in her view history, which the profile's history button opens: listed, searched, cleared;
 * the history keeps the newest of them up to the count the backend's config names. */
@RunWith(AppTestRunner.class)
public class ViewHistoryTest {
    private StandIns server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /** The titles the history screen lists. */
    private static List<String> listed(Activity history) {
        List<String> titles = new ArrayList<>();
        for (TextView t : StandInTests.shown(history.getWindow().getDecorView(), TextView.class)) {
            // Only rows with android.R.id.text1 count, so other texts on the screen are ignored.
            if (t.getId() == android.R.id.text1) titles.add(t.getText().toString());
        }
        return titles;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openedArticlesAreListedSearchedAndCleared() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity home = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // The loop below needs at least two cover-story titles on screen.
        waitFor(() -> StandInTests.shown(home.getWindow().getDecorView(), TextView.class).stream().filter(t -> t.getId() == R.id.feedItemTitleText).count() >= 2);

        // she opens her first two cover stories
        List<String> opened = new ArrayList<>();
        for (TextView title : StandInTests.shown(home.getWindow().getDecorView(), TextView.class)) {
            // Skips rather than breaks, so nothing more is opened once two articles are open.
            if (title.getId() != R.id.feedItemTitleText || opened.size() == 2) continue;
            View card = title;
            while (!(card.getTag() instanceof FeedItem && card.hasOnClickListeners())) card = (View) card.getParent();
            card.performClick();
            Intent detail = shadowOf(app).getNextStartedActivity();
            assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
            Robolectric.buildActivity(DetailActivity.class, detail).setup();
            run(1000);
            // Without this pause both visits could share one second, and the newest-first order
            // checked below would not be certain.
            Thread.sleep(1000); // the history keeps times in whole seconds
            opened.add(title.getText().toString());
        }
        assertEquals(2, opened.size());

        // the profile tab's history button opens the history: both articles, the later one first
        ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(4).performClick();
        run(1000);
        home.findViewById(R.id.profile_header_view_history).performClick();
        ActivityController<ViewHistoryActivity> controller = Robolectric.buildActivity(ViewHistoryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewHistoryActivity history = controller.get();
        waitFor(() -> listed(history).size() == 2);
        assertEquals(List.of(opened.get(1), opened.get(0)), listed(history));

        // searching a title lists that article alone
        history.findViewById(R.id.view_history_action_bar_search_button).performClick();
        ((TextView) history.findViewById(R.id.view_history_action_bar_search_edit_text)).setText(opened.get(0));
        waitFor(() -> listed(history).size() == 1);
        assertEquals(List.of(opened.get(0)), listed(history));

        // back closes the search; clear, confirmed, empties the history, also when the screen is shown again
        history.onBackPressed();
        waitFor(() -> listed(history).size() == 2);
        history.findViewById(R.id.view_history_action_bar_clear_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        assertEquals(List.of(), listed(history));
        // The preference turning false shows the clear reached storage; its default of true keeps
        // the wait going while the key is unset.
        waitFor(() -> !AppPreferences.getSharedPreferences().getBoolean("view_history_has_items", true));
        // Pausing and resuming makes the screen show its list again, which must still be empty.
        controller.pause().resume();
        run(1000);
        assertEquals(List.of(), listed(history));
    }

    @Test
    public void historyKeepsItsNewestEntriesUpToTheConfiguredCount() throws Exception {
        // The config arrives from the backend, so the test waits for a positive count.
        waitFor(() -> FlipboardSettings.getConfig().getHistoryMaxItemCount() > 0);
        int max = FlipboardSettings.getConfig().getHistoryMaxItemCount();
        SupportSQLiteDatabase db = ViewHistoryDatabase.Companion.getInstance().getOpenHelper().getWritableDatabase();
        for (int i = 1; i <= max + 1; i++) {
            // Rows get times 1 to max+1, so item-1 is the oldest.
            db.execSQL("INSERT INTO view_history (id, time_viewed, valid_item, item_type) VALUES (?, ?, '', '')", new Object[] {"item-" + i, i});
        }
        try (Cursor rows = db.query("SELECT COUNT(*), MIN(time_viewed) FROM view_history")) {
            rows.moveToFirst();
            assertEquals("rows kept", max, rows.getInt(0));
            // With max 3, times 1 to 4 are inserted, time 1 is dropped, and 2 is the smallest time
            // left.
            assertEquals("the oldest is dropped", 2, rows.getLong(1));
        } finally {
            // Runs even when an assertion fails.
            db.execSQL("DELETE FROM view_history"); // the database outlives the test within this class's process
        }
    }
}
