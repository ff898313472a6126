/*
 * Plays one video URL full screen, with overlay playback controls, an optional call-to-action
 * strip for ads, and ad and usage tracking. readIntent fills the shared fields from the launching
 * intent and onCreate builds the view tree. Each onResume then calls startPlayback, and the
 * prepared player comes back through onPrepared, which sizes the video and starts it. Progress,
 * completion, pause and error callbacks report ad metrics through AdHelper and AdManager2, while
 * logPlayback (guarded by usageLogged) and logWatchTime send usage events. finish returns the
 * current position, a completion flag and the fired-impression flags to the caller, and an
 * orientation listener with two lock flags holds a requested orientation until the device is
 * turned to match it.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ads.VastParser;
import ads.ViewabilityTracker;

import app.feed.ItemNavigator;
import app.feed.Logger;

import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLVideoView;
import flipboard.gui.VideoControlView;
import flipboard.gui.board.AdHelper;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.io.NetworkConnected;
import flipboard.io.NetworkEvent;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.AdManager2;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;

import analytics.ViewHistoryHelper;

import rx.ViewDetachTransformer;

import io.reactivex.rxjava3.functions.Consumer;

import app.R;

import tracking.UsageTracker;

import app.util.ColorHelper;
import app.util.DimensionUtils;

/**
 * Registers itself as the player's completion, error, prepared and size-change listener and as the
 * video view's click listener, so all player callbacks read and write the fields below.
 */
public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final Logger LOG = Logger.getLogger("video");

    private String videoUrl;
    private String articleUrl;
    private String sectionId;
    private Section section;
    private String videoType;
    private String navFrom;
    private UsageEvent.Filter usageFilter;
    /**
     * Position to seek to when playback starts, where -1 means none. It is set from the intent, by
     * onSaveInstanceState or by a CTA click, and it takes priority over the intent's vast_seek_to
     * offset.
     */
    private int resumePosition;
    /**
     * Lets onResume tell the resume that follows onCreate apart from later ones.
     */
    private boolean firstResume = true;
    private boolean portrait;
    /**
     * Set once startPlayback gets past setVideoURI without an exception; a later resume without it
     * finishes the activity.
     */
    private boolean uriLoaded;
    /**
     * Becomes true in onPrepared, and finish logs the watched-time ad metric only after that.
     */
    private boolean prepared = false;
    /**
     * One flag per tracked impression, read from the video_fired_imp extra, handed to AdHelper on
     * every progress report and returned in the activity result.
     */
    private boolean[] firedImpressions = new boolean[5];

    FLVideoView videoView;
    private FLBusyView busyView;
    private View adView;
    VideoControlView controls;
    private int videoWidth;
    private int videoHeight;
    private FeedItem feedItem;
    private boolean logUsage;
    private long startTime;
    private Vast vast = null;
    private Ad ad = null;
    private AdMetricValues adMetricValues;
    private boolean usageLogged = false;
    /**
     * -1 means not yet computed. onCompletion sets 100 and onError sets 0; otherwise logPlayback
     * derives the value from position and duration. finish reports playback completed only when
     * the value is exactly 100.
     */
    private int completionPercent = -1;
    /**
     * Player duration from onPrepared. It stays 0 until then, and logPlayback treats 0 as zero
     * percent instead of dividing by it.
     */
    private int duration = 0;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private boolean openedFromBriefing = false;
    /**
     * True after the video ran to its end, so the controls report the full duration as the
     * position; start, onPrepared and any seek short of the end reset it.
     */
    private boolean completed = false;
    private ViewabilityTracker viewabilitySession = null;
    /**
     * Lock flags, set by the control callbacks when they request an orientation and cleared by the
     * orientation listener once the device reaches the paired posture, so sensor readings do not
     * override the request before that.
     */
    private boolean lockedLandscape = false;
    private boolean lockedPortrait = false;
    private OrientationEventListener orientationEventListener;

    @Override
    public String getScreenName() {
        return "video";
    }

    /**
     * Logs playback before finishing so the usage event uses the position the player had when it
     * was closed.
     */
    private void dismiss() {
        LOG.debug("VideoActivity dismiss");
        logPlayback();
        finish();
    }

    /**
     * Derives the orientation from the display size rather than the configuration: 1080x1920 gives
     * portrait, 1920x1080 gives landscape, and equal sides give square.
     */
    private int getOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width == height) {
            return Configuration.ORIENTATION_SQUARE;
        } else if (width < height) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Overwrites every intent-derived field, so both onCreate and onNewIntent can use it. A
     * section missing from the current user is created and added, which gives later item lookups
     * and next/previous a section to search. The feed item is resolved only when both its id and
     * the section exist, then unwrapped, and it supplies the VAST and ad data.
     */
    private void readIntent(Intent startIntent) {
        videoUrl = startIntent.getStringExtra("video_url");
        videoType = startIntent.getStringExtra("video_type");
        portrait = startIntent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = startIntent.getIntExtra("vast_resume_position", -1);
        sectionId = startIntent.getStringExtra("extra_section_id");
        openedFromBriefing = startIntent.getBooleanExtra("opened_from_briefing", openedFromBriefing);
        if (sectionId != null) {
            section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                flipboardManager.getCurrentUser().addSection(section);
            }
        }
        if (videoUrl == null) {
            LOG.error("No URL given");
            finish();
        }

        String feedItemId = startIntent.getStringExtra("feed_item_id");
        if (feedItemId != null && section != null) {
            FeedItem item = section.findItem(feedItemId);
            feedItem = item;
            feedItem = FeedItemValidator.unwrapActivityItem(feedItem);
        }
        if (feedItem != null) {
            vast = feedItem.getVast();
            ad = feedItem.getFlintAd();
        }
        adMetricValues = startIntent.getParcelableExtra("impressionValues");
        // The caller may pass back flags from an earlier run; a missing extra falls back to five
        // false flags.
        firedImpressions = startIntent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = startIntent.getStringExtra("article_url");
        navFrom = startIntent.getStringExtra("flipboard_nav_from");
        usageFilter = (UsageEvent.Filter) startIntent.getSerializableExtra("flipboard_filter");
        logUsage = startIntent.getBooleanExtra("log_usage", false);
    }

    /**
     * Loads the URI into the video view, and the player answers through onPrepared, which starts
     * playback. The spinner is shown only while no completion percent has been recorded.
     */
    private void startPlayback(Uri videoUri) {
        if (completionPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }

        try {
            videoView.setVideoURI(videoUri);
            Intent intent = getIntent();
            int startOffset = -1;
            if (intent != null) {
                startOffset = intent.getIntExtra("vast_seek_to", -1);
            }
            // A saved resume position wins over the caller's offset, even when it is 0. For
            // example, resumePosition -1 with vast_seek_to 5000 seeks to 5000, while
            // resumePosition 0 seeks to 0 and ignores the offset.
            if (resumePosition >= 0) {
                videoView.seekTo(resumePosition);
            } else if (startOffset > 0) {
                videoView.seekTo(startOffset);
            }
            // A viewability session is opened only for ads with vendor verification scripts. Any
            // earlier session is released first because every onResume and every network reconnect
            // can run this again.
            boolean shouldStartViewabilitySession = ad != null && ad.vendor_verification_scripts != null;
            if (shouldStartViewabilitySession) {
                if (viewabilitySession != null) {
                    viewabilitySession.release();
                }
                viewabilitySession = ViewabilityTracker.factory.create(getContentContainer(), this, ad.vendor_verification_scripts);
                if (vast != null) {
                    // Buffering reaches the session only for VAST ads, and only once the buffered
                    // percent hits 100.
                    videoView.setBufferingUpdateCallback(new FLVideoView.BufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(int percent) {
                            if (percent >= 100 && viewabilitySession != null) {
                                viewabilitySession.setBuffered(true);
                            }
                        }
                    });
                }
                viewabilitySession.start();
            }
            final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                // The listener ignores focus changes; it is kept in a field because onCompletion
                // and onPause must pass this same instance to abandonAudioFocus.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) { }
                };
                am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Reached only if nothing above threw. An exception is logged and leaves uriLoaded as
            // it was, so a later resume can end the activity.
            uriLoaded = true;
        } catch (Exception e) {
            LOG.errorThrowable(e);
        }
    }

    /**
     * The ad strip is visible only in portrait and set to GONE otherwise, so it takes no layout
     * space in landscape.
     */
    private void setAdVisibility(int orientation) {
        if (adView != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes debug timings from the inherited activeTime and resumeTime fields. When usage logging
     * is on and an item is known, it reports the item exit with the video view's total watched
     * time. onNewIntent calls it before the fields are replaced, so the exit is recorded for the
     * outgoing item.
     */
    private void logWatchTime() {
        LOG.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoView.getTotalWatchedTime());
        LOG.debug("VideoActivity activeTime: %s seconds", activeTime / 1000d);
        LOG.debug("VideoActivity: now-lastActivityTime (sec): %s ", (System.currentTimeMillis() - resumeTime) / 1000d);
        if (logUsage && feedItem != null) {
            UsageTracker.trackItemExit(feedItem, section, false, 1, 1, videoView.getTotalWatchedTime(), null, null, false, -1, false, usageFilter);
        }
    }

    @Override
    public void finish() {
        // The watched-time ad metric needs both a prepared player and metric values from the
        // intent.
        if (prepared && adMetricValues != null) {
            long totalWatched = videoView.getTotalWatchedTime();
            AdManager2.logAdMetricAt(adMetricValues.getPlayback_duration(), totalWatched, null, false, null, openedFromBriefing);
        }
        Intent result = new Intent();
        // Active time is the inherited accumulated time plus the current resumed stretch; for
        // example, activeTime 40000 with a resume 10000 ms ago gives 50000.
        long activeSpentTime = activeTime;
        if (resumeTime > 0) {
            activeSpentTime += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            SectionViewUsageTracker.events.post(new SectionTimeSpent(section.getRemoteId(), activeSpentTime));        }
        // The position goes out under vast_seek_to, the same key this activity reads as its start
        // offset, together with whether playback reached 100 percent.
        if (videoView != null) {
            result.putExtra("vast_seek_to", videoView.getCurrentPosition());
            result.putExtra("result_data_playback_completed", completionPercent == 100);
        }
        if (viewabilitySession != null) {
            viewabilitySession.release();
        }
        viewabilitySession = null;
        result.putExtra("video_fired_imp", firedImpressions);
        // Result code 3 and the impression flags are returned even when no video view exists.
        setResult(3, result);
        super.finish();
        overridePendingTransition(0, R.anim.abc_popup_exit);
    }

    /**
     * Sends at most one playback usage event per prepared video, and only for the type_h264 video
     * type; usageLogged blocks repeats until onPrepared resets it. With no recorded percent it
     * derives one: a position of 30000 with a duration of 120000 gives 25. Time spent is measured
     * from the startTime set in onPrepared.
     */
    void logPlayback() {
        if ("type_h264".equals(videoType) && !usageLogged){
            usageLogged = true;
            long timeSpent = System.currentTimeMillis() - startTime;
            if (completionPercent == -1) {
                completionPercent = (duration == 0) ? 0 : videoView.getCurrentPosition() * 100 / duration;
            }
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item);
            event.set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, completionPercent)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpent);
            if (feedItem != null) {
                event.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getPartnerID());
            }
            if (usageFilter != null) {
                event.set(UsageEvent.CommonEventData.filter, usageFilter);
            }
            event.submit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoUrl != null) {
            // The subscription lasts while the activity's view is attached. On reconnect, a player
            // that never advanced is reloaded from the URL and one with progress simply resumes.
            FlipboardManager.getInstance().getNetworkManager().events().compose(ViewDetachTransformer.bindTo(this)).subscribe(new Consumer<NetworkEvent>() {
                @Override
                public void accept(NetworkEvent state) {
                    if (state instanceof NetworkConnected) {
                        if (videoView.getCurrentPosition() <= 0) {
                            startPlayback(Uri.parse(videoUrl));
                        } else {
                            videoView.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        LOG.debug("VideoActivity onPause");
        // A back press counts as closing the player. It logs the item's collapse metric when one
        // exists, reports the close to the viewability session, and logs playback before passing
        // the press to the superclass.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            AdManager2.logAdMetricDefault(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }
        if (viewabilitySession != null) {
            viewabilitySession.trackClose();
        }
        logPlayback();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while flipboardManager reports an active touch; otherwise the controls
        // appear only in a resumed, non-finishing activity.
        if (flipboardManager.isTouchActive()) {
            return;
        }

        if (controls != null && resumed && !isFinishing()) {
            controls.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases audio focus, then reports 100 percent progress with the player's duration and
        // the VAST tracking events.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }

        AdHelper.trackPlaybackProgress(feedItem, 100, adMetricValues, viewabilitySession, mp
                .getDuration(), this, VastParser.getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
        completionPercent = 100;
        completed = true;

        // Ads close the player as soon as they end; other videos stay open with the controls
        // shown.
        if (ad != null) {
            dismiss();
        } else {
            controls.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forces a relayout, then resizes the video from the stored dimensions for the new
        // orientation and updates the ad strip.
        View contentContainer = getContentContainer();
        if (contentContainer != null) {
            contentContainer.requestLayout();
            contentContainer.invalidate();
        }

        if (videoView != null) {
            int orientation = getOrientation();
            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            setAdVisibility(orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("VideoActivity onCreate");
        // requestWindowFeature has to run before any content is set, so it comes before the
        // superclass call and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Clears the inherited orientationAllowed flag; rotation here is driven by the listener at
        // the end of this method and the lock flags.
        orientationAllowed = false;
        Intent intent = getIntent();
        // Without an intent, nothing is read and no views are built.
        if (intent == null) {
            return;
        }
        readIntent(intent);

        // Item entry and view history are recorded only when the caller asked for usage logging
        // and the item was found in the section.
        if (logUsage && feedItem != null) {
            UsageTracker.trackItemEnter(feedItem, section, navFrom, null, null, -1, false, usageFilter);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }

        setContentView(R.layout.video_view);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_layout);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The video fills the root layout, centered. A tap toggles the controls, and progress
        // callbacks feed AdHelper's percent-based ad tracking.
        videoView = new FLVideoView(this,
                new FLVideoView.VideoTapListener() {
                    @Override
                    public void onTouch() {
                        if (resumed && !isFinishing()) {
                            if (controls.isShowing()) {
                                controls.hideControls();
                            } else {
                                controls.show();
                            }
                        }
                    }
                },
                new FLVideoView.VideoCompletionListener() {
                    @Override
                    public void onProgress(int percent) {
                        AdHelper.trackPlaybackProgress(feedItem, percent, adMetricValues, viewabilitySession, videoView.getDuration(), VideoActivity.this, VastParser
                                .getTrackingEvents(vast), firedImpressions, true, openedFromBriefing);
                    }
                });
        layout.addView(videoView, videoParams);

        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
        // The generated id lets the controls and the ad strip be positioned relative to the video
        // view.
        videoView.setId(View.generateViewId());

        // The controller links the control bar to the video view, the section's item list and the
        // lock flags.
        controls = new VideoControlView(this, new VideoControlView.MediaPlayerController() {
            @Override
            public boolean hasPrevious() {
                boolean hasPrevious = false;
                if (section != null && feedItem != null) {
                    // Previous and next count only video items that carry a video URL.
                    FeedItem previous = section.findPreviousItemOfType(feedItem, "video");
                    hasPrevious = previous != null && previous.getVideoUrl() != null;
                }
                return hasPrevious;
            }

            @Override
            public void toggleOrientation() {
                // Requests the orientation that suits the video and sets the lock flag that keeps
                // the listener from overriding it. A portrait video sets lockedLandscape and
                // requests sensor portrait; a landscape video does the reverse.
                if (portrait) {
                    lockedLandscape = true;
                    lockedPortrait = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    lockedLandscape = false;
                    lockedPortrait = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public boolean isInPreferredOrientation() {
                // A square display matches neither preference, so it reports false for both
                // portrait and landscape videos.
                int orientation = getOrientation();
                if (portrait) {
                    return orientation == Configuration.ORIENTATION_PORTRAIT;
                } else {
                    return orientation == Configuration.ORIENTATION_LANDSCAPE;
                }
            }

            @Override
            public FeedItem getNextItem() {
                FeedItem next = null;
                if (section != null && feedItem != null) {
                    next = section.findNextItemOfType(feedItem, "video");
                }
                return next;
            }

            @Override
            public boolean hasNext() {
                boolean hasNext = false;
                if (section != null && feedItem != null) {
                    FeedItem next = section.findNextItemOfType(feedItem, "video");
                    hasNext = next != null && next.getVideoUrl() != null;
                }
                return hasNext;
            }

            @Override
            public boolean shouldShowVideoIcon() {
                return feedItem != null && feedItem.isVideo() && section != null && section.getMeta().getVideoIcon();
            }

            @Override
            public void lockPortraitOrientation() {
                // Uses the same lock as a portrait toggle, and leaving full screen calls it
                // whatever the video's shape.
                lockedLandscape = true;
                lockedPortrait = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public boolean isFullscreen() {
                // Full screen is the video's own orientation, the one toggleOrientation requests.
                return isInPreferredOrientation();
            }

            @Override
            public void enterFullscreen() {
                toggleOrientation();
            }

            @Override
            public void exitFullscreen() {
                lockPortraitOrientation();
            }

            @Override
            public boolean hasQueue() {
                return hasPrevious() || hasNext();
            }

            @Override
            public void prepareSeek() {
                // A backward drag of the seek bar is an interaction with the controls.
                trackInteraction();
            }

            @Override
            public int getBufferPercentage() {
                return videoView.getBufferPercentage();
            }

            // After completion the position is pinned to the duration, so the seek bar shows the
            // end.
            @Override
            public int getCurrentPosition() {
                return completed ? videoView.getDuration() : videoView.getCurrentPosition();
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }

            @Override
            public void trackInteraction() {
                AdHelper.trackControlsInteraction(adMetricValues, ad, openedFromBriefing);
            }

            @Override
            public boolean isPlaying() {
                return videoView.isPlaying();
            }

            @Override
            public void next() {
                // Opens the section's next video item through ItemNavigator with this activity's
                // section and navigation source; at the end of the list nothing happens.
                FeedItem next = null;
                if (section != null && feedItem != null) {
                    next = section.findNextItemOfType(feedItem, "video");

                    if (next != null) {
                        ItemNavigator.startVideo(VideoActivity.this, sectionId, null, next
                                .getIdString(), next, next.getVideoUrl(), navFrom, true, true, null, null);
                    }
                }
            }

            @Override
            public void pause() {
                // Pausing also notifies the viewability session and fires pause tracking with the
                // VAST events.
                videoView.pause();
                if (viewabilitySession != null) {
                    viewabilitySession.trackPause();
                }
                AdHelper.firePauseTracking(adMetricValues, ad, VastParser.getTrackingEvents(vast), openedFromBriefing);
            }

            @Override
            public void previous() {
                // Mirrors next, searching backwards; the local is named next but holds the
                // previous item.
                FeedItem next = null;
                if (section != null && feedItem != null) {
                    next = section.findPreviousItemOfType(feedItem, "video");

                    if (next != null) {
                        ItemNavigator.startVideo(VideoActivity.this, sectionId, null, next
                                .getIdString(), next, next.getVideoUrl(), navFrom, true, true, null, null);
                    }
                }
            }

            @Override
            public void seekTo(int position) {
                // Seeking exactly to the duration marks the video completed, and any other target
                // clears that.
                completed = position == videoView.getDuration();
                videoView.seekTo(position);
            }

            @Override
            public void start() {
                // Starting clears completion, resumes viewability tracking, and logs the resume
                // metric when metric values exist.
                completed = false;
                videoView.start();
                if (viewabilitySession != null) {
                    viewabilitySession.trackResume();
                }

                if (adMetricValues != null) {
                    AdManager2.logAdMetricDefault(adMetricValues.getResume(), ad, true, openedFromBriefing);
                }
            }
        });

        controls.setupListeners();

        // The controls are aligned to all four edges of the video view, so they overlay it
        // exactly.
        RelativeLayout.LayoutParams controlsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
        controlsParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
        controlsParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
        controlsParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
        layout.addView(controls, controlsParams);

        // The CTA strip exists only for VAST items. It starts invisible below the video until
        // setAdVisibility shows it in portrait once the player is prepared or resized.
        if (feedItem != null && feedItem.isVast()) {
            adView = getLayoutInflater().inflate(R.layout.video_ad_view, null);
            adView.setVisibility(View.INVISIBLE);

            FLTextView ctaButton = (FLTextView) adView.findViewById(R.id.videoCtaButton);
            FLTextView attributionTextView = (FLTextView) adView.findViewById(R.id.videoCtaReason);
            TextView captionTextView = (TextView) adView.findViewById(R.id.most_popular_caption);
            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            /* Bind attribution message to reason field */
            String attributionMsg = (feedItem.getReason() != null) ? feedItem.getReason().getText() : "";
            // An empty reason hides its view with INVISIBLE, which keeps the space it takes in the
            // layout.
            if (TextUtils.isEmpty(attributionMsg)) {
                attributionTextView.setVisibility(View.INVISIBLE);
            } else {
                attributionTextView.setText(attributionMsg);
            }

            /* Bind caption to caption field */
            String caption = feedItem.getCaption();
            DimensionUtils.setText(captionTextView, caption);

            /* Bind calls to action to button text field */
            String ctaString = feedItem.getCta_text();
            if (TextUtils.isEmpty(ctaString)) {
                ctaButton.setVisibility(View.INVISIBLE);
            } else {
                ctaButton.setText(ctaString);
                ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ad != null) {
                            // The position is saved before the ad click leaves the activity, so
                            // startPlayback in the next onResume seeks back to it.
                            resumePosition = videoView.getCurrentPosition();

                            AdManager2.logAdClick(feedItem.getClickValue(), VastParser.getClickTrackingUrls(vast), ad, openedFromBriefing);
                            AdManager2.handleAdClick(VideoActivity.this, section, ad, VastParser.getClickThroughUrl(vast));
                        }
                    }
                });
            }
            adParams.addRule(RelativeLayout.BELOW, videoView.getId());
            layout.addView(adView, adParams);
        }

        // The spinner is tinted white against the black background, centered, and hidden once the
        // video reports a nonzero size.
        busyView = new FLBusyView(this);

        int busyDiameter = getResources().getDimensionPixelSize(R.dimen.loading_spinner_medium_size);
        RelativeLayout.LayoutParams busyParams = new RelativeLayout.LayoutParams(busyDiameter, busyDiameter);
        busyParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        busyView.getIndeterminateDrawable().setColorFilter(ColorHelper.getColorFilter(0xFFFFFFFF));

        layout.addView(busyView, busyParams);

        // Acts only while system auto-rotate is on and the requested orientation is not USER, the
        // value applyOrientation sets. A reading within 5 degrees of 0 or 180 counts as upright,
        // and one within 5 degrees of 90 or 270 as sideways. Reaching a posture clears its paired
        // lock (lockedLandscape for upright, lockedPortrait for sideways) instead of requesting
        // anything; with neither lock set, orientation 2 is requested.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int angle) {
                boolean autoRotationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                if (autoRotationEnabled && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                    // For example, 3 and 178 count as upright, 357 matches no range and is
                    // ignored, and -1 passes the first test because both -1 and 1 are below 5.
                    if ((angle < 5 && -angle < 5) || (Math.abs(angle - 180) < 5)) {
                        if (lockedLandscape) {
                            lockedLandscape = false;
                        } else if (!lockedPortrait) {
                            setRequestedOrientation(2);
                        }
                    } else if ((Math.abs(angle - 90) < 5) || (Math.abs(angle - 270) < 5)) {
                        if (lockedPortrait) {
                            lockedPortrait = false;
                        } else if (!lockedLandscape) {
                            setRequestedOrientation(2);
                        }
                    }
                }
            }
        };
        // Enabled here and disabled in onDestroy.
        orientationEventListener.enable();
    }

    @Override
    public void onDestroy() {
        // Hides the controls, stops orientation updates, and reports the item exit through
        // logWatchTime before the superclass teardown.
        if (controls != null && controls.isShowing()) {
            controls.hideControls();
        }
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }

        logWatchTime();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.error("Error playing video ad: %d, %d", what, extra);
        
        // A zero percent keeps logPlayback from deriving one from the failed player's position.
        completionPercent = 0;
        dismiss();
        // Returning true keeps the player from also calling onCompletion.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LOG.debug("VideoActivity onNewIntent");
        // The activity is being reused for another video. Playback and watch time are logged
        // first, while the fields still describe the outgoing item; then the percent is reset and
        // the new intent read, and the following onResume loads the new URL.
        visible = true;
        logPlayback();
        logWatchTime();
        completionPercent = -1;
        readIntent(intent);

        if (logUsage && feedItem != null) {
            UsageTracker.trackItemEnter(feedItem, section, navFrom, null, null, -1, false, usageFilter);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }
    }

    @Override
    protected void onPause() {
        LOG.debug("VideoActivity onPause");
        // Releases audio focus and hides the controls. A video that is playing is paused and its
        // playback logged, so it neither keeps focus nor keeps playing in the background.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && audioFocusListener != null) {
            am.abandonAudioFocus(audioFocusListener);
        }

        if (controls != null) {
            controls.hideControls();
        }
        flipboardManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    logPlayback();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Stores the video's size and duration, subscribes to size changes, and keeps the screen
        // on while playing.
        videoHeight = mp.getVideoHeight();
        videoWidth = mp.getVideoWidth();
        duration = mp.getDuration();
        mp.setOnVideoSizeChangedListener(this);
        mp.setScreenOnWhilePlaying(true);

        if (videoView != null) {
            // With a video view present, it sizes the video for the current orientation, enables
            // the controls, resets the once-per-video logging flag and start time, and starts
            // playback.
            int orientation = getOrientation();
            videoView.updateVideoSize(videoWidth, videoHeight, orientation);
            setAdVisibility(orientation);
            controls.setEnabled(true);
            usageLogged = false;
            startTime = System.currentTimeMillis();
            completed = false;
            videoView.start();

            // The player reports 0 for each dimension until a size is known, and in that case the
            // spinner stays until onVideoSizeChanged reports a real size.
            if ((videoHeight > 0) && (videoWidth > 0)) {
                busyView.setVisibility(View.GONE);
            }

            // Set only after the video view existed, so finish's watched-time metric depends on a
            // started player.
            prepared = true;
        }
    }

    @Override
    protected void onResume() {
        LOG.debug("VideoActivity onResume");
        super.onResume();

        // A resume after the first one that never got a URI loaded ends the activity.
        if (!firstResume && !uriLoaded) {
            finish();
        }
        firstResume = false;

        // Playback is restarted on every resume that has a URL; resumePosition, saved in
        // onSaveInstanceState or by the CTA click, is sought to in startPlayback.
        if (videoUrl != null) {
            startPlayback(Uri.parse(videoUrl));
        }

        // The window is forced to full screen on each resume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a player with a known duration has a position worth keeping. It is paused and its
        // position stored in resumePosition, which the next startPlayback seeks to.
        if (videoView != null && videoView.getDuration() > 0) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        LOG.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Updates the stored size, which onConfigurationChanged reuses, hides the spinner once
        // both sides are positive, and resizes the video and the ad strip for the current
        // orientation.
        videoHeight = height;
        videoWidth = width;

        if ((height > 0) && (width > 0)) {
            busyView.setVisibility(View.GONE);
        }
        int orientation = getOrientation();
        videoView.updateVideoSize(width, height, orientation);
        setAdVisibility(orientation);
    }

    @Override
    public void applyOrientation() {
        // Requesting USER also stops the orientation listener's handling, which skips any reading
        // while that orientation is requested.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
