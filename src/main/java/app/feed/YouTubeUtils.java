package app.feed;

import android.content.pm.PackageManager;

import flipboard.service.FlipboardManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

/**
 * Helper methods for checking the availability of YouTube and creating player fragments.
 */
public class YouTubeUtils {

	public static final Logger log = Logger.getLogger("youtube");

	private static final int YOUTUBE_VERIFIED = 2;

	private static final int UNKNOWN = -1;
	private static final int NOT_INSTALLED = 0;
	private static final int INSTALLED = 1;
	private static int youtubeState = UNKNOWN;

	/**
	 * Checks whether the YouTube API service is available or, failing that, whether the YouTube app is installed,
	 * and caches the result in youtubeState.
	 */
	private static void checkYouTubeInstalled() {
		if (youtubeState == UNKNOWN) {
			if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.getInstance().getContext()).equals(YouTubeInitializationResult.SUCCESS)) {
				youtubeState = YOUTUBE_VERIFIED;
			} else {
				PackageManager pm = FlipboardManager.getInstance().getContext().getPackageManager();
				try {
					pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
					youtubeState = INSTALLED;
				} catch (PackageManager.NameNotFoundException e) {
					youtubeState = NOT_INSTALLED;
				}
			}
		}
	}

	public static YouTubePlayerSupportFragment newYouTubeRequest(YouTubePlayer.OnInitializedListener listener) {
		YouTubePlayerSupportFragment request = YouTubePlayerSupportFragment.newInstance();
		request.initialize("", listener);
		return request;
	}

	public static int getYouTubeState() {
		checkYouTubeInstalled();
		return youtubeState;
	}
}
