/*
 * Places a medium widget through Robolectric's AppWidgetManager shadow after signing in. It waits
 * for the cover section to load and sends the refresh broadcast for that widget id. It then checks
 * that the heading shows the first cover story. Next it presses the next button and waits for the
 * heading to change. Last it taps the widget and expects a DetailActivity marked as opened from
 * the widget. heading() reads the text from the widget's current views each time it is called.
 */
package flipboard.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.R;
import flipboard.activities.DetailActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import stubs.server.StandIns;

/** A placed widget shows an item of the user's cover stories, steps to the next one, and a tap opens the item. */
@RunWith(AppTestRunner.class)
public class WidgetTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    @Test
    public void theWidgetShowsStepsAndOpensTheCoverStories() throws Exception {
        server = StandInTests.startOnboarded();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Creates the widget with the medium layout and returns its id, which the refresh
        // broadcast and every view lookup use.
        int id = widgets.createWidget(FlipboardWidgetProvider.class, R.layout.view_widget_medium);
        // the first update finds no items yet and asks the section to load them
        Section cover = FlipboardManager.getInstance().getCurrentUser().getCoverSection();
        // Waits until the cover section holds items and has stopped loading, so the refresh below
        // has a story to show.
        StandInTests.waitFor(() -> !cover.getItems().isEmpty() && !cover.isInProgress());
        // The refresh is sent only to FlipboardWidgetProvider, carrying this widget's id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FeedWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH.getKeyValue())
                .setClass(RuntimeEnvironment.getApplication(), FlipboardWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // the views are pushed once the story's image has loaded (or failed)
        String first = cover.getItems().get(0).getTitle();
        StandInTests.waitFor(() -> first.equals(heading(widgets, id)));
        assertEquals(first, heading(widgets, id));

        widgets.getViewFor(id).findViewById(R.id.view_widget_next_button).performClick();
        // The next button moves the widget to a different story, so the heading must change.
        StandInTests.waitFor(() -> !first.equals(heading(widgets, id)));
        assertNotEquals(first, heading(widgets, id));
        View widget = widgets.getViewFor(id);

        // Drains earlier recorded starts, so the next intent read comes from the tap.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        widget.findViewById(R.id.view_widget_layout).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        // The extra marks the detail screen as opened from the widget. It reads false when the
        // extra is absent.
        assertTrue(opened.getBooleanExtra("extra_opened_from_widget", false));
    }

    private static String heading(ShadowAppWidgetManager widgets, int id) {
        // Reads the heading from the views most recently pushed to this widget id.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.view_widget_heading_text)).getText().toString();
    }
}
