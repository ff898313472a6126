// Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API
// (not served by Maven Central): only the members the app calls.
package com.google.android.youtube.player;

/**
 * Declares only some of the library's player methods: calls such as play, seekToMillis or
 * loadVideo are absent here.
 */
public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
    int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    void addFullscreenControlFlag(int flag);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void cueVideo(String videoId);

    void release();

    boolean isPlaying();

    void pause();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }
}
