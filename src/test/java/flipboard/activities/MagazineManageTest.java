package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.R;
import app.feed.SignInFlow;
import app.model.SectionCover;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.galleNex.CreateCustomMagazineActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.service.FlipboardManager;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** Ava creates a magazine from her profile, renames it and deletes it from its menu; an empty title is refused; a magazine's cover page shows, and its bell subscribes her to the magazine. */
@RunWith(AppTestRunner.class)
public class MagazineManageTest {
    private StandIns server;
    private Activity home;
    /**
     * Set only by openCreate. magazineShowsItsCover never sets it, so teardown passes null to
     * StandInTests.leave in that test.
     */
    private ActivityController<HomeCarouselActivity> homeShown;

    @Before
    public void signIn() throws Exception {
        server = StandInTests.startOnboarded();
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.leave(homeShown);
        StandInTests.stop(server);
    }


    /** The first view under [root] that passes [test]. */
    private static View find(View root, Predicate<View> test) {
        // Pre-order depth-first search: the root itself wins over its children, and the loop stops
        // at the first child subtree that holds a match. Returns null when no view passes.
        View found = test.test(root) ? root : null;
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found = find(((ViewGroup) root).getChildAt(i), test);
        return found;
    }

    private static Predicate<View> text(String text) {
        // contentEquals compares the characters of the CharSequence, so styled text matches when
        // its characters match.
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /** Taps the action of the shown sheet or dialog that says [text]. */
    private static void tapInDialog(String text) throws Exception {
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(text));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        run(500);
    }

    /** From the profile tab: the create button, then "create magazine" in its sheet. */
    private CreateCustomMagazineActivity openCreate() throws Exception {
        // The built launch activity is not kept; only the intents it starts are used.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        run(1000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(HomeCarouselActivity.class.getName())) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        homeShown = Robolectric.buildActivity(HomeCarouselActivity.class, next).setup();
        home = homeShown.get();
        run(2000);
        ((ViewGroup) home.findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(4).performClick();
        run(1000);
        home.findViewById(R.id.create_magazine_fab).performClick();
        run(500);
        tapInDialog(home.getString(R.string.create_magazine_option_title));
        // The create screen is started from the home activity, so its intent is read from home's
        // shadow, not the application's.
        Intent create = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateCustomMagazineActivity.class.getName(), create.getComponent().getClassName());
        return Robolectric.buildActivity(CreateCustomMagazineActivity.class, create).setup().get();
    }

    /** The profile grid's tile that shows [title]. */
    private View tile(String title) {
        // Matching both the text and the title_textview id keeps other labels with the same text
        // from being taken. The tile is the title's direct parent. Returns null when no tile shows
        // the title, which the post-delete check relies on.
        View titleView = find(home.getWindow().getDecorView(), text(title).and(v -> v.getId() == R.id.title_textview));
        return titleView == null ? null : (View) titleView.getParent();
    }

    /** The tile's options, then "Edit <title>" in its popup: the magazine's menu. */
    @SuppressWarnings("unchecked")
    private void openMagazineMenu(String title) throws Exception {
        tile(title).findViewById(R.id.options_icon_view).performClick();
        run(500);
        // The popup is its own window outside the activity's view tree, so every window root
        // registered with the platform's WindowManagerGlobal is searched; that class is reached by
        // reflection because it is not public API.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        for (View window : (List<View>) windows.getClass().getMethod("getWindowViews").invoke(windows)) {
            ListView popup = (ListView) find(window, v -> v instanceof ListView);
            View row = popup == null ? null : find(popup, text("Edit " + title));
            while (row != null && row.getParent() != popup) row = (View) row.getParent();
            if (row != null) popup.performItemClick(row, popup.indexOfChild(row), 0);
        }
        run(500);
    }

    /** Ava's magazines on the stand-in, by title. */
    private Map<String, JsonObject> magazines() throws Exception {
        // A TreeMap keys the magazines by title in sorted order; if two magazines share a title,
        // the later one replaces the earlier.
        Map<String, JsonObject> out = new TreeMap<>();
        try (InputStream in = new URL(server.flapUrl + "/v1/curator/magazines?userid=1001").openStream()) {
            for (JsonElement m : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("magazines")) {
                out.put(m.getAsJsonObject().get("title").getAsString(), m.getAsJsonObject());
            }
        }
        return out;
    }

    @Test
    public void createRenameAndDeleteAMagazine() throws Exception {
        CreateCustomMagazineActivity create = openCreate();
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText("Tide Tables");
        ((EditText) create.findViewById(R.id.create_magazine_description)).setText("Coasts and harbours");
        create.findViewById(R.id.create_magazine_privacy_toggle).performClick();
        create.findViewById(R.id.create_magazine_create_button).performClick();
        run(3000);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        JsonObject made = magazines().get("Tide Tables");
        assertEquals("Coasts and harbours", made.get("description").getAsString());
        assertEquals("private", made.get("magazineVisibility").getAsString());
        assertEquals(made.get("remoteid").getAsString(), shadowOf(create).getResultIntent().getStringExtra("magazine_id"));

        // edit the title: an empty one is refused (the dialog stays, nothing is sent), a new one is saved
        openMagazineMenu("Tide Tables");
        tapInDialog(home.getString(R.string.magazine_editing_edit_title));
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) find(edit.getWindow().getDecorView(), v -> v instanceof EditText);
        field.setText("");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(500);
        assertTrue(edit.isShowing());
        assertTrue(magazines().containsKey("Tide Tables"));
        field.setText("Tides and Harbours");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(1500);
        assertTrue(magazines().containsKey("Tides and Harbours"));

        // delete, confirmed in the code's dialog
        openMagazineMenu("Tides and Harbours");
        tapInDialog(home.getString(R.string.action_sheet_delete_section));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the magazine Tides and Harbours?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(2000);
        assertEquals(Collections.singleton("Weekend Reading"), magazines().keySet());
        assertEquals(1, FlipboardManager.getInstance().getCurrentUser().getMagazines().size());
        // A null tile means the grid no longer shows the deleted magazine.
        assertNull(tile("Tides and Harbours"));

        // a magazine with a category keeps it, and its contributors' invite setting, when renamed
        openMagazineMenu("Weekend Reading");
        tapInDialog(home.getString(R.string.magazine_editing_edit_title));
        edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Weekend Papers");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(1500);
        JsonObject renamed = magazines().get("Weekend Papers");
        assertEquals("books", renamed.get("magazineCategory").getAsString());
        assertFalse(renamed.get("magazineContributorsCanInviteOthers").getAsBoolean());
    }

    @Test
    public void magazineShowsItsCover() throws Exception {
        // ben's magazine, opened as a link: its feed starts with its cover page
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/magazine%2Fm102").open(from, "test");
        // The started intent is read from the plain activity that was used as the launch context.
        Activity magazine = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        run(4000);
        // Takes the first visible SectionCover in the feed.
        SectionCover cover = StandInTests.shown(magazine.getWindow().getDecorView(), SectionCover.class).get(0);
        assertEquals("Rails and Routes", ((TextView) cover.findViewById(R.id.section_cover_title)).getText().toString());
        assertEquals("Trains, maps and timetables.", ((TextView) cover.findViewById(R.id.section_cover_subtitle)).getText().toString());
        // its bell subscribes ava to the magazine's notifications at the backend
        cover.findViewById(R.id.section_cover_action_subscribe).performClick();
        StandInTests.waitFor(() -> bellSubscriptions().contains("Rails and Routes"));
        // The check is repeated after the wait, so the test fails here if the wait ended without
        // the subscription appearing.
        assertTrue(bellSubscriptions().contains("Rails and Routes"));
        run(500);
        // The confirmation text is read from the latest dialog's standard message view.
        assertEquals(magazine.getString(R.string.magazine_notifications_enabled), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The stand-in's answer listing the magazines ava gets notifications for. */
    private String bellSubscriptions() {
        // I/O failures are rethrown as AssertionError, which lets this method be called inside the
        // waitFor lambda without a checked exception.
        try (InputStream in = new URL(server.flapUrl + "/v1/bellnotifications/subscriptions/1001?userid=1001").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anEmptyTitleIsRefused() throws Exception {
        CreateCustomMagazineActivity create = openCreate();
        // Taps create with the title field left untouched.
        create.findViewById(R.id.create_magazine_create_button).performClick();
        run(1000);
        assertEquals(create.getString(R.string.title_required_error), ((EditText) create.findViewById(R.id.create_magazine_title)).getError().toString());
        assertFalse(create.isFinishing());
        assertEquals(Collections.singleton("Weekend Reading"), magazines().keySet());
    }
}
