// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) { super(code, message, domain); }

    /**
     * Always null in this stub; the real error carries the response info when the SDK has it.
     */
    public ResponseInfo getResponseInfo() { return null; }
}
