// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads, the aps-sdk), which Maven Central does not
// serve: only the members the app calls; no bid is ever requested.
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdRequest {
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();

    public void setSizes(DTBAdSize... sizes) { this.sizes.clear(); this.sizes.addAll(Arrays.asList(sizes)); }

    public void putCustomTarget(String key, String value) { customTargets.put(key, value); }

    /** No bid server: the callback hears onFailure. */
    public void loadAd(DTBAdCallback callback) { callback.onFailure(new AdError("No bid.")); }
}
