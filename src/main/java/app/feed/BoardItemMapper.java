/*
 * An RxJava Function that holds fifteen values captured when it is built and, on each apply,
 * passes all of them, in constructor order, plus the incoming value to
 * AdLoaderHelper.resolveAdEntry. It lets that helper run as a map step in a stream, where the
 * stream supplies only the single ResultValue argument. The fields are final and set once, so the
 * same instance gives the same captured inputs to every emission.
 */
package app.feed;

import flipboard.gui.board.BrandSafetyTargetingKeys;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import rx.ResultValue;

import ads.AdQueryConfig;

import java.util.List;

import io.reactivex.rxjava3.functions.Function;

public final class BoardItemMapper implements Function {
	public final Ad ad;
	public final int position;
	public final Ad fallbackAd;
	public final FeedItem feedItem;
	public final Section section;
	public final int itemWidth;
	public final int itemHeight;
	public final AdQueryConfig callback;
	public final boolean showHeader;
	public final boolean showFooter;
	public final boolean isTablet;
	public final BrandSafetyTargetingKeys gridLayout;
	public final List items;
	public final boolean isEnabled;
	public final boolean useCache;

	public BoardItemMapper(Ad ad, int position, Ad fallbackAd, FeedItem feedItem, Section section, int itemWidth, int itemHeight, AdQueryConfig callback, boolean showHeader, boolean showFooter, boolean isTablet, BrandSafetyTargetingKeys gridLayout, List items, boolean isEnabled, boolean useCache) {
		this.ad = ad;
		this.position = position;
		this.fallbackAd = fallbackAd;
		this.feedItem = feedItem;
		this.section = section;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.callback = callback;
		this.showHeader = showHeader;
		this.showFooter = showFooter;
		this.isTablet = isTablet;
		this.gridLayout = gridLayout;
		this.items = items;
		this.isEnabled = isEnabled;
		this.useCache = useCache;
	}

	@Override
	public final Object apply(Object obj) {
		// The stream value is cast to ResultValue, so applying this mapper to any other type
		// throws ClassCastException before the helper runs; the helper's return value is passed
		// back to the stream unchanged.
		return AdLoaderHelper.resolveAdEntry(ad, position, fallbackAd, feedItem, section, itemWidth, itemHeight, callback, showHeader, showFooter, isTablet, gridLayout, items, isEnabled, useCache, (ResultValue) obj);
	}
}
