/*
 * Turns a video reference into an Intent and starts the matching screen for feed videos, ad videos
 * and inline videos. createVideoIntent asks VideoSourceResolver for a playback type. From that
 * type it builds an intent for the in-app YouTube player, the YouTube app, a browser or the native
 * player, and returns null when none applies. startVideo launches that intent or shows an error
 * message. startAdVideo and startInlineVideo build VideoActivity intents directly;
 * startInlineVideo also caches the item, animates from the tapped view and passes the activity
 * result back through a callback.
 */
package app.feed

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.feed.VideoSourceResolver.PlaybackType
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.service.UserManager
import flipboard.toolbox.usage.UsageEvent
import app.R

object ItemNavigator {
    @JvmStatic
    fun startVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null,
        filter: UsageEvent.Filter? = null
    ) {
        val intent = createVideoIntent(
            context,
            originSectionId,
            moreVideosSectionId,
            feedItemId,
            videoItem,
            videoUrl,
            navFrom,
            logUsage,
            singleTop,
            startMethod,
            filter
        )

        // If we've got an Intent, launch it now!
        if (intent != null) {
            // A null intent comes from a missing URL, an INVALID type or a YouTube URL without a v
            // parameter. It produces a toolbar error only when the context is the activity type
            // checked here; other contexts get nothing.
            context.startActivity(intent)
        } else if (context is FlipboardActivity) {
            context.toolbarHelper?.showErrorMessage(context.getString(R.string.video_unavailable))
        }
    }

    @JvmStatic
    fun createVideoIntent(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null,
        filter: UsageEvent.Filter? = null
        ): Intent? {
        // Without a URL there is nothing to resolve, so no intent is built.
        if (videoUrl == null) {
            return null
        }
        // A null videoItem passes null for the mime type, service and H.264 URL.
        val videoSource: PlaybackType = VideoSourceResolver.resolvePlaybackType(
            videoUrl, videoItem?.mimeType, videoItem?.service, videoItem?.h264URL
        )

        var intent: Intent? = null
        when (videoSource) {
            PlaybackType.YOUTUBE_API -> {
                // Play in-app when the URL carries a YouTube video id
                val youTubeId = Uri.parse(videoUrl).getQueryParameter("v")
                if (youTubeId != null) {
                    intent = Intent(context, YouTubePlayerActivity::class.java)
                    intent.putExtra("youtube_video_id", youTubeId)
                    intent.putExtra("sid", originSectionId)
                    videoItem?.let {
                        intent.putExtra("extra_current_item", it.idString)
                    }
                    intent.putExtra("flipboard_nav_from", navFrom)
                    intent.putExtra("flipboard_filter", filter)
                    intent.putExtra("log_usage", logUsage)
                    // The launched-by flag is added only for preselected items, and it is false
                    // when the context is not that activity type.
                    if (videoItem?.preselected == true) {
                        intent.putExtra(
                            "launched_by_flipboard_activity",
                            (context as? FlipboardActivity)?.launchedByFlipboard ?: false
                        )
                    }
                    UserManager.log.d("starting youtube player activity")
                }
            }
            PlaybackType.YOUTUBE_APP -> {
                // Launch via installed YouTube app
                val youTubeId = Uri.parse(videoUrl).getQueryParameter("v")
                if (youTubeId != null) {
                    try {
                        // The vnd.youtube scheme hands only the id to the app that handles it;
                        // none of the extras used for the in-app player are passed on.
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$youTubeId"))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }

                }
            }
            PlaybackType.YOUTUBE_WEBVIEW,
            PlaybackType.WEBVIEW -> {
                // Both web cases open the raw URL with ACTION_VIEW and leave the choice of app to
                // the system.
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
            }
            PlaybackType.NATIVE -> {
                // Use the native player
                val finalUrl = videoItem?.h264URL ?: videoUrl

                intent = TvVideoActivity.createIntent(
                    context,
                    finalUrl,
                    videoItem?.mimeType,
                    navFrom,
                    originSectionId,
                    moreVideosSectionId,
                    feedItemId,
                    singleTop,
                    startMethod,
                    filter
                )
            }
            // The invalid case records the URL with the exception and leaves the intent null.
            PlaybackType.INVALID -> recordException(IllegalArgumentException("Invalid video URL"), "URL: $videoUrl")
        }
        return intent
    }


    @JvmStatic
    fun startAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Ad videos skip createVideoIntent and always open VideoActivity.
        val intent = Intent(context, VideoActivity::class.java)
            .putExtra("video_url", videoInfo.url)
            .putExtra("impressionValues", videoInfo.metric_values)
            .putExtra("extra_is_portrait", videoInfo.vertical)

        // The section id extra is set only when a section is given.
        section?.let {
            intent.putExtra("extra_section_id", section.remoteId)
        }

        context.startActivity(intent)
    }

    fun startInlineVideo(activity: FlipboardActivity, view: View, item: FeedItem?, videoUrl: String?,
                         impressionMetrics: AdMetricValues?, isPortrait: Boolean,
                         seekTo: Int, firedQuartileMetrics: BooleanArray, section: Section?,
                         onResult: (Intent?) -> Unit) {
        // The item is put in FeedItemCache for the section before launch, while only its id
        // travels in the Intent.
        item?.let {
            FeedItemCache.putForSection(section, it)
        }
        // vast_seek_to and video_fired_imp carry the inline player's position and its
        // already-fired quartile flags to the full-screen player.
        val intent = Intent(activity, VideoActivity::class.java)
                .putExtra("video_url", videoUrl)
                .putExtra("impressionValues", impressionMetrics)
                .putExtra("vast_seek_to", seekTo)
                .putExtra("video_fired_imp", firedQuartileMetrics)
                .putExtra("extra_is_portrait", isPortrait)
                .putExtra("feed_item_id", item?.id)

        section?.let{
            intent.putExtra("extra_section_id", it.remoteId)
        }

        // The scale-up animation starts from the tapped view's full bounds.
        val options = ActivityOptions.makeScaleUpAnimation(
            view, 0, 0, view.width, view.height
        )

        // Request code 101 is used, and only the result data reaches onResult. The request and
        // result codes are dropped, so a cancelled launch still calls onResult with whatever data
        // came back.
        activity.startActivityForResultWithListener(
            intent,
            101,
            { requestCode, resultCode, data ->
                onResult(data)
            },
            options.toBundle()
        )
    }
}
