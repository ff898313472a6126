/*
 * Tests comments on an item in both screens the config can choose, calling the test server
 * directly over HTTP to act as other users. Setup starts a server, turns off the user
 * communications API in its config, points the app's base URL preference at it, runs the launch
 * activity and signs in, so each test starts signed in as user 1001. openComments and tapComments
 * open a magazine section and click a known story's attribution. rows, texts and tapAction read
 * and act on the laid-out comment list by row text, and send types and posts a comment. The local
 * run idles the main looper in 100 ms steps with short real sleeps between them.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import app.feed.SignInFlow;
import com.google.gson.JsonParser;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** The comments on an item (the classic comments screen, or the comment sheet, as the config chooses), against the stand-in backend. */
@RunWith(AppTestRunner.class)
// the sheet's test first: the app's config follows the config.json of the first test's app
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentsTest {
    private StandIns server;

    @Before
    public void signIn() throws Exception {
        server = StandIns.start(0);
        // the config the app fetches at start: the toxic-comment warning is the screen's own dialog, not a message fetched from the backend
        server.store.data.getAsJsonObject("config").addProperty("disableUserCommsApi", true);
        // commit writes the override synchronously, so the launch activity built next already
        // reads the test server's URL.
        FlipboardManager.getInstance().getPreferences().edit().putString("pref_key_flap_base_url_override", server.flapUrl).commit();
        FlipboardManager.getInstance().markFirstLaunchDone();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
    }

    @After
    public void stopServer() throws Exception { StandInTests.stop(server); }

    private static void run(long millis) throws InterruptedException {
        // Each step idles 100 ms of looper clock, then sleeps 20 ms of real time so replies from
        // real network threads can arrive; run(2000) makes 20 steps, about 400 ms of wall time.
        for (long t = 0; t < millis; t += 100, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Pre-order, depth-first walk that adds every view of the type, the root included, to the
     * caller's list, which is then returned.
     */
    private static <T extends View> List<T> collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    /** Opens the magazine "Rails and Routes" and taps the attribution of its story a11, as a reader opens its comments. */
    private static CommentsActivity openComments() throws Exception {
        Activity section = tapComments();
        // The attribution click only records a started intent on the section; the comments
        // activity is built from it here.
        Intent next = shadowOf(section).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), next.getComponent().getClassName());
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, next).setup().get();
        run(2000);
        return comments;
    }

    private static Activity tapComments() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/magazine%2Fm102").open(from, "test");
        Activity section = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Looper time for the section's feed to load, so the title views exist before the search.
        run(4000);
        for (TextView t : collect(section.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Title and attribution are siblings, so the attribution is reached through the
            // title's parent; every title matching the text gets clicked.
            if (t.getId() == R.id.feedItemTitleText && t.getText().toString().equals("The night train comes back")) ((View) t.getParent()).findViewById(R.id.feedItemSmallAttribution).performClick();
        }
        return section;
    }

    /** A request to the stand-in as another user's app makes it. */
    private String get(String path) throws Exception {
        // A plain GET with the user id in the query, bypassing the app; the whole body is decoded
        // as UTF-8.
        try (InputStream in = new URL(server.flapUrl + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The comment rows' texts (the list laid out tall enough for all of them). */
    private static List<TextView> rows(CommentsActivity comments) {
        RecyclerView list = comments.commentsView.getCommentaryRecyclerView();
        // An exact 1080 by 20000 pixel measure lays out every row instead of the few a screen
        // would show, so collect sees all of them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<TextView> out = collect(list, TextView.class, new ArrayList<>());
        // Only comment body views stay, dropping the other texts in each row.
        out.removeIf(t -> t.getId() != R.id.comment_text_view);
        return out;
    }

    private static List<String> texts(CommentsActivity comments) {
        return rows(comments).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    /** Taps the reply action of the row showing [text], or its options and then the option [option]. */
    private static void tapAction(CommentsActivity comments, String text, boolean reply, int... option) throws InterruptedException {
        // The row is found by its index in texts, and its actions view is a sibling under the same
        // parent. The first clickable span is used as reply and the last as options.
        TextView actions = ((View) rows(comments).get(texts(comments).indexOf(text)).getParent()).findViewById(R.id.comment_actions_text_view);
        ClickableSpan[] spans = ((Spanned) actions.getText()).getSpans(0, actions.length(), ClickableSpan.class);
        spans[reply ? 0 : spans.length - 1].onClick(actions);
        run(500);
        // option[0] is read only when reply is false, as the position clicked in the options list
        // dialog.
        if (!reply) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option[0], option[0]);
        run(500);
    }

    private static void send(CommentsActivity comments, String text) throws InterruptedException {
        // append keeps any text already in the field, such as the mention a reply puts there,
        // which is why the reply row starts with the author's name.
        comments.editText.append(text);
        comments.sendButton.performClick();
        run(2000);
    }

    @Test
    public void readPostReplyWithMentionDeleteAndBlock() throws Exception {
        // ben comments on the story and answers ava's comment, as his app would
        get("/v1/social/reply/1002?userid=1002&oid=a11&text=Booked+mine+for+June.");
        String avaComment = JsonParser.parseString(get("/v1/social/comments/1002?userid=1002&oid=a11")).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonArray("commentary").get(0).getAsJsonObject().get("id").getAsString();
        get("/v1/social/reply/1002?userid=1002&oid=a11&parent=" + avaComment + "&text=Which+line%3F");

        CommentsActivity comments = openComments();
        // Replies follow their parent, so the reply sits between the first thread's comment and
        // the other top-level comment.
        assertEquals(Arrays.asList("I took that night train last spring, it was worth it.", "Which line?", "Booked mine for June."), texts(comments));

        // a comment of her own
        send(comments, "Going again in May.");
        // The new comment lands as the fourth row, and the server lists it for user 1001.
        assertEquals("Going again in May.", texts(comments).get(3));
        assertTrue(get("/v1/social/comments/1001?userid=1001&oid=a11").contains("Going again in May."));

        // a reply to ben's answer goes to her thread and mentions him
        tapAction(comments, "Which line?", true);
        send(comments, "the coastal one");
        // Replying to a reply lands in the same thread, right after the reply it answers.
        assertEquals(Arrays.asList("I took that night train last spring, it was worth it.", "Which line?", "Ben Okafor the coastal one",
                "Booked mine for June.", "Going again in May."), texts(comments));
        // The mention gives the mentioned user exactly one unread notification.
        assertEquals(1, JsonParser.parseString(get("/v1/social/unreadCount/1002?userid=1002")).getAsJsonObject().get("unreadCount").getAsInt());

        // her own comment is deleted from its options (remove, then confirm); blocking ben hides his comments
        tapAction(comments, "Going again in May.", false, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(2000);
        assertFalse(get("/v1/social/comments/1001?userid=1001&oid=a11").contains("Going again in May."));
        tapAction(comments, "Booked mine for June.", false, 0);
        run(1500);
        assertEquals(Arrays.asList("I took that night train last spring, it was worth it.", "Ben Okafor the coastal one"), texts(comments));
    }

    @Test
    public void aSheetPostsACommentButNoEmptyOneAndMutesAnAuthor() throws Exception {
        // ben comments on the story, and so does cara, a new account, as their apps would
        get("/v1/social/reply/1002?userid=1002&oid=a11&text=Booked+mine+for+June.");
        // A third account is created through the connect endpoint; its uid is pulled from the
        // response text with a regex, and its email is confirmed in the store before it comments.
        Matcher uid = Pattern.compile("\"userid\":\"(\\d+)\"").matcher(get("/v1/flipboard/connect?email=cara%40standin.invalid&password=cara-pass-1&realName=Cara+Diaz"));
        assertTrue(uid.find());
        String cara = uid.group(1);
        server.store.confirmEmail("cara@standin.invalid");
        get("/v1/social/reply/" + cara + "?userid=" + cara + "&oid=a11&text=Same+route+here.");
        // the backend's switch chooses the comment sheet
        StandInTests.setVenetia(server, true);
        try {
            FragmentActivity section = (FragmentActivity) tapComments();
            run(3000);
            // The sheet lives in its own dialog window, so its views are searched from that
            // window's decor view, not the activity's.
            View sheet = ((DialogFragment) section.getSupportFragmentManager().findFragmentByTag("commentaryBottomSheet")).getDialog().getWindow().getDecorView();
            // with nothing typed the post button is off
            String post = section.getString(R.string.comment_post);
            // assertThrows expects the tap to fail while nothing is typed.
            assertThrows(AssertionError.class, () -> StandInTests.tap(post));
            StandInTests.shown(sheet, EditText.class).get(0).append("Going again in May.");
            run(500);
            StandInTests.tap(post);
            run(2000);
            assertTrue(get("/v1/social/comments/1001?userid=1001&oid=a11").contains("Going again in May."));

            // ben's comment's options mute him: he is in her muted authors, kept in the state synced to the backend
            StandInTests.tapButtonBefore("Booked mine for June.");
            StandInTests.tapInPopup(section.getString(R.string.mute));
            // Muting syncs asynchronously; waiting on the stored state avoids checking before the
            // sync has happened.
            StandInTests.waitFor(() -> String.valueOf(server.store.state("1001")).contains("\"authorID\":\"1002\""));
            assertTrue(FlipboardManager.getInstance().getCurrentUser().isAuthorMuted("1002"));
            assertTrue(server.store.state("1001").contains("\"authorID\":\"1002\""));

            // cara's comment's options → report, confirmed: the backend gets the flag of her comment
            StandInTests.tapButtonBefore("Same route here.");
            StandInTests.tapInPopup(section.getString(R.string.report));
            StandInTests.tap(section.getString(R.string.confirm));
            // The flag is recognised in the store by the flagged user's uid.
            String flag = "\"fuid\":\"" + cara + "\"";
            StandInTests.waitFor(() -> server.store.flags.toString().contains(flag));
            assertTrue(server.store.flags.toString(), server.store.flags.toString().contains(flag));
        } finally {
            StandInTests.setVenetia(server, false);
        }
    }

    @Test
    public void emptyAndToxicCommentsAreNotPosted() throws Exception {
        CommentsActivity comments = openComments();
        // with nothing typed there is no send button
        assertFalse(comments.sendButton.isShown());
        comments.editText.append("What a stupid delay.");
        run(500);
        assertTrue(comments.sendButton.isShown());

        // the backend answers a toxic comment with its code; the screen warns and gives the text back
        comments.sendButton.performClick();
        run(2000);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read through the AppCompat alertTitle id; the text comes back into the
        // field and the server holds nothing with it.
        assertEquals(comments.getString(R.string.social_comment_toxic_warning_title), ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("What a stupid delay.", comments.editText.getText().toString());
        assertFalse(get("/v1/social/comments/1001?userid=1001&oid=a11").contains("stupid"));
        warning.dismiss();

        // her email changed and is not confirmed yet: the backend refuses and the screen asks her to confirm it
        get("/v1/flipboard/updateEmail/1001?userid=1001&email=ava.l%40standin.invalid");
        comments.editText.setText("Worth it.");
        comments.sendButton.performClick();
        run(2000);
        List<String> asked = new ArrayList<>();
        // Every text view of the latest dialog is gathered, so its title is found without relying
        // on a view id.
        for (TextView t : collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) asked.add(t.getText().toString());
        assertTrue(asked.toString(), asked.contains(comments.getString(R.string.confirm_email_header_title)));
        assertFalse(get("/v1/social/comments/1001?userid=1001&oid=a11").contains("Worth it."));
    }
}
