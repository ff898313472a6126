/*
 * Walks the first-launch flow by building each started activity in turn with startNext: the cover,
 * the topic picker, the launcher, then the home screen. Another test sets the terms-of-use and
 * first-launch flags directly to reach the home's terms dialog. A third follows, through the
 * shadow alarm and notification managers, the reminder scheduled when the cover is left. The
 * server is started without onboarding or sign-in, so everything runs as a new guest.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubs.server.StandIns;

/** Cover → continue → topic picker (three topics unlock continue) → home with the picked sections. */
@RunWith(AppTestRunner.class)
public class FirstLaunchTest {
    private StandIns server;

    @Before
    public void startServer() throws Exception {
        // startServer rather than startOnboarded, so the app begins before onboarding.
        server = StandInTests.startServer();
    }

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }


    @SuppressWarnings("unchecked")
    private static Activity startNext() throws Exception {
        // Builds whatever the application started most recently, by class name; if nothing was
        // started, next is null and this throws.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        run(2000);
        return activity;
    }

    @Test
    public void pickingThreeTopicsOpensHomeWithThem() throws Exception {
        Activity cover = Robolectric.buildActivity(FirstLaunchCoverActivity.class).setup().get();
        run(500);
        cover.findViewById(R.id.discover_prompt_continue_button).performClick();
        Activity picker = startNext();
        assertEquals(TopicPickerActivity.class, picker.getClass());

        RecyclerView topics = picker.findViewById(R.id.topics_picker_recycler_view);
        // the topics come from the stand-in; loading rows show until then
        StandInTests.waitFor(() -> ((android.widget.TextView) ((ViewGroup) topics.getChildAt(0)).getChildAt(0)).getText().length() > 0);
        List<View> shown = new ArrayList<>();
        // A row holds several topic views; only visible ones are collected, so hidden slots in a
        // short row are never tapped.
        for (int r = 0; r < topics.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) topics.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(row.getChildAt(i));
        }
        View continueButton = picker.findViewById(R.id.button_continue);
        List<String> picked = new ArrayList<>();
        // Continue is checked as disabled before each tap, with 0, 1 and then 2 topics picked. The
        // "# " prefix is stripped so the names compare with section titles.
        for (View topic : shown.subList(0, 3)) {
            assertFalse("continue is refused below three topics", continueButton.isEnabled());
            topic.performClick();
            picked.add(((android.widget.TextView) topic).getText().toString().replace("# ", ""));
        }
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();
        run(1000);

        // Continue first starts the launcher, and the launcher starts the home carousel.
        assertEquals(LaunchActivity.class, startNext().getClass());
        assertEquals("flipboard.gui.board.HomeCarouselActivity", startNext().getClass().getName());
        assertFalse(FlipboardManager.getInstance().isFirstLaunch());
        List<String> sections = new ArrayList<>();
        // Both sides are upper-cased, so a difference in case between a topic's label and its
        // section's title doesn't fail the check.
        for (Section section : FlipboardManager.getInstance().getCurrentUser().sections) sections.add(section.getTitle().toUpperCase());
        for (String topic : picked) assertTrue(topic + " in " + sections, sections.contains(topic.toUpperCase()));
    }

    /** Opens the home screen from the launcher; the terms dialog it shows, or null. */
    private static Dialog openHomeForTerms() throws Exception {
        // Discards the intents started earlier, and resets the shown dialogs, so only this
        // opening's home and dialogs are examined.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        ShadowDialog.reset();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        String title = startNext().getString(R.string.first_launch_prep_terms_title);
        // The terms dialog is recognised by its title text, and only while it is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView shown = d.findViewById(R.id.alertTitle);
            if (d.isShowing() && shown != null && title.contentEquals(shown.getText())) return d;
        }
        return null;
    }

    @Test
    public void aGuestWhoseFeedLoadedIsShownTheTermsUntilAccepted() throws Exception {
        // a guest who skipped onboarding has not accepted them (the state is process-wide: another test here finishes onboarding)
        app.onboarding.FirstLaunchManager.INSTANCE.setHasAcceptedTermsOfUse(false);
        // Marks first launch done, so the launcher opens home instead of the cover.
        FlipboardManager.getInstance().markFirstLaunchDone();
        // The dialog from this first opening is ignored; this opening only starts the home feed.
        openHomeForTerms();
        // the home feed's first update gives the guest a uid; she stays a guest
        StandInTests.waitFor(() -> FlipboardManager.getInstance().getCurrentUser().hasUid());
        assertTrue(FlipboardManager.getInstance().getCurrentUser().hasUid());
        // The second opening, now that the guest has a uid, must show the terms.
        Dialog terms = openHomeForTerms();
        assertTrue("the terms are shown", terms != null);
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting is remembered, so a third opening finds no terms dialog.
        assertNull("not shown again once accepted", openHomeForTerms());
    }

    @Test
    public void leavingTheCoverRemindsOfItOnceAndTheReminderReopensIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        StandInTests.leave(Robolectric.buildActivity(FirstLaunchCoverActivity.class).setup());
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // More than 23 hours ahead: a day less an hour of slack.
        assertTrue("a reminder is scheduled a day on", alarm != null && alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600_000L);

        // Fires the alarm's PendingIntent, then idles the main looper so the reminder can post its
        // notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        // The notification's content intent must reopen the cover.
        Intent reopen = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FirstLaunchCoverActivity.class.getName(), reopen.getComponent().getClassName());

        // Opening the cover from the reminder's intent must clear the notification and leave no
        // alarm scheduled.
        Robolectric.buildActivity(FirstLaunchCoverActivity.class, reopen).setup();
        assertEquals("the reminder is dismissed", 0, notifications.size());
        assertTrue("and no other is pending", alarms.peekNextScheduledAlarm() == null);
    }
}
