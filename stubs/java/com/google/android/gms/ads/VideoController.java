// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private boolean muted = true;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }

    /**
     * play, pause and stop do nothing in this stub and fire no lifecycle callback, unlike the real
     * controller.
     */
    public void play() {}

    public void pause() {}

    public void stop() {}

    public void mute(boolean mute) { muted = mute; }

    public boolean isMuted() { return muted; }

    public boolean hasVideoContent() { return false; }

    public boolean isCustomControlsEnabled() { return false; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}

        public void onVideoPlay() {}

        public void onVideoPause() {}

        public void onVideoEnd() {}

        public void onVideoMute(boolean muted) {}
    }
}
