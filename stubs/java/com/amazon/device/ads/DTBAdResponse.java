// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads, the aps-sdk), which Maven Central does not
// serve: only the members the app calls; no bid is ever requested.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> customParams;

    public DTBAdResponse(Map<String, List<String>> customParams) { this.customParams = customParams; }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() { return customParams; }
}
