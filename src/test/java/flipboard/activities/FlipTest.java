/*
 * Flips content into the reader's magazine "Weekend Reading", opened as section
 * flipboard/magazine%2Fm101, and checks the result by reopening that section and reading its card
 * titles. open builds a SectionActivity through SectionLauncher and waits for cards; flipInto taps
 * the flip-sheet row named after the magazine. Flips reach the magazine only after the backend has
 * taken them, so two tests reopen it in a loop for up to 30 seconds. The remaining tests compose a
 * post and a picked page, and check that shared text without a link is refused.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.ItemActionsTest;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.FeedItemView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandIns;

/** Flip a card's story and a link shared from another app into a magazine (through the flip sheet, and through the compose dialog that the config chooses); compose a post and a picked page into one; shared text without a link is refused. */
@RunWith(AppTestRunner.class)
// the compose dialog's test first: the app builds its network service once a process, against the stand-in of that time, and its
// config follows the config.json of the first test's app
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlipTest {
    /**
     * Started fresh for every test and stopped by stopServer.
     */
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        assertTrue(StandInTests.signIn("ava@standin.invalid", "ava-pass-1"));
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    /** Opens the section as a link does, once its cards show. */
    private static Activity open(String sectionId) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId(sectionId).open(from, "test");
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Returns only once at least one card is shown, so titles() never reads an empty,
        // still-loading section.
        waitFor(() -> !StandInTests.shown(section.getWindow().getDecorView(), FeedItemView.class).isEmpty());
        return section;
    }

    private static List<String> titles(Activity section) {
        List<String> out = new ArrayList<>();
        for (FeedItemView card : StandInTests.shown(section.getWindow().getDecorView(), FeedItemView.class)) {
            // One title per card, in view traversal order, which the tests take as the magazine's
            // order.
            out.add(((TextView) card.findViewById(R.id.feedItemTitleText)).getText().toString());
        }
        return out;
    }

    /** Taps the row of the flip sheet that names this magazine. */
    private static void flipInto(Activity activity, String magazine) throws Exception {
        View row = null;
        for (TextView t : StandInTests.shown(activity.getWindow().getDecorView(), TextView.class)) {
            // Only views with the flip sheet's title id count, so a card title with the same text
            // is never taken; if several rows match, the last one wins.
            if (t.getId() == R.id.flip_ui_item_title && magazine.contentEquals(t.getText())) row = t;
        }
        assertNotNull("the flip sheet offers " + magazine, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        run(300);
    }

    @Test
    public void flipACardAndASharedLinkIntoAMagazine() throws Exception {
        // the card's flip button opens the flip sheet with the reader's magazines
        Activity science = open("flipboard/topic%2Fscience");
        String story = titles(science).get(0);
        // The flip button is found by its description on the first card, the one whose title was
        // kept as story.
        ItemActionsTest.tapAction(StandInTests.shown(science.getWindow().getDecorView(), FeedItemView.class).get(0), R.string.flip_to_magazine);
        run(500);
        flipInto(science, "Weekend Reading");

        // a link shared from another app: the share screen offers the same sheet
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Worth a look: https://harbour-news.test/ferries");
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        run(500);
        flipInto(share, "Weekend Reading");

        // the magazine now leads with both (in the order the two flips reached the backend)
        Set<String> both = Set.of("harbour-news.test/ferries", story);
        List<String> weekend = titles(open("flipboard/magazine%2Fm101"));
        // Compares a set of the first two titles because the two flips may land in either order.
        // The loop reopens the magazine until they match or 30 s pass, and the assertion after it
        // makes a timeout fail with the actual titles.
        for (long end = System.currentTimeMillis() + 30_000; !both.equals(new HashSet<>(weekend.subList(0, 2))) && System.currentTimeMillis() < end; ) {
            weekend = titles(open("flipboard/magazine%2Fm101"));
        }
        assertEquals(both, new HashSet<>(weekend.subList(0, 2)));
    }

    @Test
    public void aSharedLinkIsFlippedThroughTheComposeDialog() throws Exception {
        // the backend's switch chooses the compose dialog
        StandInTests.setVenetia(server, true);
        try {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://harbour-news.test/bridges");
            Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
            run(1000);
            // done opens the magazine picker; a magazine picked, its done flips the link and the dialog closes the share screen
            StandInTests.tap(share.getString(R.string.done));
            run(2000);
            StandInTests.tap("Weekend Reading");
            run(1000);
            StandInTests.tap(share.getString(R.string.done));
            waitFor(share::isFinishing);
            assertTrue(share.isFinishing());
        } finally {
            StandInTests.setVenetia(server, false);
        }
        List<String> weekend = titles(open("flipboard/magazine%2Fm101"));
        // Only the first title is polled; the bridges link must lead the magazine.
        for (long end = System.currentTimeMillis() + 30_000; !weekend.get(0).equals("harbour-news.test/bridges") && System.currentTimeMillis() < end; ) {
            weekend = titles(open("flipboard/magazine%2Fm101"));
        }
        assertEquals("harbour-news.test/bridges", weekend.get(0));
    }

    @Test
    public void composeTextAndAPickedPageIntoOwnMagazine() throws Exception {
        // the compose screen as her magazine's cover opens it (its create-flip button)
        FlipboardActivity magazine = (FlipboardActivity) open("flipboard/magazine%2Fm101");
        // Discards the intents the magazine screen started, so the next one read is the compose
        // screen's.
        while (shadowOf(magazine).getNextStartedActivity() != null) { }
        // Calls the compose entry point directly with request code 20035 and a result callback
        // that does nothing.
        app.feed.Navigator.openZenveVik(magazine, null, "flipboard/magazine%2Fm101", 20035, (request, result, data) -> { });
        Intent next = shadowOf(magazine).getNextStartedActivity();
        assertEquals(ZenveVikActivity.class.getName(), next.getComponent().getClassName());
        Activity compose = Robolectric.buildActivity(ZenveVikActivity.class, next).setup().get();
        run(1000);
        ((TextView) compose.findViewById(R.id.flip_compose_text)).setText("Tea at the harbour at six");
        compose.findViewById(R.id.post_button).performClick();
        // Posting text finishes the compose screen; the post is checked later through the
        // magazine.
        waitFor(compose::isFinishing);

        // the page picker: a typed address, loaded, sent with a comment
        Activity compose2 = Robolectric.buildActivity(ZenveVikActivity.class, next).setup().get();
        run(1000);
        compose2.findViewById(R.id.flip_compose_clipboard_photo_layout).performClick();
        // Read as started for a result because the picker answers through setResult, which
        // compose2 then receives.
        Intent pick = shadowOf(compose2).getNextStartedActivityForResult().intent;
        assertEquals(ZenveVikUrlPickerActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(ZenveVikUrlPickerActivity.class, pick).setup().get();
        TextView address = picker.findViewById(R.id.flip_compose_search_entry);
        address.setText("harbour-news.test/tides");
        // Only the key-down event of Enter is dispatched; it loads the typed address.
        address.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        ((TextView) picker.findViewById(R.id.flip_compose_url_comment)).setText("High water at noon");
        picker.findViewById(R.id.flip_compose_url_send_button).performClick();
        waitFor(picker::isFinishing);
        // the picker's OK closes the compose screen too
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to compose2 by hand, because separately built activities
        // are not linked in the test.
        shadowOf(compose2).receiveResult(pick, Activity.RESULT_OK, null);
        assertTrue(compose2.isFinishing());

        List<String> weekend = titles(open("flipboard/magazine%2Fm101"));
        // Newest first: the page sent second leads, and the text post comes after it. This is read
        // once, with no polling.
        assertEquals(List.of("harbour-news.test/tides", "Tea at the harbour at six"), weekend.subList(0, 2));
    }

    @Test
    public void sharedTextWithoutALinkIsRefused() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Remember the ferry times");
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        run(300);
        // Text with no link finishes the share screen during setup, and the screen reports
        // share_error in a toast whose text is read from its custom view.
        assertTrue(share.isFinishing());
        TextView said = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(share.getString(R.string.share_error), said.getText().toString());
    }
}
