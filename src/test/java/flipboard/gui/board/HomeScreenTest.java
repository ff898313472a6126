/*
 * Checks the signed-in home screen from end to end under Robolectric. @Before starts an onboarded
 * StandIns server, signs in and drains the started intents, so the test's first
 * getNextStartedActivity is the one LaunchActivity queues. The test builds the home activity from
 * that intent, matches the shown cover-story titles against the server's article data, taps a
 * topic board and looks for its page in the carousel, then walks the bottom navigation tabs. The
 * two recursive view walkers do all the searching of the view tree.
 */
package flipboard.gui.board;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;
import app.R;
import app.feed.SignInFlow;
import com.google.gson.JsonElement;
import flipboard.activities.LaunchActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** The home screen of a signed-in reader: her cover stories, a board made from a topic, the bottom navigation. */
@RunWith(AppTestRunner.class)
public class HomeScreenTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
        // Empties the queue of intents the sign-in started; without it, the intent read in the
        // test could be an older one and the wrong activity would be built.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /**
     * Depth-first walk that appends each shown TextView with this id to [out] and returns that
     * same list; views that fail isShown are left out.
     */
    private static List<TextView> texts(View view, int id, List<TextView> out) {
        if (view instanceof TextView && view.getId() == id && view.isShown()) out.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), id, out);
        return out;
    }

    /**
     * Unlike texts, this keeps the text of every TextView, shown or hidden, with any id, in tree
     * order.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void coverStoriesBoardsAndTabs() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class to build is read from the intent LaunchActivity started, so the test does not
        // name the home activity itself.
        Activity home = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        run(4000);
        View root = home.getWindow().getDecorView();

        // her cover stories: the stand-in's articles on the topics she follows
        Set<String> followed = new HashSet<>();
        for (JsonElement a : server.store.data.getAsJsonArray("articles")) {
            // The topics array is tested as JSON text, so the quotes around each name keep a
            // longer topic containing that word from matching.
            String topics = a.getAsJsonObject().getAsJsonArray("topics").toString();
            if (topics.contains("\"technology\"") || topics.contains("\"food\"") || topics.contains("\"travel\"")) followed.add(a.getAsJsonObject().get("title").getAsString());
        }
        List<String> titles = new ArrayList<>();
        for (TextView t : texts(root, R.id.feedItemTitleText, new ArrayList<>())) titles.add(t.getText().toString());
        assertFalse(titles.isEmpty());
        // The emptiness check above keeps containsAll from passing trivially on an empty list.
        assertTrue(titles + " from her topics", followed.containsAll(titles));

        // the board creator's page offers topics; picking one adds it to her home as a page
        List<TextView> boards = texts(root, R.id.board_title, new ArrayList<>());
        TextView science = null;
        // The last board titled exactly "Science" is kept; if there is none, science stays null
        // and the click below throws.
        for (TextView b : boards) if (b.getText().toString().equals("Science")) science = b;
        ((View) science.getParent()).performClick();
        run(3000);
        List<String> pages = new ArrayList<>();
        collectTexts(home.findViewById(R.id.home_carousel_title_slider), pages);
        // The carousel shows page titles upper-cased.
        assertTrue(pages + " has the new board", pages.contains("SCIENCE"));

        // the bottom navigation switches the screen's pages
        ViewGroup tabs = home.findViewById(R.id.bottom_nav_ui_bottom_nav);
        ViewFlipper flipper = home.findViewById(R.id.bottom_nav_ui_view_flipper);
        // Tab i must show flipper child i, so the tab order and the flipper's child order have to
        // agree.
        assertEquals(5, tabs.getChildCount());
        for (int tab = 1; tab < 5; tab++) {
            tabs.getChildAt(tab).performClick();
            run(1000);
            assertEquals(tab, flipper.getDisplayedChild());
        }
        // Tab 0 is tapped last, after the other tabs, so the check proves switching back and not
        // just the start state.
        tabs.getChildAt(0).performClick();
        run(500);
        assertEquals(0, flipper.getDisplayedChild());
    }
}
