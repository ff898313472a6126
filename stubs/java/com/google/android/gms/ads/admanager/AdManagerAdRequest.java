// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which Maven Central
// does not serve whole (its play-services-ads-api part is missing): only the members the app calls; no ad is ever served.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import com.google.android.gms.ads.AdRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdManagerAdRequest extends AdRequest {
    private final Map<String, Object> customTargeting;
    private final String contentUrl;
    private final List<String> neighboringContentUrls;

    private AdManagerAdRequest(Builder b) {
        customTargeting = b.customTargeting; contentUrl = b.contentUrl; neighboringContentUrls = b.neighboringContentUrls;
    }

    public Bundle getCustomTargeting() {
        Bundle bundle = new Bundle();
        // A list value becomes its String.valueOf form, such as [a, b], whereas the real SDK joins
        // list values with commas, such as a,b.
        for (Map.Entry<String, Object> e : customTargeting.entrySet()) bundle.putString(e.getKey(), String.valueOf(e.getValue()));
        return bundle;
    }

    public String getContentUrl() { return contentUrl; }

    public List<String> getNeighboringContentUrls() { return neighboringContentUrls; }

    public static final class Builder {
        private final Map<String, Object> customTargeting = new LinkedHashMap<>();
        private String contentUrl;
        private List<String> neighboringContentUrls = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) { customTargeting.put(key, value); return this; }

        public Builder addCustomTargeting(String key, List<String> values) { customTargeting.put(key, values); return this; }

        public Builder setContentUrl(String contentUrl) { this.contentUrl = contentUrl; return this; }

        public Builder setNeighboringContentUrls(List<String> urls) { this.neighboringContentUrls = urls; return this; }

        /**
         * Ignored in this stub, as is addNetworkExtrasBundle, so neither reaches the built
         * request, unlike the real builder.
         */
        public Builder setPublisherProvidedId(String id) { return this; }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) { return this; }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
    }
}
