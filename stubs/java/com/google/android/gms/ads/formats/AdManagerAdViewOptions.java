// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads.formats;

public final class AdManagerAdViewOptions {
    private final boolean manualImpressionsEnabled;

    private AdManagerAdViewOptions(boolean manual) { manualImpressionsEnabled = manual; }

    public boolean getManualImpressionsEnabled() { return manualImpressionsEnabled; }

    public static final class Builder {
        private boolean manual;

        public Builder setManualImpressionsEnabled(boolean enabled) { manual = enabled; return this; }

        public AdManagerAdViewOptions build() { return new AdManagerAdViewOptions(manual); }
    }
}
