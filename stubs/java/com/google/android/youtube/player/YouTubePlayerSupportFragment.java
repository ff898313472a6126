// Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment of the YouTube Android
// Player API (not served by Maven Central): without the player service, initialisation reports
// SERVICE_MISSING to the listener once the fragment is created.
package com.google.android.youtube.player;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (isAdded()) {
            reportMissing();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reportMissing();
    }

    /**
     * This reports a failure once and drops the listener, while the real fragment connects to the
     * YouTube player service.
     */
    private void reportMissing() {
        if (listener != null) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
            listener = null;
        }
    }
}
