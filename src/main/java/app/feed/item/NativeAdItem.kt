/*
 * Presents a URL item as "native-ad", reusing its core and sourceUrl.
 */
package app.feed.item

class NativeAdItem<T, R>(val item: UrlItem<T>, val flintAd: R, val clickValue: String?, val clickTrackingUrls: List<String>) : UrlItem<T>("native-ad", item.core, item.sourceUrl)
