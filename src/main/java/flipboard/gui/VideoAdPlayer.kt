/*
 * Plays one bound video through ExoPlayer in a PlayerView, optionally behind IMA ads, and reports
 * progress, buffering, ad events and play time to a PlaybackListener. bind() stores the URL and
 * listener; the first start() of a session builds and prepares the player, and later starts resume
 * from the position pausePlayback() saved. Player and ad callbacks count play time only while
 * content, not an ad, is running. endSession() reports that total and releases the player, and
 * clear() unbinds.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Pair
import android.view.View
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import app.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import flipboard.toolbox.usage.UsageEvent
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.feed.VideoSourceResolver as CookieUtil
import app.feed.Logger
import app.feed.VideoAdTagBuilder
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The play icon and control view are optional; with shouldMute true the player volume is zero and
 * audio focus is never requested.
 */
class VideoAdPlayer(
  private val playerView: PlayerView,
  private val loadingView: View,
  private val playIcon: View? = null,
  private val shouldMute: Boolean = true,
  private val playerControlView: PlayerControlView? = null,
) {
  private val logger = Logger.getOrCreate("video")

  private var player: ExoPlayer? = null
  private var videoUri: Uri? = null
  private var mimeType: String? = null
  private var callbacks: PlaybackListener? = null
  /**
   * True from the first start() or play-icon click until endSession(); it gates creating and
   * releasing the player.
   */
  private var sessionStarted = false
  private var started = false
  // -9223372036854775807 marks an unset time
  private var startPositionMsec: Long = -9223372036854775807L
  private var videoWidth: Int = 0
  private var videoHeight: Int = 0
  private var progressDisposable: Disposable? = null
  /**
   * Sticky: once an ad STARTED event arrives it stays true until clear().
   */
  private var adStarted = false
  /**
   * True between the ad loader's content pause and resume requests; play time and progress are not
   * counted while set.
   */
  private var contentPaused = false
  private var adTagUri: Uri? = null
  private var prerollReason: UsageEvent.PrerollReason? = null
  private var adsManager: com.google.android.exoplayer2.ext.ima.ImaAdsLoader? = null
  /**
   * Elapsed-realtime mark of the current playing stretch, or 0 when none is open; closed stretches
   * add into playTimeMillis.
   */
  private var lastResumeTime: Long = 0
  private var playTimeMillis: Long = 0
  private var startCount: Int = 0
  private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

  val startPosition: Long get() = startPositionMsec

  /**
   * A player the user starts ([autoPlay] false, as the TV video screen's) plays with sound; an
   * autoplaying one is muted.
   */
  constructor(playerView: PlayerView, loadingView: View, autoPlay: Boolean, playerControlView: PlayerControlView?) :
      this(playerView, loadingView, null, autoPlay, playerControlView)

  // The call forms the TV video screen reads the player by.
  fun adStarted(): Boolean = adStarted
  /** What the session's pre-roll came to (reported with the session when an ad started). */
  fun adInfo(): UsageEvent.PrerollReason? = prerollReason
  fun duration(): Long = duration
  fun currentPosition(): Long = currentPosition
  fun pause() = pausePlayback()
  fun reset() = clear()

  fun getAdStarted(): Boolean {
    return adStarted
  }

  fun getPrerollReason(): UsageEvent.PrerollReason? {
    return prerollReason
  }

  fun setPrerollReason(value: UsageEvent.PrerollReason?) {
    prerollReason = value
  }

  fun setAdTagUri(adTagUri: Uri?) {
    this.adTagUri = adTagUri
  }

  private fun initializePlayer() {
    logger.d("[${hashCode()}] initialize player")
    // Only builds a player when none exists, so repeated calls within a session reuse it.
    if (player == null) {
      val context = playerView.context
      val player = ExoPlayer.Builder(context).build()
      player.addListener(playerListener)
      playerView.player = player
      playerControlView?.player = player
      if (shouldMute) {
        player.volume = 0f
      }
      this.player = player
      // Media is prepared right away, which needs bind() to have set the video URI first; without
      // one the player stays empty.
      prepareMedia()
    }
  }

  private fun prepareMedia() {
    val player = player ?: return
    val videoUri = this.videoUri ?: return
    logger.d("[${hashCode()}] preparing media source: video URI = $videoUri, ad tag URI = $adTagUri")
    val context = playerView.context
    val dataSource = DefaultHttpDataSource.Factory()
    dataSource.setUserAgent(Util.getUserAgent(context, context.getString(R.string.user_agent)))
    val host = videoUri.host
    // Requests to the listed host or any of its subdomains carry the CookieUtil cookies joined
    // into one Cookie header.
    if (host != null && (host.equals("media.example", ignoreCase = true) || host.endsWith(".media.example", ignoreCase = true))) {
      CookieUtil.getCookies()?.let { cookies ->
        dataSource.setDefaultRequestProperties(mapOf("Cookie" to cookies.joinToString("; ")))
      }
    }
    // HLS is chosen when the URL path contains m3u8 or the MIME type matches case-insensitively;
    // anything else is read as a progressive stream.
    val mediaSource = if (videoUri.path?.contains("m3u8") == true || "application/x-mpegURL".equals(mimeType, ignoreCase = true)) {
      HlsMediaSource.Factory(dataSource).createMediaSource(MediaItem.Builder().setUri(videoUri).setMimeType("application/x-mpegURL").build())
    } else {
      ProgressiveMediaSource.Factory(dataSource).createMediaSource(MediaItem.Builder().setUri(videoUri).build())
    }
    // If an ad tag URI is available, configure IMA
    val adTagUri = this.adTagUri // We copy the reference to a local val so the smart cast optimization below works
    if (adTagUri != null) {
      val adDataSource = DefaultHttpDataSource.Factory()
      adDataSource.setUserAgent(Util.getUserAgent(context, context.getString(R.string.user_agent)))
      // Create an ad loader
      val adsManager = VideoAdTagBuilder.createAdsLoader(context, adEventListener, adErrorListener)
      // Attach ad loader to player
      adsManager.setPlayer(player)
      // Hook up the mediaSource with IMA by passing the ad loader
      val adMediaSource = AdsMediaSource(
        mediaSource,
        DataSpec(adTagUri),
        Pair.create(videoUri, adTagUri),
        ProgressiveMediaSource.Factory(adDataSource),
        adsManager,
        playerView,
      )
      // The ad loader is kept so releasePlayer() can detach and release it.
      player.setMediaSource(adMediaSource)
      this.adsManager = adsManager
    } else {
      player.setMediaSource(mediaSource)
    }
    player.prepare()
  }

  private fun releasePlayer() {
    logger.d("[${hashCode()}] release player")
    playerView.player = null
    // The ad loader is detached from the player before either is released.
    adsManager?.setPlayer(null)
    adsManager?.release()
    adsManager = null
    player?.release()
    player = null
  }

  private fun startPlayback(playIconClicked: Boolean = false) {
    // A second call while playing does nothing, so the progress ticker and audio focus request are
    // not duplicated.
    if (started) {
      return
    }
    started = true
    // A tapped icon fades out and is then hidden with its alpha restored; otherwise it is hidden
    // at once.
    if (playIconClicked && playIcon != null) {
      playIcon.animate().alpha(0f).withEndAction { resetPlayIcon() }
    } else {
      playIcon?.visibility = View.GONE
    }
    logger.d("[${hashCode()}] start video at: $startPositionMsec")
    // Seeking to the saved position resumes where pausePlayback left off.
    player?.seekTo(startPositionMsec)
    player?.play()
    // Progress is polled every 400 ms and delivered on the main thread; ticks that arrive while
    // the main thread is busy are dropped.
    progressDisposable = Flowable.interval(400, TimeUnit.MILLISECONDS)
        .onBackpressureDrop()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe {
          reportProgress(it)
        }
    if (!shouldMute) {
      val context = playerView.context
      if (context != null) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { onAudioFocusChange(it) }
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
      }
    }
  }

  /**
   * @param pausePlayer whether the player should be paused.
   */
  fun pausePlayback(pausePlayer: Boolean = true) {
    // Calls while not playing return early, so the saved position is not overwritten.
    if (!started) {
      return
    }
    started = false
    playIcon?.visibility = View.VISIBLE
    // Saving the position lets the next start resume; within 500 ms of the end it snaps to 0, e.g.
    // 29,700 of 30,000 ms starts over.
    setStartPosition(currentPosition)
    logger.d("[${hashCode()}] pause video, current playback position: $startPositionMsec")
    // Passing false updates only this object's state, leaving the player as it is.
    if (pausePlayer) {
      player?.pause()
    }
    progressDisposable?.dispose()
    progressDisposable = null
    if (!shouldMute) {
      val audioManager = playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (audioManager != null && audioFocusListener != null) {
        audioManager.abandonAudioFocus(audioFocusListener)
      }
    }
  }

  init {
    playIcon?.visibility = View.GONE
    loadingView.visibility = View.GONE
    playIcon?.setOnClickListener(::onPlayIconClick)
  }

  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
      // Ready hides the loading view, buffering shows it, and the end reports 100 percent
      // progress.
      when (state) {
        3 -> { // ready
          loadingView.visibility = View.GONE
        }
        2 -> { // buffering
          loadingView.visibility = View.VISIBLE
        }
        4 -> { // ended
          logger.d("[${this@VideoAdPlayer.hashCode()}] playback ended")
          callbacks?.onProgress(100f, duration)
          // With no control view, the end pauses this object; the player itself is paused only
          // when there is no play icon.
          if (playerControlView == null) {
            pausePlayback(playIcon == null)
          }
        }
      }
      player?.let { player ->
        // fully buffered
        if (player.bufferedPercentage == 100) {
          logger.d("[${this@VideoAdPlayer.hashCode()}] buffering complete")
          callbacks?.onBufferingComplete()
        }
      }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
      videoWidth = videoSize.width
      videoHeight = videoSize.height
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (isPlaying) {
        // Starts while an ad holds the content, or later than 500 ms into it, are not counted as
        // starts.
        if (!contentPaused && (currentPosition <= 500)) {
          startCount++
        }
        if (!contentPaused) {
          lastResumeTime = SystemClock.elapsedRealtime()
        }
      } else {
        // Closes the open stretch, e.g. resumed at 10,000 and stopped at 25,000 elapsed ms adds
        // 15,000 to playTimeMillis.
        if (lastResumeTime != 0L) {
          playTimeMillis += SystemClock.elapsedRealtime() - lastResumeTime
        }
        lastResumeTime = 0
      }
      callbacks?.onPlayingChanged(isPlaying)
    }
  }

  private val adEventListener = AdEvent.AdEventListener { onAdEvent(it) }

  private val adErrorListener = AdErrorEvent.AdErrorListener { onAdError(it) }

  private fun onAdEvent(event: AdEvent) {
    // Once STARTED is seen, adStarted stays true whatever later events arrive.
    adStarted = adStarted || event.type == AdEvent.AdEventType.STARTED
    // Pausing content for an ad closes the play-time stretch and resuming reopens it, so ad time
    // is left out of playTimeMillis.
    if (event.type == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
      contentPaused = true
      if (lastResumeTime != 0L) {
        playTimeMillis += SystemClock.elapsedRealtime() - lastResumeTime
      }
      lastResumeTime = 0
    } else if (event.type == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
      contentPaused = false
      lastResumeTime = SystemClock.elapsedRealtime()
    }
    callbacks?.onAdEvent(event, contentPaused)
  }

  private fun onAdError(event: AdErrorEvent) {
    // Any ad error records the pre-roll outcome as an ad load error.
    prerollReason = UsageEvent.PrerollReason.ad_load_error
    logger.d("[${hashCode()}] IMA ad error event: ${event.error}")
  }

  private fun onAudioFocusChange(focusChange: Int) {
    // Audio focus changes are ignored.
  }

  private fun onPlayIconClick(view: View) {
    // Same flow as start(), but the icon fades out instead of vanishing.
    if (!sessionStarted) {
      initializePlayer()
    }
    startPlayback(playIconClicked = true)
    sessionStarted = true
  }

  private fun resetPlayIcon() {
    playIcon?.visibility = View.GONE
    playIcon?.alpha = 1f
  }

  private fun reportProgress(nanos: Long) {
    // No progress is reported while an ad holds the content.
    if (contentPaused) {
      return
    }
    val duration = this.duration
    // Duration is positive only once known; the unset value is negative and skipped.
    if (duration > 0) {
      // E.g. 15,000 ms into 60,000 ms gives 25; values outside 0 to 100 are dropped.
      val progressPercent = 100f * currentPosition / duration
      if ((progressPercent >= 0) && (progressPercent <= 100)) {
        callbacks?.onProgress(progressPercent, duration)
      }
    }
  }

  interface PlaybackListener {
    fun onAdEvent(event: AdEvent, contentPaused: Boolean) {}
    fun onBufferingComplete()

    /**
     * @param progressPercent video progress in percents, from 0 to 100.
     * @param duration video duration in milliseconds.
     */
    fun onProgress(progressPercent: Float, duration: Long)
    fun onPlayingChanged(isPlaying: Boolean)

    /**
     * Called when a video session is finished.
     */
    fun onSessionEnd(playTimeMillis: Long, startCount: Int)
  }

  val currentPosition: Long
    get() = player?.currentPosition ?: -9223372036854775807L

  val duration: Long
    get() = player?.duration ?: -9223372036854775807L

  val videoAspectRatio: Float
    get() = if (videoWidth > 0 && videoHeight > 0) {
      // E.g. 1920 by 1080 gives about 1.78; 0 until both dimensions are known.
      videoWidth * 1F / videoHeight
    } else {
      0f
    }

  fun setStartPosition(startPositionMsec: Long) {
    val duration = player?.duration ?: -9223372036854775807L
    this.startPositionMsec = if (duration == -9223372036854775807L || duration - startPositionMsec < 500) {
      // If the requested start position is less than .5 seconds before the end,
      // start from the beginning instead.
      0
    } else {
      startPositionMsec
    }
  }

  /**
   * Starts video playback, or resumes paused video.
   */
  fun start() {
    // Only the first start of a session builds the player; later calls just resume.
    if (!sessionStarted) {
      initializePlayer()
    }
    startPlayback()
    sessionStarted = true // Note: should be set to true after initializePlayer()
  }

  /**
   * Pauses a running video and reports total playback time
   */
  fun endSession() {
    pausePlayback()
    if (sessionStarted) {
      logger.d("[${hashCode()}] session end, total play time: ${playTimeMillis} ms")
      callbacks?.onSessionEnd(playTimeMillis, startCount)
      // Play time resets with each session end, but startCount is zeroed only by clear().
      playTimeMillis = 0
      // The player is released, so the next start() builds and prepares a new one.
      releasePlayer()
    }
    sessionStarted = false
  }

  /**
   * Stores the media and listener and shows the views; no player is made until start() or an icon
   * tap.
   */
  fun bind(videoUrl: String, mimeType: String?, callbacks: PlaybackListener) {
    logger.d("[${hashCode()}] bind: $videoUrl")
    playerView.visibility = View.VISIBLE
    playIcon?.visibility = View.VISIBLE
    videoUri = Uri.parse(videoUrl)
    this.mimeType = mimeType
    this.callbacks = callbacks
  }

  /**
   * Resets to the unbound state without releasing the player; endSession() does that.
   */
  fun clear() {
    logger.d("[${hashCode()}] clear")
    playerView.visibility = View.GONE
    playIcon?.visibility = View.GONE
    loadingView.visibility = View.GONE
    videoUri = null
    mimeType = null
    adTagUri = null
    prerollReason = null
    callbacks = null
    lastResumeTime = 0
    playTimeMillis = 0
    startCount = 0
    contentPaused = false
    // The unset value goes through the 500 ms rule; with no player it yields 0.
    setStartPosition(-9223372036854775807L)
    adStarted = false
  }

}
