/*
 * Robolectric tests of the notifications feature, run against a local server that startServer
 * brings up before each test and stopServer takes down after it. Two tests first create
 * server-side events with plain HTTP requests made as another user (get). They then sign in as uid
 * 1001, go from the launcher to the home screen's notifications tab, and read the rows its list
 * shows. The third test drives the FCM messaging service directly: it checks which pushes are
 * posted as system notifications and that a new token reaches the server. homeShown is shared with
 * the teardown, so a home activity opened by a test is left before the server is stopped.
 */
package notifications;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.SectionActivity;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.fcm.FlipboardFcmMessagingService;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.server.StandIns;

/** The notifications tab shows the backend's notifications and opens their targets; a push is shown; the FCM token is registered. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {
    /**
     * Replaced for every test by startServer. Its flapUrl is the base that get() requests go to,
     * and its store is read back to check the registered push tokens.
     */
    private StandIns server;
    /**
     * Only openNotificationsTab sets this. JUnit makes a new instance for each test, so in the
     * push test it is still null when stopServer passes it to StandInTests.leave.
     */
    private ActivityController<HomeCarouselActivity> homeShown;

    @Before
    public void startServer() throws Exception {
        // The server is started and first launch is marked done before any activity is built.
        // openNotificationsTab then expects the launcher to start HomeCarouselActivity.
        server = StandInTests.startServer();
        FlipboardManager.getInstance().markFirstLaunchDone();
    }

    @After
    public void stopServer() throws Exception {
        // The home activity is left before the server is stopped, so the teardown of the screen
        // happens while its backend still answers.
        StandInTests.leave(homeShown);
        StandInTests.stop(server);
    }


    /** A request to the stand-in as another user's app makes it. */
    private String get(String path) throws Exception {
        // A plain GET made outside the app's session, so the userid parameter decides who acts.
        // For example, /v1/social/follow/1002?userid=1002&serviceUserid=1001 makes user 1002
        // follow user 1001. The whole body is read and decoded as UTF-8.
        try (InputStream in = new URL(server.flapUrl + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs in as the catalog's ava (uid 1001), as the login screen does. */
    private static void signIn() throws Exception {
        StandInTests.signIn("ava@standin.invalid", "ava-pass-1");
        // Every later check depends on this uid: rows, the unread count, which push is shown, and
        // whose tokens are read back.
        assertEquals("1001", FlipboardManager.getInstance().getCurrentUser().uid);
    }

    private static Intent nextStarted(String className) {
        // Takes intents off Robolectric's queue of started activities until one names className.
        // Intents for other activities are consumed and lost, and the result is null if none
        // matches. A later call therefore only sees starts after the previous match.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(className)) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** From the launcher, the home screen's notifications tab. */
    private Activity openNotificationsTab() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        run(1000);
        // Built from the intent the launcher itself started rather than a fresh one, so any extras
        // the launcher set reach the home screen.
        homeShown = Robolectric.buildActivity(HomeCarouselActivity.class, nextStarted(HomeCarouselActivity.class.getName())).setup();
        // The click that follows selects child index 3, the fourth item of the bottom navigation,
        // as the notifications tab; reordering the tabs breaks every test in this class.
        run(2000);
        ((ViewGroup) homeShown.get().findViewById(R.id.bottom_nav_ui_bottom_nav)).getChildAt(3).performClick();
        run(3000);
        return homeShown.get();
    }

    /** The texts of the notification rows shown. */
    private static List<String> rows(Activity home) {
        // Reads only the RecyclerView's attached children, that is, rows currently laid out, not
        // the adapter's full data; rows scrolled off screen are missed.
        RecyclerView list = home.findViewById(R.id.notifications_list);
        List<String> rows = new ArrayList<>();
        // Each row must hold a row_notification_text TextView, otherwise the lookup gives null and
        // this line throws.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_notification_text)).getText().toString());
        return rows;
    }

    @Test
    public void eachFilterShowsOnlyItsKind() throws Exception {
        // ben follows ava (social); ava has the bell on ben's magazine, into which ben flips a story (content)
        get("/v1/social/follow/1002?userid=1002&serviceUserid=1001");
        get("/v1/bellnotifications/status/1001?userid=1001&rawSections=m102");
        get("/v1/social/shareWithComment/1002?userid=1002&target=m102&oid=a11");
        signIn();
        Activity home = openNotificationsTab();
        // Three events are seeded: a follow (social), a bell on magazine m102, and a flip into
        // that magazine (content). Each filter should therefore show exactly one row.
        home.findViewById(R.id.notifications_filter_social).performClick();
        StandInTests.waitFor(() -> rows(home).size() == 1);
        List<String> social = rows(home);
        assertTrue(social.toString(), social.size() == 1 && social.get(0).startsWith("Ben Okafor followed you"));
        // content after social: the one choice moves to content
        home.findViewById(R.id.notifications_filter_content).performClick();
        // Both filters give exactly one row, so the size alone could end the wait while the old
        // social row is still shown; the inequality makes it wait for the content row.
        StandInTests.waitFor(() -> rows(home).size() == 1 && !rows(home).equals(social));
        List<String> content = rows(home);
        assertTrue(content.toString(), content.size() == 1 && content.get(0).startsWith("New in Rails and Routes"));
        // The filters act as a single choice: selecting content unchecks social.
        assertFalse(((CompoundButton) home.findViewById(R.id.notifications_filter_social)).isChecked());
    }

    @Test
    public void tabShowsNotificationsMarksThemReadAndRowsOpenTargets() throws Exception {
        // ben follows ava and mentions her in a comment, as his app would
        get("/v1/social/follow/1002?userid=1002&serviceUserid=1001");
        get("/v1/social/reply/1002?userid=1002&oid=a03&text=Nice+one+ava&link=1001");
        signIn();
        Activity home = openNotificationsTab();
        RecyclerView list = home.findViewById(R.id.notifications_list);
        List<String> rows = rows(home);
        // The mention was seeded after the follow yet is row 0, so the list shows the newest
        // first.
        assertTrue(rows.toString(), rows.get(0).startsWith("Ben Okafor mentioned you: Nice one ava"));
        assertTrue(rows.toString(), rows.get(1).startsWith("Ben Okafor followed you"));
        // Asked after the tab has shown both rows; a count of 0 shows that displaying them marked
        // them read on the server.
        String unread = get("/v1/social/unreadCount/1001?userid=1001");
        assertEquals("seen ones are marked read", 0, JsonParser.parseString(unread).getAsJsonObject().get("unreadCount").getAsInt());

        // the mention opens the comments on the story; the follow opens ben's profile
        list.getChildAt(0).performClick();
        run(500);
        // The mention leads to the comments screen for a03, the oid sent with the reply.
        assertEquals("a03", nextStarted("flipboard.activities.CommentsActivity").getStringExtra("item_id_string"));
        list.getChildAt(1).performClick();
        run(500);
        // The follow opens user 1002's profile section. Only the second slash of
        // flipboard/user/1002 arrives percent-encoded, so the expected string must keep %2F.
        assertEquals("flipboard/user%2F1002", nextStarted(SectionActivity.class.getName()).getStringExtra("extra_section_id"));
    }

    @Test
    public void pushIsShownForTheSignedInUserAndNewTokenIsRegistered() throws Exception {
        signIn();
        FlipboardFcmMessagingService fcm = Robolectric.buildService(FlipboardFcmMessagingService.class).create().get();
        // One push for uid 1002 and one for the signed-in 1001, in that order; only the second
        // should become a notification.
        for (String uid : new String[]{"1002", "1001"}) {
            Bundle data = new Bundle();
            data.putString("uid", uid);
            data.putString("alert", "Ben Okafor followed you");
            data.putString("actionURL", "flipboard://showSection/flipboard%2Fuser%2F1002");
            // The service is called directly with a RemoteMessage built from the Bundle, the data
            // map FCM would deliver.
            fcm.onMessageReceived(new RemoteMessage(data));
        }
        run(500);
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        // The shadow NotificationManager records every posted notification, so a count of 1 also
        // proves the push for uid 1002 was dropped rather than replaced.
        assertEquals("only the message for the signed-in user", 1, posted.size());
        assertEquals("Ben Okafor followed you", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent must target FlipboardUrlHandler and carry the push's actionURL unchanged
        // as its data.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(FlipboardUrlHandler.class.getName(), tap.getComponent().getClassName());
        assertEquals("flipboard://showSection/flipboard%2Fuser%2F1002", tap.getDataString());

        // Primed before onNewToken, in the same order Firebase keeps, so the service finds the
        // token already in the store when it handles the callback.
        firebaseStoresToken("token-abc");
        fcm.onNewToken("token-abc");
        run(2000);
        // Exactly one token for uid 1001 means it was registered once and under the signed-in
        // user.
        assertEquals(List.of("token-abc"), server.store.pushTokens("1001"));
    }

    /** Firebase keeps a new token in its store before it calls onNewToken; here the test does what it would. */
    private static void firebaseStoresToken(String token) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getStore is a private static method of FirebaseMessaging reached by reflection. If a
        // Firebase release renames it or changes its parameters, this throws NoSuchMethodException
        // instead of failing an assertion.
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, app);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The app's own versionCode is saved with the token, next to the sender id from the
        // gcm_defaultSenderId resource.
        String version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        save.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), token, version);
    }
}
