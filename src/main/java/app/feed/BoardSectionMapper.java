/*
 * An RxJava Function that captures fourteen values at construction and, on each apply, hands them
 * with the incoming value to AdLoaderHelper.createTamAdObservable. The stream supplies only one
 * Map argument, so every other input that helper needs has to be fixed here when the mapper is
 * created.
 */
package app.feed;

import flipboard.model.Ad;
import flipboard.service.AdManager2;
import flipboard.service.Section;

import ads.AdQueryConfig;

import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.functions.Function;

public final class BoardSectionMapper implements Function {
	public final Ad ad;
	public final long timestamp;
	public final AdManager2.PlacedAd sectionPage;
	public final Section section;
	public final boolean hasHeader;
	public final int itemWidth;
	public final int itemHeight;
	public final List items;
	public final List extraItems;
	public final Map extras;
	public final AdQueryConfig callback;
	public final boolean showFooter;
	public final Ad fallbackAd;
	public final boolean isEnabled;

	public BoardSectionMapper(Ad ad, long timestamp, AdManager2.PlacedAd sectionPage, Section section, boolean hasHeader, int itemWidth, int itemHeight, List items, List extraItems, Map extras, AdQueryConfig callback, boolean showFooter, Ad fallbackAd, boolean isEnabled) {
		this.ad = ad;
		this.timestamp = timestamp;
		this.sectionPage = sectionPage;
		this.section = section;
		this.hasHeader = hasHeader;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.items = items;
		this.extraItems = extraItems;
		this.extras = extras;
		this.callback = callback;
		this.showFooter = showFooter;
		this.fallbackAd = fallbackAd;
		this.isEnabled = isEnabled;
	}

	@Override
	public final Object apply(Object obj) {
		// The incoming element is cast to Map, so a non-Map emission fails with
		// ClassCastException; the helper's result, whatever it returns, becomes this step's
		// output.
		return AdLoaderHelper.createTamAdObservable(ad, timestamp, sectionPage, section, hasHeader, itemWidth, itemHeight, items, extraItems, extras, callback, showFooter, fallbackAd, isEnabled, (Map) obj);
	}
}
