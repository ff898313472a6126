/*
 * Chooses the Referer value for pages opened in the web view. fromUrl keeps only the scheme and
 * host of a page url, while fromItem takes the item's url whole. A null or unparsable input falls
 * back to DEFAULT_REFERRER.
 */
package referrer;

import app.feed.item.ContentItem;

import okhttp3.HttpUrl;

/** The Referer header that pages opened in the app's web view are sent with. */
public final class ReferrerUtils {
    /** Sent when no better referrer is known. */
    public static final String DEFAULT_REFERRER = "https://flipboard.com/";

    private ReferrerUtils() {
    }

    /** The origin of the page itself (scheme://host/), or the default for an unparsable url. */
    public static String fromUrl(String url) {
        // HttpUrl.parse returns null for anything that is not an http or https url, so such input
        // also gets the default.
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        if (httpUrl == null) {
            return DEFAULT_REFERRER;
        }
        return httpUrl.scheme() + "://" + httpUrl.host() + "/";
    }

    /** The url of the item the web view was opened from, or the default when it has none. */
    public static String fromItem(ContentItem<?> item) {
        String url = item != null ? item.getUrl() : null;
        return url != null ? url : DEFAULT_REFERRER;
    }
}
