/*
 * Extends VideoView with fixed-size measuring, periodic progress and buffering callbacks, and a
 * count of watched time. updateVideoSize fits the video's aspect ratio to the screen and stores
 * the size that onMeasure reports. start reads the duration and begins the 400 ms polling loop in
 * notifyProgress, which ends once playback stops. playStartMillis marks the start of the open
 * viewing span; accumulateWatchTime folds it into watchedMillis on pause, at the start of a seek
 * drag and when the total is read, and setVideoURI resets both.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import flipboard.service.FlipboardManager;

public class FLVideoView extends VideoView {
    private BufferingUpdateListener bufferingListener;
    /**
     * Size onMeasure reports until updateVideoSize gets a non-zero video size.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;
    private VideoTapListener touchListener;
    private VideoCompletionListener progressListener;
    /**
     * -1 until start reads the real duration; notifyProgress divides by it.
     */
    private int duration = -1;
    private final Handler handler = new Handler();

    long playStartMillis;
    private long watchedMillis;

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyProgress();
        }
    };


    public FLVideoView(Context context, VideoTapListener touchListener, VideoCompletionListener progressListener) {
        super(context);
        this.touchListener = touchListener;
        this.progressListener = progressListener;
    }

    public void updateVideoSize(int videoWidth, int videoHeight, int orientation) {
        if (videoWidth != 0 && videoHeight != 0) {
            // Landscape uses the long screen side as width and the short side as height; comparing
            // videoWidth*availWidth with videoHeight*availHeight compares the two aspect ratios
            // without division. Example: a 640x480 video on a 1080x1920 screen gives 691200
            // against 921600, so the height is pinned to 1080 and the width becomes 691200/480 =
            // 1440.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int availWidth = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int availHeight = Math.max(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                int widthPerHeight = videoWidth * availWidth;
                int heightPerWidth = videoHeight * availHeight;
                if (widthPerHeight > heightPerWidth) {
                    this.videoWidth = availHeight;
                    this.videoHeight = heightPerWidth / videoWidth;
                } else {
                    this.videoWidth = widthPerHeight / videoHeight;
                    this.videoHeight = availWidth;
                }
            } else {
                // Portrait takes the short screen side as width and keeps the ratio: 640x480 on a
                // 1080-wide screen gives 1080x810.
                this.videoWidth = Math.min(FlipboardManager.getInstance().getScreenWidth(), FlipboardManager.getInstance().getScreenHeight());
                this.videoHeight = this.videoWidth * videoHeight / videoWidth;
            }
            // Fixing the surface size and requesting layout makes the next onMeasure report the
            // new size.
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);
            requestLayout();
            invalidate();
        }
    }

    void notifyProgress() {
        if (isPlaying()) {
            // Keeps polling only while a listener is set.
            if ((progressListener != null) || (bufferingListener != null)) {
                if (progressListener != null) {
                    // Integer percent: 30000 ms into a 120000 ms video gives 25.
                    progressListener.onProgress(100 * getCurrentPosition() / duration);
                }
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(getBufferPercentage());
                }
                // Reposts every 400 ms; a run that finds playback stopped does not repost, which
                // ends the loop.
                handler.postDelayed(progressRunnable, 400);
            }
        }
    }

    void accumulateWatchTime() {
        // 0 means no span is open, so repeated pauses or reads add nothing twice.
        if (playStartMillis != 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartMillis;
        }
        playStartMillis = 0;
    }

    public long getTotalWatchedTime() {
        // Folding in the open span also closes it; time played afterwards counts only once start
        // or onStopTrackingTouch sets playStartMillis again.
        accumulateWatchTime();
        return watchedMillis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always reports the stored video size.
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called on every touch with no null check; returning false leaves the event unconsumed.
        touchListener.onTouch();
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchTime();
    }

    public void setBufferingUpdateCallback(BufferingUpdateListener listener) {
        this.bufferingListener = listener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // The platform controller's seek bar is found by its resource name in the android package
        // at run time.
        SeekBar progressBar = (SeekBar) controller.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This listener replaces the controller's own, so a drag seeks here.
                if (fromUser) {
                    // The product is taken as long because a one-hour duration (3600000 ms) times
                    // progress 1000 exceeds the int range; progress 500 of max 1000 on a 120000 ms
                    // video seeks to 60000.
                    seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The span up to the drag is banked here and a new one opens when the drag ends.
                accumulateWatchTime();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FLVideoView.this.playStartMillis = SystemClock.elapsedRealtime();
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        playStartMillis = 0;
        watchedMillis = 0;
    }

    @Override
    public void start() {
        // The guard keeps repeated start calls from restarting the poll loop and the span timer.
        if (!isPlaying()) {
            super.start();
            // Duration, polling and the watch-time span begin only when a progress listener is
            // set, so a buffering listener alone gets no callbacks through start.
            if (progressListener != null) {
                duration = getDuration();
                notifyProgress();
                playStartMillis = SystemClock.elapsedRealtime();
            }
        }
    }


    public interface VideoCompletionListener {
        void onProgress(int progress);
    }


    public interface VideoTapListener {
        void onTouch();
    }

    public interface BufferingUpdateListener {
        void onBufferingUpdate(int percent);
    }
}
