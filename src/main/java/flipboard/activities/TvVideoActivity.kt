/*
 * Full-screen video player screen: it reads a video URL, sections and a feed item from its launch
 * intent, binds a VideoAdPlayer, and plays after an optional preroll ad lookup. Intent parsing
 * fills the shared fields that playback setup, usage reporting and the player controls all read,
 * so parseIntent must run before preparePlayback and before any report. Playback starts from
 * onResume, or from applyPrerollInfo once a pending preroll answer arrives. Layout switches
 * between two constraint sets based on screen rotation, video aspect ratio and the fullscreen
 * toggle. Forced orientation requests are handed back to the user's rotation setting once the
 * device physically turns.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoAdPlayer
import flipboard.gui.bindView
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util.ColorHelper
import app.util.DimensionUtils
import app.util.observeOnMainThread
import history.createAndInsertViewHistoryItem
import rx.ResultSubscriber
import app.R
import tracking.UsageTracker
import app.feed.ItemNavigator
import app.feed.Logger

class TvVideoActivity : FlipboardActivity() {

    private val logger: Logger = Logger.getLogger("tv_video_activity")
    private val loadingView by bindView<FLBusyView>(R.id.tv_video_loading)
    private val playerView by bindView<PlayerView>(R.id.tv_video_player)
    private val playerControlView by bindView<TvPlayerControlView>(R.id.tv_video_player_control)
    private val titleViewFullscreen by bindView<TextView>(R.id.tv_video_fullscreen_title)
    private val backButton by bindView<View>(R.id.tv_video_back)
    private val backTitleGroup by bindView<Group>(R.id.tv_video_back_title_group)
    private val feedContainer by bindView<ViewGroup>(R.id.tv_video_feed_container)

    /**
     * Set when portrait is forced and portraitRequested when landscape is forced; the orientation
     * listener clears each one once the device reaches the forced orientation.
     */
    private var landscapeRequested = false
    private var portraitRequested = false
    /**
     * Starts at 0, the undefined configuration orientation, so the first real orientation change
     * always triggers a relayout.
     */
    private var lastOrientation: Int = 0
    /**
     * Set by the control view's play and cleared by pause or any orientation change; in portrait
     * it picks the compact layout only for videos whose aspect ratio is below 1.
     */
    private var fullscreenToggled = false
    /**
     * Passed to progress tracking; lastIndexOf(true) at session end gives the highest set index,
     * or -1 when none is set.
     */
    private var viewedSegments = BooleanArray(5)
    /**
     * Becomes true when the user moves to the next or previous video from the controls, and is
     * reported with the session end.
     */
    private var startMethodReported = false
    private var startMethod: String? = null
    /**
     * True while a preroll ad lookup is outstanding; onResume skips starting playback so the ad
     * tag and reason are set first.
     */
    private var prerollPending = false
    /**
     * Makes getCurrentPosition report the full duration after the video reaches 100 percent.
     */
    private var playCompleted = false

    private var videoProgress = 0f
    private lateinit var videoUrl: String
    private var videoMimeType: String? = null
    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    private var currentSection: Section? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String
    private var filter: UsageEvent.Filter? = null
    private var feedView: FeedView? = null
    private var orientationListener: OrientationEventListener? = null

    private lateinit var videoComponent: VideoAdPlayer

    override fun getScreenName(): String = "video"

    private val videoListener = object : VideoAdPlayer.PlaybackListener {
        // Reports the finished session with whatever feedItem, segments and start method are
        // current, so callers must end the session before replacing those fields.
        override fun onSessionEnd(durationMillis: Long, clipDurationSec: Int) {
            if (logger.enabled) {
                logger.d("Video total play time $durationMillis ms")
            }
            feedItem?.let { feedItem ->
                UsageTracker.trackVideoSessionEnd(
                        feedItem,
                        originSection,
                        durationMillis,
                        viewedSegments.lastIndexOf(true),
                        clipDurationSec,
                        startMethod,
                        startMethodReported,
                        videoComponent.adStarted(),
                        navFrom,
                        videoComponent.adInfo(),
                        filter)
            }
        }

        override fun onAdEvent(event: AdEvent, isAd: Boolean) {
            PrerollAdManager.onAdEvent(event, isAd)
        }

        override fun onBufferingComplete() {
        }

        // Acts only when the value changes; a progress of 42.7 is tracked as 42, and exactly 100
        // marks completion and brings the controls up.
        override fun onProgress(progress: Float, durationMillis: Long) {
            val currentProgress = videoProgress
            if (currentProgress != progress) {
                videoProgress = progress
                if (progress == 100f) {
                    playCompleted = true
                    playerControlView.show()
                }

                feedItem?.let {
                    UsageTracker.trackVideoProgress(it, originSection, progress.toInt(), viewedSegments, navFrom, filter)
                }
            }
        }

        // Keeps the screen awake only while video is actually playing; playing again clears the
        // completed state.
        override fun onPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playCompleted = false
                playerControlView.onPlaybackStarted()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private val controlListener = object : TvPlayerControlView.PlayerController {
        // Returns useCompactLayout, so the play/pause state the control view shows follows the
        // layout rather than the player.
        override fun isPlaying(): Boolean {
            return useCompactLayout
        }

        // In portrait it returns to the regular layout only for videos with an aspect ratio below
        // 1; in landscape it forces portrait and marks the request for the orientation listener.
        override fun pause() {
            fullscreenToggled = false
            if (isPortraitRotation) {
                if (isPartiallyVisible) {
                    updateLayout()
                }
            } else {
                landscapeRequested = true
                portraitRequested = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        // For an aspect ratio below 1, portrait switches to the compact layout and landscape
        // forces portrait; any other ratio, including 0 before the size is known, forces
        // landscape.
        override fun play() {
            fullscreenToggled = true
            if (isPartiallyVisible) {
                if (isPortraitRotation) {
                    updateLayout()
                } else {
                    landscapeRequested = true
                    portraitRequested = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                landscapeRequested = false
                portraitRequested = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        // True only when both an item and a current section exist and the item is a video.
        override fun hasPlaylist(): Boolean {
            feedItem?.let { feedItem ->
                currentSection?.let { section ->
                    if (feedItem.isVideo) {
                        return true
                    }
                }
            }
            return false
        }

        override fun getCurrentItem() = feedItem?.let { feedItem ->
            currentSection?.let { section ->
                section.getNextItem(feedItem, "video")
            }
        }

        override fun getCurrentPosition(): Long {
            return if (playCompleted) videoComponent.duration() else videoComponent.currentPosition()
        }

        override fun getDuration(): Long {
            return videoComponent.duration()
        }

        // A neighbour counts only if it exists in the current section and has a video URL.
        override fun hasNext(): Boolean = currentSection?.let { section ->
            feedItem?.let { feedItem ->
                val next = section.getNextItem(feedItem, "video")
                next?.videoUrl != null
            }
        } ?: false

        // Launches the next item through ItemNavigator with the chosen start method name.
        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            currentSection?.let { section ->
                feedItem?.let { feedItem ->
                    startMethodReported = true
                    section.getNextItem(feedItem, "video")?.let {
                        ItemNavigator.startVideo(this@TvVideoActivity, originSection?.sectionId, moreVideosSection?.sectionId, it.getIdString(), it, it.getVideoUrl(), "media_player", true, true, method.name)
                    }
                }
            }
        }

        override fun hasPrevious(): Boolean = currentSection?.let { section ->
            feedItem?.let { feedItem ->
                val previous = section.getPreviousItem(feedItem, "video")
                previous?.videoUrl != null
            }
        } ?: false

        // Mirrors playNext, using the item before the current one.
        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            feedItem?.let { feedItem ->
                currentSection?.let { section ->
                    startMethodReported = true
                    section.getPreviousItem(feedItem, "video")?.let {
                        ItemNavigator.startVideo(this@TvVideoActivity, originSection?.sectionId, moreVideosSection?.sectionId, it.getIdString(), it, it.getVideoUrl(), "media_player", true, true, method.name)
                    }
                }
            }
        }
    }

    /**
     * Consumes every touch so the player view gets no other handling, and toggles the controls
     * only on ACTION_DOWN.
     */
    private fun onPlayerTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (playerControlView.isShowing) {
                playerControlView.hide()
            } else {
                playerControlView.show()
            }
        }
        return true
    }

    /**
     * Adds the running stretch to the stored active time: 4000 ms stored plus a resume 2500 ms ago
     * posts 6500 ms for the origin section; nothing is posted without an origin section.
     */
    private fun reportSectionTimeSpent() {
        originSection?.let { section ->
            var spent = activeTime
            if (resumeTime > 0) {
                spent += System.currentTimeMillis() - resumeTime
            }
            SectionViewUsageTracker.eventBus.post(SectionTimeSpent(section.sectionId, spent))
        }
    }

    /**
     * Starts playback here only when onResume skipped it for a pending preroll and the activity is
     * still resumed; otherwise clearing the flag lets the next onResume start it.
     */
    private fun applyPrerollInfo(prerollInfo: PrerollInfo) {
        videoComponent.setAdTagUri(prerollInfo.adTagUri)
        videoComponent.setPrerollReason(prerollInfo.reason)
        if (prerollPending) {
            if (isActivityResumed) {
                videoComponent.start()
            }
            prerollPending = false
        }
    }

    /**
     * Binds the video and clears old preroll state first; without an origin section, a feed item
     * and preroll permission it applies an invalid_feed_item reason at once, which leaves
     * prerollPending false.
     */
    private fun preparePlayback() {
        videoComponent.bind(videoUrl, videoMimeType, videoListener)
        PrerollAdManager.clear()

        val section = originSection
        val item = feedItem
        if (section != null && item != null && item.adPreRollOk) {
            prerollPending = true
            PrerollAdManager.subscribe()
            // The result is applied on the main thread because applyPrerollInfo may start the
            // player.
            PrerollAdManager.getPrerollAd(section, item)
                    .observeOnMainThread()
                    .doOnNext { prerollInfo ->
                        applyPrerollInfo(prerollInfo)
                    }.subscribe(ResultSubscriber())
        } else {
            applyPrerollInfo(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    /**
     * Same time calculation as the section report, but tracked against the current feed item.
     */
    private fun reportItemViewed() {
        feedItem?.let {
            var timeSpent = activeTime
            if (resumeTime > 0) {
                timeSpent += System.currentTimeMillis() - resumeTime
            }
            if (logger.enabled) {
                logger.d("VideoActivity item viewed time spent: $timeSpent ")
            }
            UsageTracker.trackItemViewed(it, originSection, false, 1, 1, timeSpent, navFrom, null, filter = filter)
        }
    }

    /**
     * The item report runs after the player session ends, using the fields of the video still
     * shown.
     */
    override fun onDestroy() {
        if (logger.enabled) {
            logger.d("TvVideoActivity onDestroy")
        }
        super.onDestroy()
        orientationListener?.disable()
        videoComponent.endSession()
        feedView?.destroy()
        reportItemViewed()
    }

    override fun finish() {
        if (logger.enabled) {
            logger.d("TvVideoActivity finish")
        }
        // The section time report is sent on finish, while onDestroy sends the item report.
        super.finish()
        reportSectionTimeSpent()
    }

    override fun onPause() {
        if (logger.enabled) {
            logger.d("TvVideoActivity onPause")
        }
        super.onPause()
        videoComponent.pause()
        playerControlView.hide()
    }

    override fun onResume() {
        // Fullscreen window flags are reapplied on every resume, before the super call.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (logger.enabled) {
            logger.d("TvVideoActivity onResume")
        }
        super.onResume()
        // Waits for applyPrerollInfo while a preroll lookup is outstanding.
        if (!prerollPending) {
            videoComponent.start()
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        if (logger.enabled) {
            logger.d("TvVideoActivity onNewIntent")
        }
        super.onNewIntent(newIntent)
        // Replaced so later reads of intent see the new video.
        setIntent(newIntent)

        // The old session ends and its progress state resets before any field changes, so the
        // session end reports the previous video.
        videoComponent.endSession()
        playCompleted = false
        videoComponent.reset()
        videoProgress = 0f
        viewedSegments = BooleanArray(5)
        startMethodReported = false

        // The item and section reports also run before parseIntent, and activeTime is zeroed so
        // the next video's time starts from nothing.
        reportItemViewed()
        reportSectionTimeSpent()
        activeTime = 0

        parseIntent(intent)
        preparePlayback()

        // Moves the more-videos feed to the new item.
        feedView?.setCurrentItem(feedItem)
    }

    override fun applyOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    private fun onBackButtonClick(v: View) {
        finish()
    }

    /**
     * updateLayout reads fullscreenToggled before it is reset, so the new layout still honours the
     * toggle once; later layouts use the reset value.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateLayout()
            fullscreenToggled = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (logger.enabled) {
            logger.d("TvVideoActivity onCreate")
        }
        // With no intent the method returns before any layout is set or any player is created.
        super.onCreate(savedInstanceState)
        swipeBackEnabled = false
        setFullscreenMode(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val intent = intent ?: return
        setContentView(R.layout.tv_video_activity)

        // Created before updateLayout, which may read the video aspect ratio.
        videoComponent = VideoAdPlayer(playerView, loadingView, autoPlay = false, playerControlView = playerControlView)
        updateLayout()
        // Runs after setContentView because it writes the fullscreen title view.
        parseIntent(intent)

        loadingView.indeterminateDrawable.colorFilter = ColorHelper.getColorFilter(Color.WHITE)
        playerControlView.setMediaPlayerController(controlListener)

        // The more-videos feed is added only when an origin section was found.
        originSection?.let { origin ->
            val moreVideos = FeedView(this, origin, moreVideosSection, "media_player", feedItem)
            moreVideos.bind()
            feedContainer.addView(moreVideos.getView())
            feedView = moreVideos
        }

        backButton.setOnClickListener { v: View -> this.onBackButtonClick(v) }
        playerView.setOnTouchListener { v: View, event: MotionEvent -> this.onPlayerTouch(v, event) }
        // The back and title group follows the controls' visibility.
        playerControlView.setShowHideCallback { show: Boolean -> backTitleGroup.setVisibility(if (show) View.VISIBLE else View.GONE) }

        // Once the device physically reaches the forced orientation, drop the request flag;
        // otherwise hand orientation back to the user's rotation setting.
        orientationListener = object : OrientationEventListener(this) {
            // Acts only with system auto-rotate on and an orientation forced; a reading within 5
            // degrees of 0 or 180 counts as portrait, and within 5 of 90 or 270 counts as
            // landscape, so 3 and 178 match portrait, 92 matches landscape, and 45 matches
            // neither.
            override fun onOrientationChanged(rotation: Int) {
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        if (kotlin.math.abs(rotation) < 5 || kotlin.math.abs(rotation - 180) < 5) {
                            if (landscapeRequested) {
                                landscapeRequested = false
                            } else if (!portraitRequested) {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        } else if (kotlin.math.abs(rotation - 90) < 5 || kotlin.math.abs(rotation - 270) < 5) {
                            if (portraitRequested) {
                                portraitRequested = false
                            } else if (!landscapeRequested) {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    }
                }
            }
        }.apply { enable() }

        preparePlayback()
    }

    /**
     * Rebuilds the root constraints by cloning one of two layout files; the compact set also adds
     * the title to the back group so it shows and hides with the controls.
     */
    private fun updateLayout() {
        val root: ConstraintLayout = findViewById(R.id.tv_video_main)
        if (useCompactLayout) {
            val set = ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_activity_fullscreen)
            }
            set.applyTo(root)
            backTitleGroup.setReferencedIds(intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back))
        } else {
            val set = ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_activity)
            }
            set.applyTo(root)
            backTitleGroup.setReferencedIds(intArrayOf(R.id.tv_video_back))
        }
    }

    private fun parseIntent(intent: Intent) {
        // A missing URL throws here, leaving the screen without a video.
        videoUrl = requireNotNull(intent.getStringExtra("extra_video_url"))
        videoMimeType = intent.getStringExtra("extra_video_mime_type")

        originSection = intent.getStringExtra("extra_origin_section_id")?.let {
            FlipboardManager.instance.currentUser.findSection(it)
        }
        moreVideosSection = intent.getStringExtra("extra_more_videos_section_id")?.let {
            FlipboardManager.instance.currentUser.findSection(it)
        }
        // The more-videos section is preferred for next and previous navigation, and also searched
        // first for the item.
        currentSection = moreVideosSection ?: originSection
        val id = intent.getStringExtra("extra_feed_item_id")
        var feedItem = moreVideosSection?.findItem(id)
        if (feedItem == null) {
            feedItem = originSection?.findItem(id)
        }
        this.feedItem = FeedItemValidator.unwrapActivityItem(feedItem)
        this.navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        // Opening is tracked and a history entry is added only when an item was found.
        this.filter = intent.getSerializableExtra("flipboard_filter") as UsageEvent.Filter?
        this.startMethod = intent.getStringExtra("extra_start_method")
        this.feedItem?.let { item ->
            UsageTracker.trackItemOpened(item, originSection, navFrom, null, null, filter = filter)
            createAndInsertViewHistoryItem(item)
            titleViewFullscreen.text = item.strippedTitle
        }
    }

    private val isPortraitRotation: Boolean
        get() = DimensionUtils.getScreenOrientation(this).let { it == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || it == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }

    private val isPartiallyVisible: Boolean
        get() = videoComponent.videoAspectRatio > 0 && videoComponent.videoAspectRatio < 1

    private val useCompactLayout: Boolean
        get() = !isPortraitRotation || (isPartiallyVisible && fullscreenToggled)

    companion object {
        // Optional ids and the start method are added only when non-null; with singleTop,
        // relaunching while this screen is on top reuses it through onNewIntent.
        fun createIntent(context: Context, videoUrl: String, mimeType: String?, navFrom: String, originSectionId: String?, moreVideosSectionId: String?, feedItemId: String?, singleTop: Boolean, startMethod: String?, filter: UsageEvent.Filter?): Intent {
            return Intent(context, TvVideoActivity::class.java).apply {
                putExtra("extra_video_url", videoUrl)
                putExtra("extra_video_mime_type", mimeType)
                originSectionId?.let {
                    putExtra("extra_origin_section_id", it)
                }
                moreVideosSectionId?.let {
                    putExtra("extra_more_videos_section_id", it)
                }
                feedItemId?.let {
                    putExtra("extra_feed_item_id", it)
                }
                putExtra("extra_nav_from", navFrom)
                putExtra("flipboard_filter", filter)
                if (singleTop) {
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startMethod?.let {
                    putExtra("extra_start_method", it)
                }
            }
        }
    }
}
