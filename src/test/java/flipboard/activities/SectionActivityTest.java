package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import app.groupjoin.SectionHeaderView;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.NoContentView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.BoardRanking;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StandIns;

/** Reading sections opened as links, against the stand-in backend (m101: the catalog's first magazine; 1002: its second user). */
@RunWith(AppTestRunner.class)
public class SectionActivityTest {
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        server = StandIns.start(0);
        // feeds come in pages of three (the config the app fetches at start), so a four-item magazine needs a second page
        server.store.data.getAsJsonObject("config").addProperty("FeedFetchInitialItemCount", 3);
        FlipboardManager.getInstance().getPreferences().edit().putString("pref_key_flap_base_url_override", server.flapUrl).commit();
        FlipboardManager.getInstance().markFirstLaunchDone();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    /** The texts of the shown views with this id. */
    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (TextView t : StandInTests.shown(root, TextView.class)) if (t.getId() == id) out.add(t.getText().toString());
        return out;
    }

    /** Opens the section as a link in the app opens it, and lets its feed load. */
    private static Activity open(String sectionId) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId(sectionId).open(from, "test");
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), next.getComponent().getClassName());
        Activity section = Robolectric.buildActivity(SectionActivity.class, next).setup().get();
        run(4000);
        return section;
    }

    @Test
    public void magazineProfileAndVideoListShowTheirItems() throws Exception {
        // the magazine's four stories: three on the first page, the fourth fetched by load more at the feed's end
        View magazine = open("flipboard/magazine%2Fm101").getWindow().getDecorView();
        List<String> weekendReading = Arrays.asList("A plain guide to home networks", "Reading glaciers from a small boat",
                "Bread with four ingredients", "Why shops are shrinking");
        assertEquals(weekendReading, texts(magazine, R.id.feedItemTitleText));
        assertTrue(FlipboardManager.getInstance().getCurrentUser().findSection("flipboard/magazine%2Fm101").isExhausted());

        // a profile: the stories of the user's public magazines, under the user's name
        View profile = open(Section.Companion.userRemoteId("1002")).getWindow().getDecorView();
        assertEquals(Arrays.asList("The night train comes back", "How timetables are made", "Maps drawn for walkers"),
                texts(profile, R.id.feedItemTitleText));
        assertTrue(texts(profile, R.id.header_title).contains("Ben Okafor"));

        // a video list is read in the scrolling feed, not flipped
        View videos = open("flipboard/list%2Fvideos%2F1002").getWindow().getDecorView();
        assertFalse(StandInTests.shown(videos, RecyclerView.class).isEmpty());
        assertEquals(Arrays.asList("Maps drawn for walkers"), texts(videos, R.id.package_item_video_title));
        assertTrue(texts(videos, R.id.feedItemTitleText).isEmpty());
    }

    @Test
    public void emptySectionsShowNoContentView() throws Exception {
        // a magazine the backend doesn't know: its no-content page says why
        View unknown = open("flipboard/magazine%2Fm999").getWindow().getDecorView();
        assertTrue(texts(unknown, R.id.feedItemTitleText).isEmpty());
        assertTrue(noContentSays(unknown).contains("This section is not available."));

        // the reader's own profile, with nothing flipped yet
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        assertTrue(noContentSays(open(Section.Companion.userRemoteId(uid)).getWindow().getDecorView()).contains("Nothing here yet."));
    }

    @Test
    public void menuItemsOpenDensityPersonaliseAndInvite() throws Exception {
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
        FlipboardActivity magazine = (FlipboardActivity) open("flipboard/magazine%2Fm101");
        Menu menu = StandInTests.shown(magazine.getWindow().getDecorView(), FLToolbar.class).get(0).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.menu_density, 0));
        assertEquals(SettingsDensityActivity.class.getName(), shadowOf(magazine).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.performIdentifierAction(R.id.menu_personalize, 0));
        run(500);
        assertTrue(magazine.getBottomSheetLayout().isSheetShowing());
        // the invite to contribute is shared through the device's chooser, which the app checks for first
        ComponentName system = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(magazine.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(magazine.getPackageManager()).addIntentFilterForActivity(system, choose);
        assertTrue(menu.performIdentifierAction(R.id.menu_groupmag_invite, 0));
        StandInTests.waitFor(() -> shadowOf(magazine).peekNextStartedActivity() != null);
        Intent invite = shadowOf(magazine).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        assertEquals("Invite contributors: Weekend Reading", invite.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void aBoardDebugSaveThatFailsShowsTheError() throws Exception {
        // a debug build, where the personalise sheet offers the board's debug settings
        ApplicationInfo app = FlipboardManager.getInstance().getContext().getApplicationInfo();
        app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
            FlipboardActivity magazine = (FlipboardActivity) open("flipboard/magazine%2Fm101");
            Menu menu = StandInTests.shown(magazine.getWindow().getDecorView(), FLToolbar.class).get(0).getMenu();
            assertTrue(menu.performIdentifierAction(R.id.menu_personalize, 0));
            run(500);
            magazine.getBottomSheetLayout().findViewById(R.id.customize_maestra).performClick();
            StandInTests.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.debug_save_button) != null);
            Dialog debug = ShadowDialog.getLatestDialog();
            // the other ranking picked, so Save has a change to send; the backend can't be reached then
            Spinner ranking = debug.findViewById(R.id.board_ranking_spinner);
            ranking.getOnItemSelectedListener().onItemSelected(ranking, null, BoardRanking.CHRONOLOGICAL.ordinal(), 0);
            server.stop();
            int toasts = ShadowToast.shownToastCount();
            debug.findViewById(R.id.debug_save_button).performClick();
            StandInTests.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            TextView error = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
            assertEquals(magazine.getString(R.string.generic_error), error.getText().toString());
        } finally {
            app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    @Test
    public void communityIsJoinedAndLeftFromItsHeader() throws Exception {
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
        FlipboardActivity community = (FlipboardActivity) open("flipboard/magazine%2Fc1");
        SectionHeaderView header = StandInTests.shown(community.getWindow().getDecorView(), SectionHeaderView.class).get(0);
        assertEquals(Arrays.asList("How-To Films"), texts(header, R.id.community_group_header_title));
        // a story's byline: its author alone, as the story has no price
        assertEquals("Ivo Marek", texts(community.getWindow().getDecorView(), R.id.package_item_video_publisher_name).get(0));
        TextView join = (TextView) header.getChildAt(header.getChildCount() - 1);
        assertEquals(community.getString(R.string.community_group_join), join.getText().toString());

        // join: the sheet, filled from her profile, saves it and joins
        join.performClick();
        run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.community_group_join_button).performClick();
        StandInTests.waitFor(() -> server.store.members("c1").contains("1001"));
        run(500);
        assertEquals(community.getString(R.string.community_group_joined), join.getText().toString());

        // leave, after the code's confirmation
        join.performClick();
        run(500);
        DialogFragment confirm = (DialogFragment) community.getSupportFragmentManager().findFragmentByTag("leave_community_group");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInTests.waitFor(() -> !server.store.members("c1").contains("1001"));
        assertFalse(server.store.members("c1").contains("1001"));
        run(500);
        assertEquals(community.getString(R.string.community_group_join), join.getText().toString());
    }

    /** The texts of the one no-content view shown. */
    private static List<String> noContentSays(View root) {
        List<NoContentView> none = StandInTests.shown(root, NoContentView.class);
        assertEquals(1, none.size());
        List<String> said = new ArrayList<>();
        for (TextView t : StandInTests.shown(none.get(0), TextView.class)) said.add(t.getText().toString());
        return said;
    }
}
