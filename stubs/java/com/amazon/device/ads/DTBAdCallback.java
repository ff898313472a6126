// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads, the aps-sdk), which Maven Central does not
// serve: only the members the app calls; no bid is ever requested.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
