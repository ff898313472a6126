/*
 * Holds one ad: public fields mirroring the ad server's reply, plus fields the app fills in such
 * as time, loadingTime and the placement details. Its methods are read-only checks over item,
 * assets and ad_type that classify the ad (valid, native, VAST, third-party, mediation, MRAID
 * size) and pick the content to draw. Nested classes describe assets, their tappable hot spots,
 * buttons and video. Asset also maps hot spots from asset pixels into view pixels, using the same
 * scale and centring used to draw the asset.
 */
package flipboard.model;

import java.util.List;

import flipboard.service.AdManager2;

/**
 * An ad from the ad server (Flint): what to show (item or assets), where (page, pacing) and how
 * its impressions and metrics are reported.
 */
public class Ad {
    public String ad_type;
    public String sub_type;
    public String ad_id;
    public String flcpm;
    public String flint_bidder;
    public String flint_ad_id;
    public String orderId;
    /** The id of the ad query that served this ad (sent back with an ad report). */
    public Long queryId;
    public FeedItem item;
    public List<Asset> assets;
    public List<String> impression_tracking_urls;
    public String impressionValue;
    public boolean impressionLogged;
    public String impressionReason;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    public int page;
    public int position;
    /** How far (in items) the ad was placed from its requested position. */
    public int adDrift;
    /** The page index the ad was counted at when seen (its own page for full-page ads). */
    public int placementIndex;
    /** The remote id of the section the ad was seen in. */
    public String sectionId;
    /** Seconds the ad stays valid after it was received; 0 means it does not expire. */
    public long ttl;
    public long loadingTime;
    /** Clicks open the ad's deep link (or store page) rather than a web page. */
    public boolean deeplink_clicks;
    public String click_value;
    public List<String> click_tracking_urls;
    public String lineItemId;
    public String mediationAdapterClassName;
    public AdMetricValues metric_values;
    public List<VendorVerification> vendor_verification_scripts;
    /** The creative already embeds the Open Measurement SDK. */
    public boolean opensdk_preembedded;
    /** Ads shown with this one (e.g. pages placed inside a storyboard carousel). */
    public List<CompanionAds> companion_ads;
    /** Set by the ad loader, never read from the ad server's reply. */
    public transient AdManager2.PlacedAd dfp_companion_ad;
    /** Id of the brand-safety keys set that goes with this ad (fetched from the ad server). */
    public String brandsafety;
    /** The franchise (collection) a promoted-collection ad stands for. */
    public String franchiseId;
    public String franchiseType;
    /**
     * The time the ad was received, in milliseconds, set through setTime. It is 0 while unset,
     * which keeps isExpired false.
     */
    private long time;
    /** The video a tap on a video hot spot plays. */
    public VideoInfo video_info;
    /** The call-to-action buttons shown over the ad, if any. */
    public ButtonInfo button_info;

    public ButtonInfo getButtonInfo() {
        return button_info;
    }

    /** A DFP native ad whose media is a video. */
    public boolean isDfpVideoAd() {
        // A null item, or an item with no DFP media content, counts as not a video ad.
        return item != null && item.getDfpMediaContent() != null && item.getDfpMediaContent().hasVideoContent();
    }

    /** A DFP native video ad that wraps its content item (shown as a persistent video card). */
    public boolean isDfpPersistentVideo() {
        return isDfpVideoAd() && item.getRefersTo() != null;
    }

    public String getImpressionValue() {
        return impressionValue;
    }

    public int getPage() {
        return page;
    }

    public int getPosition() {
        return position;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public long getTime() {
        return time;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isExpired(long now) {
        // ttl is in seconds and time in milliseconds, hence the factor of 1000: with time
        // 1,000,000 and ttl 60, the ad expires once now exceeds 1,060,000.
        return ttl > 0 && time > 0 && now > time + ttl * 1000;
    }

    public boolean isNoAd() {
        return "no-ad".equals(ad_type);
    }

    /** A DFP ad filled through a mediation network rather than by Google itself. */
    public boolean isDfpMediationAd() {
        // Only a non-null adapter class name counts, and any name under the admob mediation
        // package is treated as not mediated.
        return mediationAdapterClassName != null && !mediationAdapterClassName.startsWith("com.google.ads.mediation.admob");
    }

    public boolean is300x250Mraid() {
        return isMraidOfSize(300, 250);
    }

    public boolean is300x600Mraid() {
        return isMraidOfSize(300, 600);
    }

    /** Sized like FeedItem.isMraidFullBleed: an mraid-adx item by its first DFP size, a plain mraid item by its own size. */
    private boolean isMraidOfSize(int width, int height) {
        if (item == null) {
            return false;
        }
        // An mraid-adx item is matched by the first entry of its DFP sizes, and a missing or empty
        // list means no match. For example, sizes [300x250, 728x90] make is300x250Mraid true and
        // is300x600Mraid false.
        if (item.isType("mraid-adx")) {
            List<DfpAdSize> sizes = item.getDfp_ad_sizes();
            DfpAdSize first = sizes == null || sizes.isEmpty() ? null : sizes.get(0);
            return first != null && first.getWidth() == width && first.getHeight() == height;
        }
        DfpAdSize size = item.getSize();
        // Any other item must be of type mraid, and its own size must match exactly.
        return item.isType("mraid") && size != null && size.getWidth() == width && size.getHeight() == height;
    }

    /** An ad with an item to show (not an empty "no-ad" slot). */
    public boolean isValid() {
        return item != null && !isNoAd();
    }

    /** An ad whose creative a network (DFP/AdX) serves, not the ad server's own item. */
    public boolean isThirdPartyNetworkAd() {
        return item != null && (item.isDfpRedirect() || item.isNativeAdx());
    }

    public boolean isNative() {
        return "native".equals(ad_type);
    }

    public boolean isVast() {
        return item != null && item.isVast();
    }

    public String getText(String name) {
        if (assets != null) {
            for (Asset asset : assets) {
                // The first asset with that name wins, and name must not be null; a missing assets
                // list or no match returns null.
                if (name.equals(asset.name)) {
                    return asset.text;
                }
            }
        }
        return null;
    }

    /**
     * The asset closest in size to width x height: the smallest that covers it, else the largest.
     * When allowSmaller is false an asset smaller than the space is only taken if nothing else is.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowSmaller) {
        if (assets == null || assets.isEmpty()) {
            return null;
        }
        Asset best = null;
        Asset largest = null;
        for (Asset asset : assets) {
            // Tracks the asset with the biggest area. The strict comparison keeps the earlier
            // asset on a tie.
            if (largest == null || asset.width * asset.height > largest.width * largest.height) {
                largest = asset;
            }
            boolean covers = asset.width >= width && asset.height >= height;
            // best is the smallest-area asset that still covers the requested space. With assets
            // 300x250, 600x500 and 1200x1000 and a 500x400 space, the two larger ones cover it and
            // 600x500 wins. For a 2000x2000 space none covers, and the result is 1200x1000.
            if (covers && (best == null || asset.width * asset.height < best.width * best.height)) {
                best = asset;
            }
        }
        if (best == null && allowSmaller) {
            best = largest;
        }
        return best != null ? best : largest;
    }

    /** One creative of the ad: an image (url, size) or a text. */
    public static class Asset {
        public String name;
        public String text;
        public String url;
        public int width;
        public int height;
        public boolean allowLetterbox;
        public List<HotSpot> hot_spots;
        /** The image already loaded (e.g. by the ad SDK), shown when there is no url. */
        public transient android.graphics.drawable.Drawable drawable;

        /** How much the asset is scaled to show in a view of width x height (fit when letterboxed, else crop). */
        public float getScaleFactor(int viewWidth, int viewHeight) {
            // A zero or negative size would divide by zero, so the asset is left unscaled.
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            float scaleX = viewWidth / (float) width;
            float scaleY = viewHeight / (float) height;
            // Fit takes the smaller ratio so the whole asset shows, and crop takes the larger so
            // the asset fills the view: a 300x250 asset in a 600x600 view gives 2.0 and 2.4.
            return allowLetterbox ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        }

        /** The hot spot's area in view pixels: scaled by [scale] and centred like the asset. */
        public android.graphics.RectF getHotspotScreenRectF(HotSpot hotSpot, float scale, int viewWidth, int viewHeight) {
            // Both edges start from the offset that centres the scaled asset, which is negative
            // when the asset overflows the view. For that 300x250 asset at scale 2.4 in a 600x600
            // view, the left edge is (600 - 720) / 2 = -60, so a hot spot at x 10 starts at -60 +
            // 24 = -36.
            float left = (viewWidth - width * scale) / 2f + hotSpot.x * scale;
            float top = (viewHeight - height * scale) / 2f + hotSpot.y * scale;
            return new android.graphics.RectF(left, top, left + hotSpot.width * scale, top + hotSpot.height * scale);
        }
    }

    /** A tappable area of an asset (in asset pixels): opens click_url or, when video_supported, plays the ad's video. */
    public static class HotSpot {
        /**
         * Position and size are in the asset's own pixels; getHotspotScreenRectF converts them to
         * view pixels.
         */
        public int x;
        public int y;
        public int width;
        public int height;
        public String click_url;
        public String click_value;
        public List<String> click_tracking_urls;
        public boolean video_supported;
    }

    /** The buttons an ad shows over its creative. */
    public static class ButtonInfo {
        public List<AdButton> buttons;
    }

    /** One ad button: its text and where a tap goes. */
    public static class AdButton {
        public String text;
        public String click_url;
        public String click_value;
    }

    /** A video the ad plays, with its metric URLs. */
    public static class VideoInfo {
        public String url;
        public AdMetricValues metric_values;
        /** A portrait (vertical) video. */
        public boolean vertical;
    }
}
