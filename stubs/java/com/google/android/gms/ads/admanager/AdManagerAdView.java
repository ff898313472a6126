// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;

public final class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;
    private String adUnitId;
    private final VideoController videoController = new VideoController();

    public AdManagerAdView(Context context) { super(context); }

    public AdManagerAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes; }

    public AdSize[] getAdSizes() { return adSizes; }

    public AdSize getAdSize() { return adSizes.length > 0 ? adSizes[0] : null; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public AdListener getAdListener() { return adListener; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    /** No ad is served: the listener hears onAdFailedToLoad with ERROR_CODE_NO_FILL. */
    public void loadAd(AdManagerAdRequest request) {
        if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
    }

    public ResponseInfo getResponseInfo() { return null; }

    public VideoController getVideoController() { return videoController; }

    /**
     * Records nothing in this stub, and pause, resume and destroy do nothing either; in the real
     * view these act on the loaded ad.
     */
    public void recordManualImpression() {}

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
