/*
 * Checks two playback paths under Robolectric. A video in a video list opens TvVideoActivity with
 * the video's title. An audio item's play button drives MediaPlaybackService through a media
 * session. For the audio path, systemMediaSessions swaps the binder service inside
 * MediaSessionManager for dynamic proxies that share metadata and playback state between a session
 * and its controllers. SystemMediaController disables the default MediaController shadow so the
 * real controller talks to those proxies. proxy builds every fake binder interface and gives
 * default values for primitive returns left null.
 */
package flipboard.activities;

import static flipboard.app.StandInTests.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;
import app.R;
import flipboard.app.AppTestRunner;
import flipboard.app.StandInTests;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AudioView;
import flipboard.media.MediaPlaybackService;
import flipboard.service.FlipboardManager;
import androidx.media.MediaBrowserServiceCompat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import stubs.server.StandIns;

/** A video tapped in a video list plays in the app's own player, with its title; an audio item plays from the flip feed. */
@RunWith(AppTestRunner.class)
public class VideoTest {
    private StandIns server;

    @After
    public void stopServer() throws Exception {
        StandInTests.stop(server);
    }

    @Test
    public void aTappedVideoOpensTheNativePlayer() throws Exception {
        server = StandInTests.startOnboarded();
        // Drains the activities started during onboarding, so later reads see only the intents
        // this test causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/list%2Fvideos%2F1002").open(from, "test");
        Activity videos = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Waits until a video title is shown, which means the list's feed has loaded and bound.
        StandInTests.waitFor(() -> !StandInTests.shown(videos.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getId() == R.id.package_item_video_title).toList().isEmpty());
        TextView title = StandInTests.shown(videos.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getId() == R.id.package_item_video_title).findFirst().get();
        ((View) title.getParent()).performClick();
        run(500);
        // The player intent is started from the section activity, so it is read from that
        // activity's shadow, not the application's.
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(TvVideoActivity.class.getName(), play.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(TvVideoActivity.class, play).setup().get();
        run(1000);
        assertTrue(player.findViewById(R.id.tv_video_player).isShown());
        assertEquals("Maps drawn for walkers", ((TextView) player.findViewById(R.id.tv_video_fullscreen_title)).getText().toString());
    }

    @Test
    @Config(shadows = SystemMediaController.class)
    public void anAudioItemPlaysAndPausesFromItsPlayButton() throws Exception {
        server = StandInTests.startOnboarded();
        // the host binds the manifest's media service and carries media commands to its session, as Android does
        systemMediaSessions();
        // systemMediaSessions has already run, so any session the service creates goes through the
        // proxy session manager.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // Any bindService to this component now gets the binder that onBind returns for the
        // browser-service action, so the app connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SectionLauncher.forSectionId("flipboard/source%2Fnight-radio").open(from, "test");
        Activity radio = Robolectric.buildActivity(SectionActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        StandInTests.waitFor(() -> !StandInTests.shown(radio.getWindow().getDecorView(), AudioView.class).isEmpty());
        AudioView audio = StandInTests.shown(radio.getWindow().getDecorView(), AudioView.class).get(0);
        // A controller on the service's session token reads the state and metadata the session
        // publishes through the proxies.
        MediaControllerCompat session = new MediaControllerCompat(radio, service.getSessionToken());

        audio.playButton.performClick();
        // playing as the app counts it (MediaPlaybackController): playing or buffering. The host's audio track takes any
        // amount of sound at once, so the player runs through its buffer and may stay buffering after a moment of playing
        List<Integer> playing = List.of(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING);
        // Waits until the state counts as playing, the metadata names this audio item, and the
        // button shows the pause drawable; all three come from separate callbacks.
        StandInTests.waitFor(() -> session.getPlaybackState() != null && playing.contains(session.getPlaybackState().getState())
                && session.getMetadata() != null && audio.getItem().getId().equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                && shadowOf(audio.playButton.getDrawable()).getCreatedFromResId() == R.drawable.audio_pause);
        assertTrue("playing: " + session.getPlaybackState().getState(), playing.contains(session.getPlaybackState().getState()));
        assertEquals(audio.getItem().getId(), session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("Owls heard after midnight", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // The media URI starts with the server's URL followed by /audio/, so the audio is fetched
        // from the test server.
        assertTrue(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).startsWith(server.flapUrl + "/audio/"));
        assertEquals(R.drawable.audio_pause, shadowOf(audio.playButton.getDrawable()).getCreatedFromResId());

        // A second click on the same button pauses, and the button's drawable switches back to
        // play.
        audio.playButton.performClick();
        StandInTests.waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED
                && shadowOf(audio.playButton.getDrawable()).getCreatedFromResId() == R.drawable.audio_play);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertEquals(R.drawable.audio_play, shadowOf(audio.playButton.getDrawable()).getCreatedFromResId());
    }

    /**
     * The system's media session service, which Robolectric leaves inert (its sessions and controllers talk to nothing): a
     * controller's command (play, pause, play from a URI) reaches the session's callback, and the session's metadata and
     * playback state reach its controllers, as the system's service passes them on.
     */
    private static void systemMediaSessions() throws Exception {
        // Swaps MediaSessionManager's private mService field by reflection. Every call on the new
        // service returns null except createSession, which wraps the callback given as its second
        // argument in a new fake session.
        Object manager = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class);
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, proxy(ISessionManager.class, (m, a) -> !m.getName().equals("createSession") ? null : session((ISessionCallback) a[1])));
    }

    /**
     * Two one-slot arrays hold the latest metadata and playback state, and both proxies share
     * them. The session proxy stores each new value and passes it to every registered controller
     * callback. The controller proxy returns the stored values and forwards every other call to
     * the session callback.
     */
    private static Object session(ISessionCallback session) {
        Object[] metadata = new Object[1];
        Object[] state = new Object[1];
        List<ISessionControllerCallback> controllers = new ArrayList<>();
        Object controller = proxy(ISessionController.class, (m, a) -> {
            switch (m.getName()) {
                case "getMetadata": return metadata[0];
                case "getPlaybackState": return state[0];
                // registerCallback receives the callback as its second argument, while
                // unregisterCallback receives it as its first.
                case "registerCallback": return controllers.add((ISessionControllerCallback) a[1]);
                case "unregisterCallback": return controllers.remove(a[0]);
                default:
                    // Any other controller call, such as play or pause, is matched
                    // case-insensitively to the callback method named "on" plus the call's name,
                    // so play maps to onPlay. That method gets the call's first argument, then
                    // this process's pid and uid, then the remaining arguments: a call (a0, a1)
                    // becomes (a0, pid, uid, a1).
                    for (Method on : ISessionCallback.class.getMethods()) {
                        if (!on.getName().equalsIgnoreCase("on" + m.getName())) continue;
                        Object[] args = new Object[on.getParameterCount()];
                        args[0] = a[0];
                        args[1] = Process.myPid();
                        args[2] = Process.myUid();
                        System.arraycopy(a, 1, args, 3, a.length - 1);
                        on.invoke(session, args);
                    }
                    return null;
            }
        });
        return proxy(ISession.class, (m, a) -> {
            switch (m.getName()) {
                case "getController": return controller;
                // The value is stored before controllers are notified, so a controller that reads
                // it during the callback sees the new value.
                case "setMetadata":
                    metadata[0] = a[0];
                    for (ISessionControllerCallback c : controllers) c.onMetadataChanged((MediaMetadata) a[0]);
                    return null;
                case "setPlaybackState":
                    state[0] = a[0];
                    for (ISessionControllerCallback c : controllers) c.onPlaybackStateChanged((PlaybackState) a[0]);
                    return null;
                // All other session calls are accepted and ignored; proxy turns their null results
                // into default values.
                default: return null;
            }
        });
    }

    /** The framework's own media controller, which asks its session (Robolectric's default shadow answers from fixed values). */
    @Implements(MediaController.class)
    public static class SystemMediaController {
    }

    /**
     * Lets handlers throw checked exceptions, such as the ones Method.invoke declares.
     */
    private interface Call {
        Object on(Method m, Object[] args) throws Exception;
    }

    /**
     * Creates a dynamic proxy for a binder interface. asBinder returns one Binder made per proxy,
     * hashCode and equals use identity, and every other call goes to call with an argument array
     * that is never null.
     */
    private static Object proxy(Class<?> type, Call call) {
        Binder binder = new Binder();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            switch (m.getName()) {
                case "asBinder": return binder;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                case "toString": return type.getSimpleName();
                default:
                    Object r = call.on(m, args == null ? new Object[0] : args);
                    Class<?> t = m.getReturnType();
                    // void returns null; a non-null result, or a null for a reference type, is
                    // returned unchanged.
                    if (t == void.class || r != null || !t.isPrimitive()) return t == void.class ? null : r;
                    // A null answer for a primitive return type would fail on unboxing, so it
                    // becomes false, 0L, 0f or 0; an int method answered with null returns 0.
                    return t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0;
            }
        });
    }
}
