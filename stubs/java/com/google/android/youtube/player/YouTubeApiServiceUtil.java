// Stand-in for com.google.android.youtube.player.YouTubeApiServiceUtil of the YouTube Android Player API
// (not served by Maven Central): the player service is never present, so callers fall back to the app or web.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    /**
     * This always gives SERVICE_MISSING, while the real API checks the installed YouTube app.
     */
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
