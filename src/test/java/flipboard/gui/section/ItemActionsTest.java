package flipboard.gui.section;

import static flipboard.app.StandInTests.run;
import static flipboard.app.StandInTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.R;
import flipboard.activities.SectionActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.server.StandIns;

/** Item actions from a card's action bar and its overflow sheet, signed in as a catalog user. */
@RunWith(AppTestRunner.class)
public class ItemActionsTest {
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

    /** Opens the section as a link does and returns the card showing [title] (the first card when null). */
    static FeedItemView openCard(String sectionId, String title) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId(sectionId).open(from, "test");
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        FeedItemView[] card = new FeedItemView[1];
        waitFor(() -> {
            for (FeedItemView c : StandInTests.shown(section.getWindow().getDecorView(), FeedItemView.class)) {
                TextView t = c.findViewById(R.id.feedItemTitleText);
                if (title == null || title.contentEquals(t.getText())) card[0] = c;
                if (card[0] != null) return true;
            }
            return false;
        });
        assertNotNull("the card is shown", card[0]);
        return card[0];
    }

    /** Taps the card's core action with this description. */
    public static void tapAction(View card, int descriptionId) {
        StandInTests.tap((CoreActionsBar) card.findViewById(R.id.item_action_bar_core_actions), card.getContext().getString(descriptionId));
    }

    /** Opens the card's overflow sheet and taps its row with this text. */
    static void tapOverflowRow(View card, String row) throws Exception {
        card.findViewById(R.id.item_action_bar_more_button).performClick();
        run(300);
        tapSheetRow(row);
    }

    /** Taps the row with this text in the sheet shown last. */
    static void tapSheetRow(String row) throws Exception {
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder rows = new StringBuilder();
        for (TextView t : StandInTests.shown(sheet, TextView.class)) {
            rows.append(t.getText()).append(';');
            if (t.getId() == R.id.action_list_item_title && row.contentEquals(t.getText())) {
                ((View) t.getParent()).performClick();
                run(300);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows);
    }

    /** True when the card's action bar draws a pixel of this colour (the like icons are solid squares). */
    private static boolean barShows(View card, int color) {
        View bar = card.findViewById(R.id.item_action_bar_core_actions);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) == color) return true;
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void likeUnlikeAndMuteTheAuthorFromACard() throws Exception {
        int likedIcon = 0xFF1E88E5; // ic_core_like_active
        // Ben's newest post leads the science topic
        String post = server.store.post("1002", "Night trains are back on the coast line", "science");
        FeedItemView card = openCard("flipboard/topic%2Fscience", "Night trains are back on the coast line");
        FeedItem item = card.getItem();
        assertEquals(post, item.getId());

        tapAction(card, R.string.flip_button_clicked_like);
        waitFor(() -> server.store.liked("1001").contains(post));
        assertEquals(List.of(post), server.store.liked("1001"));
        assertTrue(item.isLiked());
        waitFor(() -> barShows(card, likedIcon));
        assertTrue("a liked story shows the active like icon", barShows(card, likedIcon));
        // tapped again, the like is taken back
        tapAction(card, R.string.flip_button_clicked_like);
        waitFor(() -> server.store.liked("1001").isEmpty());
        assertTrue(server.store.liked("1001").isEmpty());
        waitFor(() -> !barShows(card, likedIcon));
        assertFalse("an unliked story doesn't", barShows(card, likedIcon));

        // the overflow sheet mutes the post's author; the muted author is kept in the state synced to the backend
        tapOverflowRow(card, "Mute Ben Okafor");
        assertTrue(FlipboardManager.getInstance().getCurrentUser().isAuthorMuted("1002"));
        waitFor(() -> String.valueOf(server.store.state("1001")).contains("\"authorID\":\"1002\""));
        assertTrue(server.store.state("1001").contains("\"authorID\":\"1002\""));
    }

    @Test
    public void reportAStoryAndPinOneInOwnMagazine() throws Exception {
        // a report confirmed from the overflow's report sheet is filed with the backend
        FeedItemView card = openCard("flipboard/topic%2Fscience", null);
        tapOverflowRow(card, "Report");
        tapSheetRow("Report offensive");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.store.flags.isEmpty());
        assertEquals(card.getItem().getId(), server.store.flags.get(0).get("oid").getAsString());

        // in her own magazine a story is pinned to its top, then unpinned
        FeedItemView story = openCard("flipboard/magazine%2Fm101", "Bread with four ingredients");
        tapOverflowRow(story, "Pin");
        waitFor(() -> story.getItem().getPinned());
        FeedItemView first = openCard("flipboard/magazine%2Fm101", null);
        assertEquals("Bread with four ingredients", first.getItem().getTitle());
        assertTrue(first.getItem().getPinned());
        tapOverflowRow(first, "Unpin");
        waitFor(() -> !first.getItem().getPinned());
        assertEquals("A plain guide to home networks", openCard("flipboard/magazine%2Fm101", null).getItem().getTitle());
    }

    @Test
    public void onlyEditorsOfAMagazineMayPin() throws Exception {
        // Ben's magazine: she may report its stories but not pin them
        FeedItemView card = openCard("flipboard/magazine%2Fm102", null);
        card.findViewById(R.id.item_action_bar_more_button).performClick();
        run(300);
        List<String> rows = new ArrayList<>();
        for (TextView t : StandInTests.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            if (t.getId() == R.id.action_list_item_title) rows.add(t.getText().toString());
        }
        assertTrue(rows.toString(), rows.contains("Report") && !rows.contains("Pin") && !rows.contains("Remove from magazine"));
    }

    @Test
    public void muteADomainFromACardAndUndoIt() throws Exception {
        FeedItemView card = openCard("flipboard/topic%2Fscience", "Counting birds by their songs");
        String domain = card.getItem().getSourceDomain();
        tapOverflowRow(card, "Mute " + domain);
        assertTrue(mutedDomains().contains(domain));
        // the confirmation's undo unmutes it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(300);
        assertFalse(mutedDomains().contains(domain));
    }

    private static List<String> mutedDomains() {
        return FlipboardManager.getInstance().getCurrentUser().getUserState().state.data.mutedSourceDomains;
    }

    @Test
    public void shareACardToAnAppWithTheBackendsShortLink() throws Exception {
        // a messaging app that takes shared text
        ComponentName messages = new ComponentName("com.google.android.apps.messaging", "com.google.android.apps.messaging.ShareIntentActivity");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        apps.addActivityIfNotPresent(messages).nonLocalizedLabel = "Messages";
        apps.addIntentFilterForActivity(messages, send);

        // the card's share lists it in the screen's share sheet; picked, it gets the story's short link
        FeedItemView card = openCard("flipboard/topic%2Fscience", "Counting birds by their songs");
        tapAction(card, R.string.share);
        run(300);
        TextView row = null;
        for (TextView t : StandInTests.shown(card.getRootView(), TextView.class)) if ("Messages".contentEquals(t.getText())) row = t;
        assertNotNull("the app is listed", row);
        ((View) row.getParent()).performClick();
        Intent[] sent = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND.equals(next.getAction())) sent[0] = next;
            return sent[0] != null;
        });
        assertEquals(messages.getPackageName(), sent[0].getPackage());
        // shared from a topic, the text holds both the story's short link and the topic's
        String text = sent[0].getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(text, 2, text.split(java.util.regex.Pattern.quote(server.flapUrl + "/s/"), -1).length - 1);
    }

    @Test
    public void saveAStorysImage() throws Exception {
        FeedItemView card = openCard("flipboard/topic%2Fscience", "Counting birds by their songs");
        ShadowContentResolver gallery = shadowOf(FlipboardManager.getInstance().getContext().getContentResolver());
        tapOverflowRow(card, "Save image");
        // the picture gets a new row in the device's gallery, which is published (no longer pending) once it is written
        waitFor(() -> !gallery.getUpdateStatements().isEmpty());
        assertEquals("image/png", gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(Integer.valueOf(0), gallery.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }
}
