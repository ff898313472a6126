// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean startMuted;
    private final boolean customControlsRequested;

    private VideoOptions(Builder b) { startMuted = b.startMuted; customControlsRequested = b.customControlsRequested; }

    public boolean getStartMuted() { return startMuted; }

    public boolean getCustomControlsRequested() { return customControlsRequested; }

    public static final class Builder {
        private boolean startMuted = true;
        private boolean customControlsRequested;

        public Builder setStartMuted(boolean startMuted) { this.startMuted = startMuted; return this; }

        public Builder setCustomControlsRequested(boolean requested) { this.customControlsRequested = requested; return this; }

        /**
         * Ignored in this stub, unlike the real builder, which records the choice on the options.
         */
        public Builder setClickToExpandRequested(boolean requested) { return this; }

        public VideoOptions build() { return new VideoOptions(this); }
    }
}
