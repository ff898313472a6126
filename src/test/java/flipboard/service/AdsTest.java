/*
 * Follows an ad through a section feed against a StandIns server. Setup sets the served config's
 * feed ad pacing to 3 and points the ad base URL at the server. It then runs the launch screen and
 * signs in, in that order, so the app starts with that config. The test opens a section, accepts
 * the privacy notice, and turns pages with flip(), which drives the FlipView's frames by hand. It
 * then checks the server's recorded queries, served ads, impressions, clicks and reports. The
 * query_id and the ad id tie each step to the first query.
 */
package flipboard.service;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.flip.FlipView;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.FeedItemView;
import flipboard.gui.section.item.NativeAdItemView;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** A section feed asks the ad-server stand-in for an ad at the config's pacing, shows it, logs its impression and a tap, and reports it. */
@RunWith(AppTestRunner.class)
public class AdsTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startServer();
        // an ad at most every three pages of a section feed (the config the app fetches at start)
        JsonArray three = new JsonArray();
        three.add(3);
        // The config's adPacing.feed becomes the one-element array [3].
        server.store.data.getAsJsonObject("config").getAsJsonObject("adPacing").add("feed", three);
        // The override is written before LaunchActivity is built, so the app sends its ad traffic
        // to the server.
        AppPreferences.getSharedPreferences().edit().putString("pref_key_flint_base_url_override", server.adUrl).commit();
        FlipboardManager.getInstance().markFirstLaunchDone();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /** Flips to the next page as a swipe does: the pager settles over the frames that follow. */
    private static void flip(FlipView pager) throws InterruptedException {
        // flipToNext only starts the flip. computeScroll is then called by hand on 20 frames, each
        // after 50 ms of queued work, and a final 500 ms lets the new page load.
        pager.flipToNext();
        for (int frame = 0; frame < 20; frame++) {
            run(50);
            pager.computeScroll();
        }
        run(500);
    }

    @Test
    public void sectionFeedShowsTheServersAdAtItsPacingAndLogsImpressionClickAndReport() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/topic%2Fscience").open(from, "test");
        // The intent that SectionLauncher started from the plain activity builds the section
        // screen.
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Waits until at least one feed item is shown before the notice is answered.
        waitFor(() -> !StandInTests.shown(section.getWindow().getDecorView(), FeedItemView.class).isEmpty());
        // the privacy notice the first screen shows a reader in the US: ads wait for it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
        // No ad query may be sent before the notice is accepted.
        assertTrue(server.store.adQueries.isEmpty());

        // the first flip asks for an ad; it is placed three pages on, not before
        FlipView pager = section.findViewById(R.id.section_pager);
        flip(pager);
        // The query is sent asynchronously after the first flip, so the test waits for it.
        waitFor(() -> !server.store.adQueries.isEmpty());
        JsonObject query = server.store.adQueries.get(0);
        // The feed_id carries the section id as opened, still percent-encoded.
        assertEquals("flipboard/topic%2Fscience", query.get("feed_id").getAsString());
        flip(pager);
        flip(pager);
        // Three flips from page 0 land on index 3, the page the pacing allows.
        assertEquals(3, pager.getCurrentItem());
        List<NativeAdItemView> ads = StandInTests.shown(pager, NativeAdItemView.class);
        assertEquals(1, ads.size());
        NativeAdItemView card = ads.get(0);
        View page = card;
        while (page.getParent() != pager) page = (View) page.getParent();
        assertEquals(3, page.getLeft() / pager.getWidth());
        assertEquals("A sponsored pick for Science", ((TextView) card.findViewById(R.id.constructed_native_ad_title)).getText().toString());

        // landing on it logs its impression (with the next query)
        String adId = server.store.adsServed.keySet().iterator().next();
        // The impression value joins the query id, the ad id and "impression" with colons, for
        // example "q5:ad1:impression".
        String impression = query.get("query_id").getAsString() + ":" + adId + ":impression";
        waitFor(() -> server.store.adImpressions.stream().anyMatch(i -> i.has("impression_value") && impression.equals(i.get("impression_value").getAsString())));
        // Repeats the wait's condition, so the test fails here if it never held.
        assertTrue(server.store.adImpressions.stream().anyMatch(i -> i.has("impression_value") && impression.equals(i.get("impression_value").getAsString())));

        // a tap logs the click and opens the ad's page
        card.performClick();
        waitFor(() -> !server.store.adClicks.isEmpty());
        assertEquals(new JsonPrimitive(adId), server.store.adClicks.get(0).get("ad"));
        Intent opened = shadowOf(section).getNextStartedActivity();
        // The opened page must be the server's landing path for this ad id.
        assertEquals(server.adUrl + "/landing/" + adId, opened.getStringExtra("detail_open_url"));

        // its overflow button reports it to the backend, under the query that served it
        card.findViewById(R.id.constructed_native_ad_overflow_button).performClick();
        run(300);
        for (TextView row : StandInTests.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            // Clicks the parent of the action-list row titled "Report ad deceptive" in the sheet
            // the overflow button opened.
            if (row.getId() == R.id.action_list_item_title && "Report ad deceptive".contentEquals(row.getText())) ((View) row.getParent()).performClick();
        }
        run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.store.adReports.isEmpty());
        JsonObject report = server.store.adReports.get(0);
        // The report's queryId lacks the "q" that query_id carries, so "q" is prepended: a queryId
        // of "5" matches a query_id of "q5".
        assertEquals(query.get("query_id").getAsString(), "q" + report.get("queryId").getAsString());
        assertEquals("deceptive", report.get("type").getAsString());
    }
}
