/*
 * Follows the TV link through FlipboardUrlHandler to FlipboardTvActivity and checks the group
 * headers and the video carousel for the signed-in reader. It then drives the taps: a video opens
 * TvVideoActivity, a group's view-all opens its section, and the local tile opens
 * FlipboardLocalTvActivity. A second picker launch confirms the saved channel choice. Started
 * activities are read through next(), which takes one intent from the application's queue per
 * call, so the queue is drained before the link opens. texts and strings read only the shown
 * views, in the order StandInTests.shown returns them.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardUrlHandler;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StandIns;

/** The app's TV link opens the TV home: its groups show the stand-in's videos of the sections the reader follows, and a tap opens what it names. */
@RunWith(AppTestRunner.class)
public class TvHomeTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    private static List<TextView> texts(Activity a, int id) {
        return StandInTests.shown(a.getWindow().getDecorView(), TextView.class).stream().filter(t -> t.getId() == id).collect(Collectors.toList());
    }

    private static List<String> strings(Activity a, int id) {
        return texts(a, id).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /**
     * Returns null once no more started activities are queued.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theTvHomeShowsTheFollowedSectionsVideosAndOpensThem() throws Exception {
        server = StandInTests.startOnboarded();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        // Drains the intents left by sign-in, so the next intent read is the one the TV link
        // starts.
        while (next() != null) { }
        // Only setup is needed; the handler's result is the TV activity intent read just below.
        Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showflipboardtvhome"))).setup();
        Intent open = next();
        assertEquals(FlipboardTvActivity.class.getName(), open.getComponent().getClassName());
        Activity tv = Robolectric.buildActivity(FlipboardTvActivity.class, open).setup().get();
        // Waits for the first carousel title, then runs the looper 300 ms more so the rest of the
        // screen binds.
        StandInTests.waitFor(() -> !texts(tv, R.id.flipboard_tv_home_item_carousel_title).isEmpty());
        run(300);

        // Only the first three headers are compared; any groups beyond them are not checked.
        assertEquals(List.of("Travel", "Food", tv.getString(R.string.tv_group_categories)), strings(tv, R.id.flipboard_tv_home_group_header_title).subList(0, 3));
        assertEquals(List.of("Maps drawn for walkers", "Sharpening a kitchen knife at home"), strings(tv, R.id.flipboard_tv_home_item_carousel_title));

        // a video plays in the app's player; a group's link opens its section
        clickable(texts(tv, R.id.flipboard_tv_home_item_carousel_title).get(0)).performClick();
        assertEquals(TvVideoActivity.class.getName(), next().getComponent().getClassName());
        // findViewById returns the first matching view, so this is the first group's view-all, and
        // that group is travel.
        tv.findViewById(R.id.flipboard_tv_home_group_header_view_all).performClick();
        Intent travel = next();
        assertEquals(SectionActivity.class.getName(), travel.getComponent().getClassName());
        assertEquals("flipboard/topic%2Ftravel", travel.getStringExtra("extra_section_id"));

        // the guide's tiles: the categories with videos, the local channel, the publishers
        RecyclerView list = tv.findViewById(R.id.recyclerview);
        // Scrolls to the last adapter position so the guide's tiles at the end get bound; run(300)
        // lets that layout happen.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        run(300);
        assertEquals(List.of("Open Road Review", "Kitchen Table", "Morning Ledger"), strings(tv, R.id.publisher_grid_title));
        // Finds the local tile by its text; get() fails the test if no shown text matches.
        TextView local = StandInTests.shown(list, TextView.class).stream().filter(t -> t.getText().toString().equals("Local")).findFirst().get();
        clickable(local).performClick();
        Intent picker = next();
        assertEquals(FlipboardLocalTvActivity.class.getName(), picker.getComponent().getClassName());

        // the local picker: the nearest channel is checked; the one picked is saved, opened, and checked next time
        Activity channels = Robolectric.buildActivity(FlipboardLocalTvActivity.class, picker).setup().get();
        StandInTests.waitFor(() -> listOf(channels).getAdapter() != null);
        ListView choices = listOf(channels);
        // Two channels are listed, and position 0 is checked before any choice is made.
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals(0, choices.getCheckedItemPosition());
        // Clicks the second row, position 1 with id 1, which starts its section and finishes the
        // picker.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Intent picked = next();
        assertEquals(SectionActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals("flipboard/source%2Fopen-road", picked.getStringExtra("extra_section_id"));
        assertTrue(channels.isFinishing());
        // Rebuilds the picker from the same intent; position 1 now being checked shows the choice
        // was saved.
        Activity again = Robolectric.buildActivity(FlipboardLocalTvActivity.class, picker).setup().get();
        StandInTests.waitFor(() -> listOf(again).getAdapter() != null);
        assertEquals(1, listOf(again).getCheckedItemPosition());
    }

    /**
     * The picker's content root holds the ListView as its first child.
     */
    private static ListView listOf(Activity a) {
        return (ListView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The view or one of its ancestors must have a click listener; the loop returns the nearest
     * one, starting with the view itself.
     */
    private static View clickable(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }
}
