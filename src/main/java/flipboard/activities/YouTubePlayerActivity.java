/*
 * Plays one YouTube video for a section item inside a player fragment. onCreate relies on the
 * superclass to set section and feedItem, takes the video id from the intent and adds the player
 * fragment. Initialization then reports back: success cues the video, and a recoverable failure
 * shows a dialog whose result retries. Fullscreen changes toggle the toolbar and system UI,
 * tablets close the screen on a two-finger pinch, and finish() reports time spent and returns
 * result code 3.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.util.DimensionUtils;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import analytics.ViewHistoryHelper;

import app.R;

import tracking.UsageTracker;

import app.feed.Logger;
import app.feed.YouTubeUtils;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Activity wrapper for YouTube embeds.
 */
public class YouTubePlayerActivity extends SectionActivityBase implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.OnFullscreenListener {
    private static Logger log = YouTubeUtils.log;

    private FLToolbar toolbar;
    private YouTubePlayerSupportFragment playerFragment;
    private YouTubePlayer player;
    private Dialog errorDialog;
    private String videoId;

    /**
     * Distances between the first two pointers, taken when the second pointer went down and on the
     * latest multi-touch event; a start of zero means no pinch is being tracked.
     */
    private double pinchStartDistance;
    private double pinchDistance;

    private UsageEvent.Filter usageFilter;
    private String navFrom;

    /**
     * Read from the "log_usage" extra; when it is set and there is an item, onCreate records the
     * view and onDestroy records its view time.
     */
    private boolean logUsage;

    private void setupToolbar() {
        // Replaces the toolbar that onCreate found by id with getToolbar(); when that is null, no
        // menu is bound and hideToolbar/showToolbar do nothing.
        toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.configure(true, !launchedByFlipboard, null);
        Menu menu = toolbar.getMenu();
        if (feedItem != null) {
            FeedItem primaryItem = feedItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            // The last argument is false when the intent marks the item as opened from a briefing
            // or the inherited openedFromSeneca flag is set.
            toolbar.bindMenu(section, primaryItem, true,
                    feedItem, "detail", !(openedFromBriefing || openedFromSeneca));
            super.onCreateOptionsMenu(menu);
        }
    }

    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pinch handling runs only on tablets; phones pass every event straight to the superclass.
        if (FlipboardManager.getInstance().isTablet()) {
            int action = ev.getAction();
            if (ev.getPointerCount() >= 2) {
                float x = Math.abs(ev.getX(0) - ev.getX(1));
                float y = Math.abs(ev.getY(0) - ev.getY(1));
                // Straight-line distance between pointers 0 and 1; for example (100,100) and
                // (400,500) give sqrt(300² + 400²) = 500.
                pinchDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }
            // The mask matches ACTION_POINTER_UP whatever pointer index is packed into the high
            // bits. With a start of 500, an end distance up to 550 closes the screen (fingers held
            // still or pinched in), while 600 counts as a spread and only clears the start.
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                }
                pinchStartDistance = 0;
            }
            // Events with more than one pointer are never passed on, so the player fragment sees
            // only single-touch input.
            if (ev.getPointerCount() > 1) {
                return false;
            }
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException ex) {
                Logger.MAIN.errorThrowable(ex);
                return false;
            }
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        // fullscreen control flags
        this.player.addFullscreenControlFlag(8);
        this.player.addFullscreenControlFlag(4);
        this.player.setOnFullscreenListener(this);
        // Only onStopped acts: it reapplies the system UI state that matches the last fullscreen
        // value.
        this.player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onStopped() {
                if (fullscreen) {
                    DimensionUtils.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    DimensionUtils.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onBuffering(boolean b) {
            }

            @Override
            public void onSeekTo(int i) {
            }
        });
        // On a fresh start the video is cued, which loads it without starting playback; a restored
        // player keeps its own state.
        if (!wasRestored) {
            this.player.cueVideo(videoId);
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // Time spent is activeTime plus the current resumed span when resumeTime is set; for
        // example, 30000 ms accumulated and a resume 5000 ms ago give 35000 ms.
        long timeSpentMs = activeTime;
        if (resumeTime > 0) {
            final long resumedTime = System.currentTimeMillis() - resumeTime;
            timeSpentMs += resumedTime;
        }
        if (section != null) {
            SectionViewUsageTracker.eventBus.post(new SectionTimeSpent(section.getRemoteId(), timeSpentMs));
        }
        // Result code 3 with an empty intent goes back to the caller on every finish, with or
        // without a section.
        setResult(3, data);
        super.finish();
    }

    @Override
    public View getContentView2() {
        return getContentContainer().findViewById(R.id.youtube_fragment);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // A dialog already on screen is kept rather than stacked; a new dialog reports back
            // through onActivityResult with REQUEST_CODE_RECOVER_FROM_PLAYER_ERROR.
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = errorReason.getErrorDialog(this, REQUEST_CODE_RECOVER_FROM_PLAYER_ERROR);
                errorDialog.show();
            }
        } else {
            // Unrecoverable errors only show a long toast with the error text, and nothing
            // retries.
            Toast.makeText(this, String.format(getString(R.string.youtube_player_error), errorReason.toString()),
                    Toast.LENGTH_LONG).show();
        }
    }

    boolean fullscreen = false;

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Entering fullscreen hides the toolbar before the system UI; leaving restores them in
        // reverse order.
        fullscreen = isFullscreen;
        if (isFullscreen) {
            hideToolbar();
            DimensionUtils.hideSystemUi(this);
        } else {
            DimensionUtils.showSystemUi(this);
            showToolbar();
        }
    }

    private static final int REQUEST_CODE_RECOVER_FROM_PLAYER_ERROR = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RECOVER_FROM_PLAYER_ERROR) {
            Logger.MAIN.debug("recovery");
            // The dialog is dismissed and cleared so a later failure can show a fresh one, then
            // initialization is repeated on the same fragment.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            // Retry initialization.
            if (playerFragment != null) {
                playerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("creating YouTubePlayerActivity");
        // Exits before any layout is set when there is neither an item nor extras to read a video
        // id from.
        if (feedItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        setBottomSheetEnabled(true);

        setContentView(R.layout.item_youtube);
        this.toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setupToolbar();
        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        // Drop everything from a '?' on, e.g. a timecode appended to a shared video id.
        if (videoId != null) {
            int qIndex = videoId.indexOf('?');
            if (qIndex >= 0) {
                videoId = videoId.substring(0, qIndex);
            }
        }
        if (videoId == null && feedItem == null) {
            finish();  // bad item
        }
        if (playerFragment == null) {
            playerFragment = YouTubeUtils.newYouTubeRequest(this);
        }
        // navFrom, usageFilter and logUsage are kept for the matching view-time record in
        // onDestroy.
        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            usageFilter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");
            logUsage = extras.getBoolean("log_usage", false);
            if (logUsage && feedItem != null) {
                UsageTracker.trackItemViewed(feedItem, section, navFrom, null, null, -1, false, usageFilter);
                ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
            }
        }
        // The player fragment goes into the youtube_fragment container, the same view
        // getContentView2 returns.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.youtube_fragment, playerFragment);
        transaction.commit();
    }

    /**
     * Skipping the super call leaves outState without the view and fragment state the framework
     * would otherwise save.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (logUsage && feedItem != null) {
            UsageTracker.trackItemViewTime(feedItem, section, false, 1, 1, activeTime, navFrom, null, false, -1, false, usageFilter);
        }
        super.onDestroy();
    }

    @Override
    protected void onBackPressedDone() {
        // Leaves with no enter animation for the next screen and a zoom-out for this one.
        overridePendingTransition(0, R.anim.zoom_out);
    }

    /**
     * Pause is called only when the player is playing; an IllegalStateException from a
     * released player is logged and ignored.
     */
    @Override
    protected void onPause() {
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            Logger.MAIN.errorThrowable(e);
        }
        super.onPause();
    }
}
