/*
 * Decides when to fetch, hold and place ads as the user flips through one section's pages, and
 * logs what happens to each ad. onPageLanded counts pages shown since the last ad and, once pacing
 * allows, calls fetchAdForGroups. That method gathers brand-safety keys and neighbouring source
 * URLs, then starts either a server request (requestFlintAd) or a direct network request
 * (requestDfpAd). Both results arrive in adLoadCallback, which stores a non-native ad as nextAd or
 * hands a native ad to the callback. getNextAdToPlace later moves nextAd into the AdPlacementMap,
 * which onPageLanded reads to log ads the user flipped past; reinit sets enabled and creates that
 * map, so until it runs most instance entry points return early.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import app.feed.AdLauncher;
import app.feed.AdLoaderHelper;
import app.feed.CrashReportingKt;
import kj.ImageLoader;
import app.feed.Logger;
import app.util.DimensionUtils;
import app.util.MathUtils;
import app.util.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.DialogHelper;
import flipboard.gui.Floater;
import flipboard.gui.board.AdHelper;
import flipboard.gui.board.BrandSafetyTargetingKeys;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.ItemFromServer;

import rx.ResultSubscriber;
import app.rx.ValueSubject;

import ads.AdQueryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.R;

import io.reactivex.rxjava3.disposables.Disposable;

import dialogs.AlertDialogFragment;
import dialogs.DialogCallbacks;

import tracking.UsageTracker;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.functions.Action;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import androidx.fragment.app.DialogFragment;

/**
 * Responsible for requesting and tracking impressions for all ads in an item list.
 */
public class AdManager2 {

	/**
	 * Fires each non-empty tracking url.
	 */
	public static void fireTrackingUrls(List<String> impressionLoggingUrls) {
		// Null or empty entries are skipped and each remaining URL is requested through the
		// current user's client; the outcome is not observed here, and every caller checks the
		// list for null before calling.
		for (String url : impressionLoggingUrls) {
			if (TextUtils.isEmpty(url)) {
				continue;
			}
			FlipboardManager.getInstance().getFlapClient().fetchUrl(FlipboardManager.getInstance().getCurrentUser(), url);
		}
	}

	/**
	 * Each key is the event name sent to the server by requestFlintAd and fetchAdForEvent, while
	 * logAdEvent maps each constant to its own analytics event name.
	 */
	public enum AdEvent2 {
		IMPRESSION("impression"),
		SKIPPED("skipped"),
		UNPLACED("unplaced");

		public final String key;

		AdEvent2(String key) {
			this.key = key;
		}
	}

	/**
	 * This class wraps a flintAd. It is used to cache the wrapped ad with additional information
	 */
	public static class PlacedAd {
		public final Ad ad;
		/**
		 * Chosen from the ad's assets for the slot size; it stays null for native ads, which makes
		 * AdPlacementMap key the ad just before its page.
		 */
		public Ad.Asset asset;
		public Floater<? extends View> floater;
		public View view;
		/**
		 * When non-null, getNextAdToPlace pauses the manager and leaves this ad as nextAd instead
		 * of recording it, so markAdPlaced or replaceWithBackupAd must finish its placement.
		 */
		public BrandSafetyKeys brandSafetyKeys;
		/**
		 * Loaded by replaceWithBackupAd in place of this ad; when null, the ad is turned into a
		 * no-ad instead.
		 */
		public Ad backupAd;
		/** The header-bidding (Flint) winner attached when GAM loads. */
		public Ad flintAd;
		/** The MRAID container an MRAID ad was loaded into. */
		public flipboard.gui.MraidAdContainerView mraidView;

		/** The floating view of a video ad (as floater). */
		public Floater<? extends View> getAdView() {
			return floater;
		}

		public void setAdView(Floater<? extends View> adView) {
			this.floater = adView;
		}

		public PlacedAd(Ad ad) {
			this.ad = ad;
		}

		public PlacedAd(Ad ad, Ad.Asset asset) {
			this.ad = ad;
			this.asset = asset;
		}

		/**
		 * Passes true as the third argument, whereas adLoadCallback passes false when it picks the
		 * asset for nextAd.
		 */
		public void chooseAsset(int width, int height) {
			asset = ad.getBestAssetToDisplay(width, height, true);
		}
	}

	/**
	 * Receives each ad passed to logAdClick, and also brand-safety ads whose metric is sent
	 * through sendAdMetric.
	 */
	public static final ValueSubject<Ad> clickedAds = new ValueSubject<>();
	/** Every ad whose impression was logged, as it is logged. */
	public static final ValueSubject<Ad> impressionBus = new ValueSubject<>();
	public static final Logger log = Logger.getLogger("admanager");
	private final String sectionId;
	private final FeedItem feedItem;
	/**
	 * Read from AccessibilityManager on the first reinit and then shared by every instance; while
	 * true, reinit leaves ads disabled.
	 */
	private static Boolean touchExplorationEnabled;
	/**
	 * Pages between ads used when there is no section id or the config holds no pacing list for
	 * the key.
	 */
	private static int defaultAdPacing = 7;

	private final AdQueryConfig adConfig;

	/**
	 * Set when getNextAdToPlace holds a brand-safety ad; while true, getNextAdToPlace returns null
	 * without placing or fetching.
	 */
	private boolean paused = false;
	/**
	 * Checked in onPageLanded after the pacing decision, so it blocks fetches there without
	 * touching the page counters.
	 */
	public Boolean fetchDisabled = false;


	/**
	 * Compared with each ad's min_pages_before_shown, which adLoadCallback sets to the current
	 * pacing.
	 */
	private volatile int pagesShownSinceLastAd;
	private volatile int itemsShownSinceLastAd;
	/**
	 * Highest non-ad page index counted so far; -1 after reinit means no page has been counted
	 * yet.
	 */
	private volatile int lastPageIndexShown;

	/**
	 * Receives each accepted ad; native ads reach it only while no other native ad is unseen.
	 */
	private Function1<PlacedAd, Object> adCallback;

	/**
	 * Index of the previous landing, used by onPageLanded as one end of the range of ads that were
	 * flipped past.
	 */
	private volatile int currentPageIndex;
	private AdPlacementMap adMap;
	/**
	 * Count of ad pages landed on or skipped; it indexes the pacing list and, plus one, is sent as
	 * page targeting.
	 */
	private int pagesShown;
	private SizeProvider sizeProvider;
	private boolean enabled;
	private boolean allowDirectRequest = true;


	/**
	 * ad to show in the future
	 */
	volatile PlacedAd nextAd;

	/**
	 * the last ad that was placed
	 */
	volatile Ad lastAd;
	/**
	 * The last page that an ad has actually been placed on
	 */
	volatile int lastPlacedPageIndex;

	/**
	 * native ad that has been delivered but not landed on yet
	 */
	public Ad unseenNativeAd;

	/**
	 * The in-flight subscription; while non-null, requestFlintAd and requestDfpAd refuse to start
	 * another, and doFinally clears it.
	 */
	volatile Disposable request;
	/**
	 * a fetch is waiting until enough pages have been shown
	 */
	private boolean fetchPending = false;
	/** Set by the page owner while an ad fetch waits for the user's privacy consent. */
	public boolean pendingConsent;

	/**
	 * Private so instances come from create; adMap is not built here, and reinit must run before
	 * ads are tracked.
	 */
	private AdManager2(String sectionId, FeedItem item, AdQueryConfig adConfig, SizeProvider sizeProvider, Function1<PlacedAd, Object> adCallback) {
		this.sectionId = sectionId;
		this.feedItem = item;
		this.adConfig = adConfig;
		this.sizeProvider = sizeProvider;
		this.adCallback = adCallback;
	}

	/**
	 * Gives the ad slot size in pixels; a zero width or height makes adLoadCallback fall back to
	 * the display size.
	 */
	public interface SizeProvider {
		Point getSize();
	}

	static class AdPlacementMap {
		/**
		 * map storing placed ads. keys are page indexes multiplied by two, so an ad without an asset
		 * can be stored just before its page.
		 */
		private TreeMap<Integer, PlacedAd> placements = new TreeMap<>();

		/**
		 * Both bounds are exclusive. Flipping from page 3 to 6 selects keys 7 to 11: asset ads of
		 * pages 4 and 5 (keys 8, 10) and assetless ads of pages 4, 5 and 6 (keys 7, 9, 11). The ad
		 * on page 3 and an asset ad on page 6 are excluded.
		 */
		public Collection<PlacedAd> getAdsBetween(int start, int end) {
			SortedMap<Integer, PlacedAd> sub;
			if (end > start) {
				sub = placements.subMap(start * 2, false, end * 2, false);
			} else {
				//going backwards
				sub = placements.subMap(end * 2, false, start * 2, false);
			}
			return sub.values();
		}

		/**
		 * A later ad for the same key replaces the earlier one, since TreeMap keeps one value per
		 * key.
		 */
		public void addAd(int position, PlacedAd ad) {
			// ads without an asset are keyed just before the requested index
			if (ad.asset == null) {
				placements.put(position * 2 - 1, ad);
			} else {
				placements.put(position * 2, ad);
			}
		}
	}

	/**
	 * All four config flags are true, and feedItem is null, so pacing uses the feed or homefeed
	 * key and no partner audience is sent.
	 */
	public static AdManager2 create(String sectionId, SizeProvider sizeProvider, Function1<PlacedAd, Object> callback) {
		AdQueryConfig adConfig;
        adConfig = new AdQueryConfig(true,
						   true, true,
                           true);
		return new AdManager2(sectionId, null, adConfig, sizeProvider, callback);
	}

	/**
	 * Used as the doFinally action of requestDfpAd so a finished or disposed request no longer
	 * blocks new ones.
	 */
	private void clearRequest() {
		request = null;
	}

	/**
	 * Starts the request asynchronously and returns at once; a second call while request is set is
	 * reported as an exception and ignored. The passed pagesShown is pages since the last ad,
	 * unlike the pagesShown field used for targeting.
	 */
	private synchronized void requestFlintAd(boolean allowCachedOnly, int expandedPageIndex, String impressionValue, int pagesShown, AdEvent2 event, List<String> impressionLoggingUrls, List<String> thirdPartyUrls, BrandSafetyTargetingKeys brandSafetyData, List<String> thirdPartyUrlsNeighboring) {
		if (request != null) {
			RuntimeException exception = new RuntimeException("Tried to get an ad when there was already a request in progress");
			exception.printStackTrace();
			CrashReportingKt.recordException(exception, null);
			return;
		}
		// The section may not be found; then there is no board prefix and no ad hints, so adUnit
		// stays null.
		final Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);

		final long startTime = System.currentTimeMillis();
		log.info("[AD-REQUEST-START] Requesting ad from Flint...");
		String audience = feedItem != null ? feedItem.getPartnerID() : null;
		String boardPrefix = null;
		// Only a board that has a root topic sends its root topic as the prefix.
		if (section != null && section.isBoard() && !section.isBoardWithoutRoot()) {
			boardPrefix = section.getMeta().getRootTopic();
		}
		boolean hasImpression = false;
		if (impressionValue != null || event != null) {
			// the impression values are only sent when either one of them is present
			hasImpression = true;
		}
		// The pair holds width and height in dp, despite the start and end names used below.
		Pair<Integer, Integer> range = getAdSlotSize();
		final int start = range.first;
		final int end = range.second;

		final boolean demandChainingTestEnabled = false;
		AdUnit adUnit = null;
		AdHints adHints = section != null ? section.getMeta().getAdHints() : null;
		if (adHints != null) {
			adUnit = AdLoaderHelper.findDfpUnit(adHints);
		}

		// Targeting uses the pagesShown field plus one (ad pages passed), not the pagesShown
		// parameter.
		Map<String, Object> flintAdTargeting = AdHelper.buildAdTargeting(demandChainingTestEnabled, false, this.pagesShown + 1, allowDirectRequest, adUnit, brandSafetyData, null, null);

		// Optional fields are sent as null when absent: impression fields without hasImpression, a
		// pagesShown of 0, and allowCachedOnly when false.
		request = FlintAds.fetchAdWithParams(sectionId, audience, thirdPartyUrls,
				expandedPageIndex, hasImpression ? impressionValue : null, hasImpression && event != null ? event.key : null,
				hasImpression ? Long.valueOf(System.currentTimeMillis()) : null, pagesShown > 0 ? Integer.valueOf(pagesShown) : null, boardPrefix, allowCachedOnly ? Boolean.valueOf(allowCachedOnly) : null, demandChainingTestEnabled, false, flintAdTargeting,
				allowDirectRequest, null)
				.subscribeOn(Schedulers.io())
				.doOnNext(flintObject -> {
                                     // Throwing here turns an empty ad list into onError, which
                                     // only logs the failure.
                                     List<Ad> ads = flintObject.ads;
                                     if (ads == null || ads.isEmpty()) {
                                         throw new RuntimeException("No ad key in result object:");
                                     }
                                 })
				.flatMap(flintObject -> {
					Ad theAd = null;
					// use the first ad that is not a DFP redirect
					for (Ad a : flintObject.ads) {
						if (theAd == null && !"dfp_redirect".equals(a.sub_type)) {
							theAd = a;
						}
						// Every ad in the response gets its loading time, including any skipped as
						// a redirect.
						a.setLoadingTime(System.currentTimeMillis() - startTime);
					}
					// A chosen ad with a non-null flcpm sends the list to loadSingleAd; otherwise,
					// including when every ad is a redirect, loadNetworkAds handles it.
					boolean isPhone = theAd != null && theAd.flcpm != null ? true : false;

					if (isPhone) {
						return AdLoaderHelper.loadSingleAd(flintObject.ads, start, end, false, this.allowDirectRequest, false, adConfig, thirdPartyUrlsNeighboring, section, feedItem, this.pagesShown + 1, brandSafetyData);
					} else {
						return AdLoaderHelper.loadNetworkAds(flintObject.ads, start, end, false, this.allowDirectRequest, false, adConfig, thirdPartyUrlsNeighboring, section, feedItem, this.pagesShown + 1, brandSafetyData);
					}
				})
				.doFinally(new Action() {
					// Runs on completion, error or disposal, so request is cleared on every
					// ending.
					@Override
					public void run() {
						request = null;
					}
				})
				.subscribeWith(adLoadCallback());

		// These impression URLs fire as soon as the request is started, whether or not it later
		// succeeds.
		if (event == AdEvent2.IMPRESSION && impressionLoggingUrls != null && !impressionLoggingUrls.isEmpty()) {
			fireTrackingUrls(impressionLoggingUrls);
		}
	}


	/**
	 * Shared by requestFlintAd, requestDfpAd and replaceWithBackupAd, so every loaded ad passes
	 * through the same acceptance rules.
	 */
	private ResultSubscriber<PlacedAd> adLoadCallback() {
		return new ResultSubscriber<PlacedAd>() {
			@Override
			public void onNext(PlacedAd ad) {
				// Server-supplied minimums are overwritten with the current pacing; with pacing 7,
				// the ad waits until seven pages have been shown since the last ad.
				int adPacing = currentAdPacing();
				ad.ad.min_items_before_shown = adPacing;
				ad.ad.min_pages_before_shown = adPacing;

				boolean alreadyHaveNextAd = false;
				Ad.Asset asset = null;

				// Locked so only one ad is accepted while nextAd is empty; alreadyHaveNextAd means
				// this ad was accepted. A native ad is accepted but not stored in nextAd.
				synchronized (AdManager2.this) {
					if (ad.ad != null && nextAd == null) {
						ad.ad.setTime(System.currentTimeMillis());
						if (!ad.ad.isNative()) {
							Point size = sizeProvider.getSize();
							// A zero-sized slot, as before layout, is replaced by the display size
							// so an asset can still be chosen.
							if (size.x == 0 || size.y == 0) {
								size.set(DimensionUtils.getDisplayWidth(), DimensionUtils.getDisplayHeight());
							}
							ad.asset = ad.ad.getBestAssetToDisplay(size.x, size.y, false);
							nextAd = ad;
							asset = ad.asset;
						}
						alreadyHaveNextAd = true;
					}
				}

				log.info("[AD-RECEIVED] Got an Ad: ad type=" + ad.ad.ad_type + ", min_pages_before_shown=" + ad.ad.min_pages_before_shown);

				if (alreadyHaveNextAd) {
					// Only one native ad may be unseen at a time; a second one arriving before the
					// first is landed on is logged as unplaced.
					if (ad.ad.isNative()) {
						// Unlike other ads types that are always shown when requested, native ads might be deferred.
						// So if we do not use the ad immediately, log it as unplaced.
						if (unseenNativeAd == null) {
							lastAd = ad.ad;
							unseenNativeAd = ad.ad;
							adCallback.invoke(ad);
						} else {
							logImpression(ad.ad.getImpressionValue(), AdEvent2.UNPLACED, ad.ad.impression_tracking_urls, false, ad.ad, null);
						}
					} else {
						adCallback.invoke(ad);
					}
				} else {
					// Rejected because nextAd was already set, so this ad is reported as unplaced.
					boolean isUnplaced = ad.ad != null;
					if (isUnplaced) {
						logImpression(ad.ad.getImpressionValue(), AdEvent2.UNPLACED, ad.ad.impression_tracking_urls, false, ad.ad, null);
					}
				}

				// Only a non-native ad accepted above has an asset, and its image is prefetched so
				// it is cached before the page is shown.
				if (asset != null) {
					ImageLoader.newRequestBuilder(FlipboardManager.getInstance().getContext())
							.load(asset.url)
							.prefetch();
				}
			}

			@Override
			public void onError(Throwable error) {
				// A failed load leaves nextAd untouched; the next landing that passes the pacing
				// checks tries again.
				log.error("QUERY FAIL %s", error.getMessage());
			}
		};
	}

	/**
	 * Height excludes the action bar, and both sides are converted from pixels to dp for the
	 * request.
	 */
	private Pair<Integer, Integer> getAdSlotSize() {
		Point size = sizeProvider.getSize();
		Context context = FlipboardManager.getInstance().getContext();
		int actionBarHeight = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.action_bar_height);

		int width = DimensionUtils.toDp(size.x, context);
		int height = DimensionUtils.toDp(size.y - actionBarHeight, context);

		return new Pair<>(width, height);
	}

	/**
	 * Scans groups from one before the insertion range start through its end inclusive, marks each
	 * isBrandSafetyOk, and merges their items' tags, keywords and adjacent topics. With range (5,
	 * 7) it reads groups 4 to 7. Null source URLs are dropped from the content set.
	 */
	private BrandSafetyTargetingKeys gatherBrandSafety(List<Group> groupedItems) {
		Set<String> tags = new HashSet<>();
		Set<String> keywords = new HashSet<>();
		Set<String> adjacentTopics = new HashSet<>();
		Set<String> content = new HashSet<>();
		Boolean firstPageContentHasGlobalBrandSafetyTag = null;
		String firstItemSourceURL = null;


		Pair<Integer, Integer> range = null;

		if (groupedItems != null && !groupedItems.isEmpty()) {
			// Uses size minus one so the inclusive loop end below stays a valid index.
			range = getAdInsertionRange(groupedItems.size() - 1);
		}
		log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems == null ? 0 :  groupedItems.size()));

		if (canInsertAd(groupedItems)) {
			if (range != null) {
				log.debug("Brand Safety Ad insertion range {" + range.first + " , " + range.second + "}");

				int startRange = range.first > 0 ? range.first - 1 : 0;
				for (int i = startRange; i <= range.second; i++) {
					Group group = groupedItems.get(i);
					group.isBrandSafetyOk = true;
					for (FeedItem item : group.getItems()) {
						tags.addAll(item.getBrandSafetyTags());
						keywords.addAll(item.getBrandSafetyKeywords());
						adjacentTopics.addAll(item.getBrandSafetyAdjacentTopics());
						content.add(item.getSourceURL());
						if (firstItemSourceURL == null) {
							firstItemSourceURL = item.getSourceURL();
							if (!item.getBrandSafetyTags().isEmpty()) {
								// Only the first item decides this flag, and it stays null when
								// that item has no brand-safety tags.
								firstPageContentHasGlobalBrandSafetyTag = item.getBrandSafetyTags().contains("b:clean");
							}
						}
						log.debug(">>> Brand Safety page index " + i + " item: " + item.getStrippedTitle());
					}
				}
			}
		}

		return new BrandSafetyTargetingKeys(tags, keywords, adjacentTopics, content.stream().filter(Objects::nonNull).collect(Collectors.toSet()), firstItemSourceURL, firstPageContentHasGlobalBrandSafetyTag);
	}

	/**
	 * Returns source URLs of groups from one before the insertion range start up to its end,
	 * exclusive and capped at the list size. With range (5, 7) over 10 groups it reads groups 4, 5
	 * and 6; null URLs are dropped.
	 */
	private List<String> getNeighboringUrls(List<Group> groupedItems) {
		if (groupedItems == null || groupedItems.isEmpty()) {
			return Collections.emptyList();
		}

		Pair<Integer, Integer> range = getAdInsertionRange(groupedItems.size());

		if (range == null) {
			return Collections.emptyList();
		}

		int startRange = range.first > 0 ? range.first - 1 : 0;
		int endRange = groupedItems.size() < range.second ? groupedItems.size() : range.second;

		log.debug(String.format("[Neighboring Urls] (Start Range: %d) (End Range: %d) (Grouped Items Size: %d)", startRange, endRange, groupedItems.size()));

		return groupedItems.subList(startRange, endRange).stream()
				.limit(endRange - startRange)
				.flatMap(AdManager2::itemStream)
				.map(ItemFromServer::getSourceURL)
				.filter(AdManager2::isNotNullUrl)
				.collect(Collectors.toList());
	}


	/**
	 * Checked in order: deep-link ads and market URIs open an ACTION_VIEW intent; the app's own
	 * scheme goes to section or follow handling or the general URL handler, falling back to the ad
	 * launcher; other web URLs go to the ad launcher; anything else is ignored.
	 */
	public static void handleAdClick(final FlipboardActivity activity, Section section, final Ad ad, String uriStr) {
		if (uriStr == null) {
			return;
		}
		if (ad.deeplink_clicks || uriStr.startsWith("market:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
			if (section != null) {
				intent.putExtra("extra_origin_section_id", section.getRemoteId());
			}
			intent.putExtra("flipboard_nav_from", "advertisement");
			activity.startActivity(intent);
		} else if (uriStr.startsWith("flipboard:")) {
			final Uri uri = Uri.parse(uriStr);
			// The last path segment names the section; when it is empty the showSection and
			// addsection hosts do nothing.
			String remoteId = uri.getLastPathSegment();
			if ("showSection".equalsIgnoreCase(uri.getHost())) {
				if (!TextUtils.isEmpty(remoteId)) {
					String title = uri.getQueryParameter("title");
					String coverImageURL = uri.getQueryParameter("imageURL");
					String referrer = uri.getQueryParameter("referrer");
					// A missing referrer query parameter defaults to the advertisement referrer.
					if (TextUtils.isEmpty(referrer)) {
						referrer = "advertisement";
					}
					SectionLauncher sectionLauncher = SectionLauncher.forSectionWithAd(
							remoteId, null, title, "flipboard", coverImageURL, ad, section);
					sectionLauncher.open(activity, referrer);
				}
			} else if ("addsection".equalsIgnoreCase(uri.getHost())) {
				if (!TextUtils.isEmpty(remoteId)) {
					AlertDialogFragment fragment = new AlertDialogFragment();
					fragment.setTitle(activity.getString(R.string.follow_section_title));
					String title = uri.getQueryParameter("title");
					if (TextUtils.isEmpty(title)) {
						fragment.setMessage(activity.getString(R.string.follow_section_message));
					} else {
						fragment.setMessage(StringFormatter.format(activity.getString(R.string.follow_section_message_format), title));
					}
					fragment.setPositiveButton(R.string.follow_button);
					fragment.setNegativeButton(R.string.cancel_button);
					fragment.setCallbacks(new DialogCallbacks() {
						@Override
						public void onPositiveClick(DialogFragment fragment) {
							// The section is added only when the user confirms the dialog.
							FlipboardUrlHandler.addSectionFromUri(activity, uri);
						}
					});
					fragment.show(activity, "ad_follow_section");
				}
			} else if (!FlipboardUrlHandler.handleUrl(activity, uri, "advertisement", null)) {
				AdLauncher.openAdUrl(activity, uriStr, ad, section);
			}
		} else if (Patterns.WEB_URL.matcher(uriStr).matches()) {
			AdLauncher.openAdUrl(activity, uriStr, ad, section);
		}
	}

	private boolean canInsertAd(List<Group> groupedItems) {
		Pair<Integer, Integer> range = null;
		if (groupedItems != null && !groupedItems.isEmpty()) {
			range = getAdInsertionRange(groupedItems.size());
		}
		return range == null || groupedItems != null;
	}


	/**
	 * Builds "name : text" pieces that identify a custom-format ad in a crash report.
	 */
	private static String formatAssetText(NativeCustomFormatAd ad, String assetName) {
		return String.format("%s : %s", assetName, ad.getText(assetName));
	}

	private static boolean isNotNullUrl(String url) {
		return url != null;
	}

	private static Stream<FeedItem> itemStream(Group group) {
		return group.getItems().stream();
	}

	/**
	 * Native ads use the landed page, others their assigned page. Only a page more than one past
	 * lastPlacedPageIndex fires the callback: with the last at 4, page 5 is ignored and page 6
	 * fires and stores 6, or 5 for a no-ad.
	 */
	private void markPageShown(Ad ad, int pageIndex, Function1<Ad, Unit> pageShownOrSkipped) {
		final int adLandingPageIndex = ad.isNative() ? pageIndex : ad.getPage();
		if (adLandingPageIndex > lastPlacedPageIndex + 1) { // prevent marking this ad multiple times when scrolling up
			if (pageShownOrSkipped != null) {
				pageShownOrSkipped.invoke(ad);
			}
			lastPlacedPageIndex = ad.isNoAd() ? adLandingPageIndex - 1 : adLandingPageIndex;
		}
	}

	/**
	 * Each event maps to its own analytics name, tagged with the ad type.
	 */
	private static void logAdEvent(Ad ad, AdEvent2 event) {
		String eventName = null;
		switch (event) {
			case SKIPPED:
				eventName = "skipped_ad";
				break;
			case IMPRESSION:
				eventName = "see_ad";
				break;
			case UNPLACED:
				eventName = "unplaced_ad";
				break;
		}

		Bundle data = new Bundle();
		data.putString("content_type", ad.ad_type);
		FlipboardManager.getInstance().getAnalyticsTracker().logEvent(eventName, data);
	}

	/**
	 * performClick runs on the main thread, and the click is logged at once without waiting for
	 * it.
	 */
	public static void onCustomAdClick(String itemID, List<String> clickUrls, Ad ad, NativeCustomFormatAd customAd, String assetName, boolean fromBrandSafety) {
		if (customAd != null) {
			Runnable action = new Runnable() {
				@Override
				public void run() {
					customAd.performClick(assetName);
				}
			};
			DimensionUtils.runOnMainThread(action);
		}
		logAdClick(itemID, clickUrls, ad, fromBrandSafety);
	}

	/** Logs a click on a Flint ad with its own click value and tracking urls. */
	public static void trackClick(Ad ad) {
		logAdClick(ad.click_value, ad.click_tracking_urls, ad, false);
	}

	/**
	 * Reports the click to usage tracking, optionally to the server by item id, fires click URLs,
	 * publishes the ad to clickedAds and logs a click_ad analytics event; a null ad skips the bus
	 * and content type.
	 */
	public static void logAdClick(String itemID, List<String> clickUrls, Ad ad, boolean fromBrandSafety) {
		log.info("logging ad click");
		UsageTracker.trackAdClick(ad);
		if (FlipboardSettings.getConfig().getSendAdUsageEventsToFlint()) {
			if (!TextUtils.isEmpty(itemID)) {
				FlintAds.fetchAd(itemID, System.currentTimeMillis(), fromBrandSafety)
						.subscribeOn(Schedulers.io())
						.subscribe(new ResultSubscriber<FlintObject>() {
							@Override
							public void onError(Throwable error) {
								log.warn("ad click request failed with error: %s", error.getMessage());
							}
						});
			}
		}
		if (clickUrls != null && !clickUrls.isEmpty()) {
			fireTrackingUrls(clickUrls);
		}
		if (ad != null) {
			clickedAds.onNext(ad);
		}
		Bundle data = new Bundle();
		if (ad != null) {
			data.putString("content_type", ad.ad_type);
		}
		FlipboardManager.getInstance().getAnalyticsTracker().logEvent("click_ad", data);
	}

	/**
	 * Stamps the current time and delegates; an ad already marked impressionLogged is ignored.
	 */
	public static void logImpression(String impressionValue, AdEvent2 event, List<String> impressionLoggingUrls, boolean isBrandSafety, Ad ad, View view) {
		long time = System.currentTimeMillis();
		logImpressionInternal(impressionValue, time, event, impressionLoggingUrls, isBrandSafety, ad, view);
	}

	/**
	 * Nothing is sent for an empty impression value. isViewable is sent as 1, 0 or null when
	 * unknown.
	 */
	private static void sendAdMetric(String impressionValue, long timeInMs, long timeSinceLoadInMs, Integer viewWidth, Ad ad, boolean fromBrandSafety, Integer viewHeight, Boolean isViewable, boolean endCard) {
		if (!TextUtils.isEmpty(impressionValue)) {
			log.info("logging ad metric: " + impressionValue);
			FlintAds.sendMetric(impressionValue, timeSinceLoadInMs, timeInMs, viewWidth, viewHeight, isViewable != null ? Integer.valueOf(isViewable ? 1 : 0) : null, endCard)
					.subscribeOn(Schedulers.io())
					.subscribe(new ResultSubscriber<FlintObject>() {
						@Override
						public void onError(Throwable error) {
							log.error("IMPRESSION FAIL %s", error.getMessage());
						}
					});
			if (fromBrandSafety && ad != null) {
				clickedAds.onNext(ad);
			}
		}
	}

	/**
	 * timeInMs is sent as the time since load, while the current time is the timestamp.
	 */
	public static void logAdMetricAt(String impressionValue, long timeInMs, Ad ad, boolean fromBrandSafety, Boolean isViewable, boolean endCard) {
		sendAdMetric(impressionValue, System.currentTimeMillis(), timeInMs, null, ad, fromBrandSafety, null, isViewable, endCard);
	}

	/**
	 * Sends zero as the time since load.
	 */
	public static void logAdMetricNow(String impressionValue, Ad ad, boolean fromBrandSafety, Boolean isViewable, boolean endCard) {
		sendAdMetric(impressionValue, System.currentTimeMillis(), 0L, null, ad, fromBrandSafety, null, isViewable, endCard);
	}

	/**
	 * Same as logAdMetricNow with viewability unknown.
	 */
	public static void logAdMetricDefault(String impressionValue, Ad ad, boolean fromBrandSafety, boolean endCard) {
		logAdMetricNow(impressionValue, ad, fromBrandSafety, null, endCard);
	}

	/**
	 * impressionLogged makes this run once per ad. A custom-format ad records its impression on
	 * the UI thread, but only for IMPRESSION events; a failure to get its open-measurement object
	 * is reported with its asset texts and not rethrown.
	 */
	private static void logImpressionInternal(String impressionValue, long time, AdEvent2 event, List<String> impressionLoggingUrls, boolean isBrandSafety, Ad ad, View view) {
		if (ad.impressionLogged) {
			return;
		}

		if (ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null && event == AdEvent2.IMPRESSION) {
			ad.impressionLogged = true;

			NativeCustomFormatAd customAd = ad.item.getDfpNativeCustomTemplateAd();

			// record the impression on the DFP ad
			Runnable action = new Runnable() {
				@Override
				public void run() {
					ad.item.getDfpNativeCustomTemplateAd().recordImpression();
				}
			};
			FlipboardManager.getInstance().runOnUiThread(action);

			// log OMSDK visibility tracking
			if (customAd != null && !"11863818".equals(customAd.getCustomFormatId())) {
				NativeCustomFormatAd.DisplayOpenMeasurement dom = null;
				try {
					dom = customAd.getDisplayOpenMeasurement();
				} catch (Exception ex) {
					String adId = customAd.getAvailableAssetNames().stream()
							.map(s -> formatAssetText(customAd, s))
							.collect(Collectors.joining("-"));
					CrashReportingKt.recordException(ex, String.format("%s - %s", adId, customAd.getCustomFormatId()));
				}
				// Open measurement starts only when a view is given; impression logging still
				// happens without one.
				if (dom != null && view != null) {
					dom.setView(view);
					dom.start();
				}
			}
		}

		// Any event with an impression value marks the ad logged and reports it; tracking URLs
		// fire only for IMPRESSION.
		if (impressionValue != null) {
			ad.impressionLogged = true;
			UsageTracker.trackAdImpression(ad, impressionValue, event, view != null ? view.getContext() : FlipboardManager.getInstance().getContext());
			if (FlipboardSettings.getConfig().getSendAdUsageEventsToFlint()) {
				FlintAds.fetchAdForEvent(impressionValue, event != null ? event.key : null, time, isBrandSafety, ad.impressionReason)
						.subscribeOn(Schedulers.io())
						.subscribe(new ResultSubscriber<FlintObject>() {
							@Override
							public void onError(Throwable error) {
								log.error("IMPRESSION FAIL %s", error.getMessage());
							}
						});
			}

			if (event == AdEvent2.IMPRESSION && impressionLoggingUrls != null && !impressionLoggingUrls.isEmpty()) {
				fireTrackingUrls(impressionLoggingUrls);
			}
		}
		// An ad with neither a custom-format impression nor an impression value stays unlogged, so
		// a later call can still log it.
		if (ad.impressionLogged) {
			logAdEvent(ad, event);
			if (event == AdEvent2.IMPRESSION) {
				impressionBus.onNext(ad);
			}
		}
	}

	/**
	 * Sends value as the time since load and width as the view width, with no ad attached.
	 */
	public static void logAdMetricWithValue(String impressionValue, long value, Integer width, Integer yPosition, boolean endCard) {
		sendAdMetric(impressionValue, System.currentTimeMillis(), value, width, null, false, yPosition, null, endCard);
	}

	public int getLastPlacedPageIndex() {
		return lastPlacedPageIndex;
	}

	public int getLastPageIndexShown() {
		return lastPageIndexShown;
	}

	public int getPagesShownSinceLastAd() {
		return pagesShownSinceLastAd;
	}

	/**
	 * Called on every landing. Ads flipped past are logged as skipped, counters update under the
	 * lock, and either a fetch starts, carrying the landed ad's impression, or the landed ad's
	 * impression is logged directly.
	 */
	public void onPageLanded(int currentPageIndex, Ad landedOnAd, int itemsShownInGroup, FlipboardActivity activity, List<String> thirdPartyLoggingUrls, List<Group> groupedItemsInSection, Function1<Ad, Unit> onAdShown) {
		if (!enabled) {
			return;
		}
		// log any ad that landed on the pages traversed since the last one
		Collection<PlacedAd> passedOver = adMap.getAdsBetween(this.currentPageIndex, currentPageIndex);
		// Each passed-over ad counts as skipped and raises pagesShown, which moves pacing along
		// its list.
		for (PlacedAd pad : passedOver) {
			markPageShown(pad.ad, currentPageIndex, onAdShown);
			logImpression(pad.ad.getImpressionValue(), AdEvent2.SKIPPED, pad.ad.impression_tracking_urls, false, pad.ad, null);
			++pagesShown;
		}

		// A landed ad is counted only when onAdShown is given.
		if (onAdShown != null && landedOnAd != null) {
			// if we landed on an ad, add to count
			markPageShown(landedOnAd, currentPageIndex, onAdShown);
			++pagesShown;
		}

		int adPacing = currentAdPacing();
		int adPrep = AdHelper.getAdPrepFlipping();
		// How many pages must pass before fetching. With pacing 7 and prep 2 it is 5; prep -1
		// gives 0, a fetch right away; prep 9 gives -2, clamped to 0.
		int minPagesShownToFetchAd = adPrep == -1 ? 0 : MathUtils.clamp(adPacing - adPrep, 0, adPacing);
		Ad nextAdToPlace = null;

		boolean fetchNextAd = false;
		boolean canFetchAd = false;
		int pagesShownOverride = -1;
		synchronized (this) {
			this.currentPageIndex = currentPageIndex;
			if (landedOnAd != null) {
				// landed on an ad
				if (landedOnAd == unseenNativeAd) {
					unseenNativeAd = null;
					log.debug("landed on ad, making it no longer unseen: %s", landedOnAd);
				}
				// True once the counted pages have reached the last placed ad's page, or none has
				// been counted.
				boolean beyondLastPlacedAd = lastAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastAd.getPage());

				// Landing on the last ad with nothing queued, loading or pending restarts counting
				// from this page, and the fetch either happens now or waits for
				// minPagesShownToFetchAd pages.
				if (nextAd == null && request == null && beyondLastPlacedAd && unseenNativeAd == null && !fetchPending) {
					log.info("landed last ad at index %s, minPagesShownToFetchAd %s", currentPageIndex, minPagesShownToFetchAd);
					if (minPagesShownToFetchAd == 0) {
						canFetchAd = true;
					} else {
						fetchPending = true;
					}
					pagesShownSinceLastAd = 0;
					itemsShownSinceLastAd = 0;
					lastPageIndexShown = currentPageIndex;
				}
			} else {
				// Only new pages moving forward are counted, so flipping back never inflates the
				// counters.
				if (lastPageIndexShown < 0 || currentPageIndex > lastPageIndexShown) {
					pagesShownSinceLastAd++;
					itemsShownSinceLastAd += itemsShownInGroup;

					lastPageIndexShown = currentPageIndex;
				}
				if (nextAd == null && request == null && unseenNativeAd == null) {

					// Before the first ad, the first non-ad landing fetches, unless the config
					// disables that, in which case reinit has already fetched.
					if (lastAd == null && !FlipboardSettings.getConfig().getDisableRenderRateFlipBeforeFirstAd()) {
						//the ad manager is ready and we have landed on a page, lets get an ad
						log.info("landed on first flip");
						canFetchAd = true;
					} else if (!fetchPending) {
						// if we landed beyond the last ad since the last request was fired, then we restart counting
						if (lastAd != null && currentPageIndex >= lastAd.getPage()) {
							log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", currentPageIndex, minPagesShownToFetchAd);
							// Counting restarts at one for this page, and pagesShownOverride 0
							// makes the request report no pages shown.
							pagesShownSinceLastAd = 1;
							pagesShownOverride = 0; // request with 0 pages shown instead of pagesShownSinceLastAd
							itemsShownSinceLastAd = itemsShownInGroup;
							lastPageIndexShown = currentPageIndex;
							// With this page already counted, a threshold of 0 or 1 is met now.
							if (minPagesShownToFetchAd <= 1) {
								canFetchAd = true;
							} else {
								fetchPending = true;
							}
						}
					} else {
						// A waiting fetch fires once enough pages have been counted.
						if (pagesShownSinceLastAd >= minPagesShownToFetchAd) {
							canFetchAd = true;
						}
					}
				}
			}
			fetchNextAd = canFetchAd && !fetchDisabled;
			fetchNextAd = fetchNextAd && canInsertAd(groupedItemsInSection);
		}
		log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s", currentPageIndex, landedOnAd != null, fetchNextAd, fetchPending, pagesShownSinceLastAd, lastPageIndexShown, groupedItemsInSection == null ? 0 : groupedItemsInSection.size(), itemsShownSinceLastAd, unseenNativeAd != null ? "true" : "false", nextAd != null ? nextAd.ad : nextAdToPlace);

		AdEvent2 event = AdEvent2.IMPRESSION;
		// VAST, MRAID and DFP custom ads are not logged here
		boolean selfLoggingAd = landedOnAd != null && landedOnAd.item != null && (landedOnAd.item.getVAST() != null || landedOnAd.item.isMraidAd() || landedOnAd.item.isMraidAdx() || landedOnAd.item.getDfpNativeCustomTemplateAd() != null);

		// A landed ad that does not log itself is passed as the expired ad, so its impression
		// rides on the new request, and its analytics event is logged immediately.
		if (fetchNextAd) {
			fetchPending = false;
			if (pagesShownOverride < 0) {
				pagesShownOverride = pagesShownSinceLastAd;
			}

			if (landedOnAd != null && !selfLoggingAd) {
				// do not wait for the load event before logging
				fetchAdForGroups(false, currentPageIndex, landedOnAd, pagesShownOverride, event, thirdPartyLoggingUrls, groupedItemsInSection);
				logAdEvent(landedOnAd, event);
			} else {
				fetchAdForGroups(false, currentPageIndex, null, pagesShownOverride, event, thirdPartyLoggingUrls, groupedItemsInSection);
			}
			// A debug preference shows a toast with the pacing figures for each fetch.
			final boolean isAdFetchToastEnabled = FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false);
			if (isAdFetchToastEnabled) {
				DialogHelper.showToast(activity, "Fetching next ad after " + pagesShownSinceLastAd + " pages since last ad, Ad Prep=" + adPrep + " Ad Pacing=" + adPacing);
			}
		} else {
			// if we fire a request then logging is done in the callback
			if (landedOnAd != null && !selfLoggingAd) {
				// no request has been fired but we landed on an ad, log an impression
				logImpression(landedOnAd.getImpressionValue(), event, landedOnAd.impression_tracking_urls, false, landedOnAd, null);
			}
		}
	}

	/**
	 * On phones with the direct-request preference set, a direct network ad is requested;
	 * otherwise a server request carries the expired ad's impression, if any. That ad is marked
	 * logged first so its impression is not sent twice.
	 */
	private synchronized void fetchAdForGroups(boolean allowCachedOnly, int expandedPageIndex, Ad expiredOrNullAd, int pagesShown, AdEvent2 event, List<String> thirdPartyLoggingUrls, List<Group> groupedItemsInSection) {
		BrandSafetyTargetingKeys brandSafetyData = gatherBrandSafety(groupedItemsInSection);

		log.debug("Brand Safety Tags " + brandSafetyData.getTags().toString() + " Keywords:" + brandSafetyData.getKeywords().toString() + " Adjacent topics:" + brandSafetyData.getAdjacentTopics().toString());
		List<String> neighboringUrls = getNeighboringUrls(groupedItemsInSection);
		log.debug("[Neighboring URLs] " + neighboringUrls);
		final String dfpRequestKey = "pref_key_enable_dfp_direct_request";
		boolean isDfpFlippingTest = FlipboardManager.getInstance().getPreferences().getBoolean(dfpRequestKey, false);

		if (FlipboardManager.getInstance().isPhone() && isDfpFlippingTest) {
			requestDfpAd(brandSafetyData, neighboringUrls);
		} else {
			List<String> impressionUrls = null;
			String impressionValue = null;
			if (expiredOrNullAd != null && !expiredOrNullAd.impressionLogged) {
				// we're getting a new ad instead of the one returned from Flint, handle the expired ad logging
				impressionValue = expiredOrNullAd.getImpressionValue();
				impressionUrls = expiredOrNullAd.impression_tracking_urls;

				expiredOrNullAd.impressionLogged = true;
			} else {
				// no expired ad, set event to null to prevent logging one
				event = null;
			}
			requestFlintAd(allowCachedOnly, expandedPageIndex, impressionValue, pagesShown, event, impressionUrls, thirdPartyLoggingUrls, brandSafetyData, neighboringUrls);
		}
	}


	// Requests a DFP ad directly, wrapped as a DFP redirect ad
	private synchronized void requestDfpAd(BrandSafetyTargetingKeys brandSafetyData, List<String> neighboringUrls) {
		// Refuses while a request is in flight or a native ad is still unseen, reporting an
		// exception.
		if (request != null || unseenNativeAd != null) {
			RuntimeException exception = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
			exception.printStackTrace();
			CrashReportingKt.recordException(exception, null);
			return;
		}
		log.info("[AD-REQUEST-START] Requesting Ad from DFP...");
		Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
		Pair<Integer, Integer> range = getAdSlotSize();
		int start = range.first;
		int end = range.second;

		// The request input is one placeholder native ad of sub type dfp_redirect with an empty
		// item.
		List<Ad> ads = new ArrayList<>();
		Ad ad = new Ad();
		ad.ad_type = "native";
		ad.sub_type = "dfp_redirect";
		FeedItem item = new FeedItem();
		item.setType("dfp-redirect");
		ad.item = item;
		ads.add(ad);
		// Unlike requestFlintAd, results are observed on the main thread.
		request = AdLoaderHelper.loadNetworkAds(ads, start, end, false, allowDirectRequest, false, adConfig, neighboringUrls, section, feedItem, pagesShown + 1, brandSafetyData)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.doFinally(this::clearRequest)
				.subscribeWith(adLoadCallback());
	}

	/**
	 * Returns nextAd when it is fresh, at least min_pages_before_shown pages have passed and its
	 * page is not beyond the next slot. The slot is max(current, lastShown) + 1, so current 10
	 * with lastShown 12 gives page 13. An expired ad is dropped and a replacement fetched,
	 * carrying its unplaced event.
	 */
	public synchronized PlacedAd getNextAdToPlace(int currentPageIndex, List<String> thirdPartyLoggingUrls, List<Group> groupedItemsInSection) {
		if (!enabled || paused) {
			return null;
		}
		log.debug("next ad %s, currentPageIndex=%s", nextAd != null, currentPageIndex);
		Ad expiredAd = null;
		if (hasAdReady()) {
			PlacedAd placedAd = nextAd;
			int adPageIndex = Math.max(currentPageIndex, lastPageIndexShown) + 1;
			expiredAd = placedAd == null ? null : placedAd.ad;
			if (expiredAd != null) {
				long now = System.currentTimeMillis();
				if (expiredAd.isExpired(now)) {
					nextAd = null; // discard expired ad
					log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - expiredAd.getTime());
				} else if (pagesShownSinceLastAd >= expiredAd.min_pages_before_shown && expiredAd.getPage() <= adPageIndex) {
					log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", adPageIndex, lastPageIndexShown, pagesShownSinceLastAd, itemsShownSinceLastAd);
					// queue ad
					expiredAd.setPage(adPageIndex);
					// A brand-safety ad stays as nextAd while the manager pauses; the caller must
					// later call markAdPlaced or replaceWithBackupAd.
					if (placedAd.brandSafetyKeys != null) {
						setPaused(true);
					} else {
						nextAd = null;
						lastAd = expiredAd;
						adMap.addAd(adPageIndex, placedAd);
					}

					return placedAd;
				} else {
					// Not ready yet: clearing expiredAd prevents the replacement fetch below.
					expiredAd = null;
				}
			}
		}

		if (expiredAd != null) {
			log.debug("No unplaced ad, trying to get a new one");
			fetchAdForGroups(false, currentPageIndex, expiredAd, pagesShownSinceLastAd, AdEvent2.UNPLACED, thirdPartyLoggingUrls, groupedItemsInSection);
		}

		return null;
	}

	/**
	 * A held ad is either replaced, its unplaced event riding on the new request, or logged
	 * unplaced. With no held ad, an in-flight request is disposed, firing doFinally to clear
	 * request, and restarted if fetchNewAd. Null grouped items mean empty brand-safety sets and no
	 * neighbouring URLs.
	 */
	public void discardUnplacedAd(int currentPageIndex, boolean fetchNewAd, List<String> thirdPartyLoggingUrls) {
		if (!enabled) {
			return;
		}
		PlacedAd pendingAd = null;
		boolean requestInProgress = false;
		synchronized (this) {
			if (nextAd != null) {
				pendingAd = nextAd;
				nextAd = null;
			} else if (request != null) {
				requestInProgress = true;
				request.dispose();
			}
		}
		if (pendingAd != null) {
			log.debug("Discarding unplaced ad, replacing: " + fetchNewAd);
			if (fetchNewAd) {
				fetchAdForGroups(false, currentPageIndex, pendingAd.ad, pagesShownSinceLastAd, AdEvent2.UNPLACED, thirdPartyLoggingUrls, null);
			} else {
				logImpression(pendingAd.ad.getImpressionValue(), AdEvent2.UNPLACED, pendingAd.ad.impression_tracking_urls, false,
						pendingAd.ad, null);
			}
		} else if (fetchNewAd && requestInProgress) {
			log.info("discarding in progress ad");
			fetchAdForGroups(false, currentPageIndex, null, pagesShownSinceLastAd, AdEvent2.UNPLACED, thirdPartyLoggingUrls, null);
		} else {
			log.debug("no ad to discard");
		}
	}

	/**
	 * With fetchNewAd false, a held ad is only logged as unplaced, but an in-flight request is
	 * still disposed.
	 */
	public void clearUnplacedAd() {
		discardUnplacedAd(-1, false, null);
	}

	/**
	 * Picks the entry for pageCount from the configured list, using the last entry once pageCount
	 * runs past it. With [3, 5, 7], pageCount 1 gives 5 and pageCount 10 gives 7. forceIgnorePrep
	 * reads the NGL map instead.
	 */
	public static int adPacingFor(String sectionId, int pageCount, boolean forceIgnorePrep, boolean article) {
		if (sectionId == null) {
			return defaultAdPacing;
		}
		String key = pacingKeyFor(sectionId, article);

		List<Integer> adPacing = forceIgnorePrep
				? FlipboardSettings.getConfig().getAdPacingNGL().get(key)
				: FlipboardSettings.getConfig().getAdPacing().get(key);
		// if there is no pacing fall back to default
		if (adPacing == null) {
			return defaultAdPacing;
		}
		// return the pacing for the current page, unless it is out of bounds, then fall back to the last know pacing
		return adPacing.get(pageCount >= adPacing.size() ? adPacing.size() - 1 : pageCount);
	}

	/**
	 * One section id maps to the homefeed key; other sections use the article key for articles and
	 * feed otherwise.
	 */
	private static String pacingKeyFor(String sectionId, boolean article) {
		String key;
		if ("auth/flipboard/coverstories".equals(sectionId)) {
			key = "homefeed";
		} else if (article) {
			key = "article";
		} else {
			key = "feed";
		}
		return key;
	}

	/**
	 * Uses the pagesShown field as the index, so pacing changes as ads are passed; an instance
	 * with a feed item uses article pacing.
	 */
	private int currentAdPacing() {
		return adPacingFor(sectionId, pagesShown, false, feedItem != null);
	}

	/**
	 * Records an ad that was held back as nextAd (e.g. for a brand-safety check) as placed at its
	 * page, as getNextAdToPlace does for the others.
	 */
	public synchronized void markAdPlaced(PlacedAd placedAd) {
		// nextAd is cleared only when it is this same ad; the paused flag is left as it is.
		if (nextAd == placedAd) {
			nextAd = null;
		}
		lastAd = placedAd.ad;
		adMap.addAd(placedAd.ad.getPage(), placedAd);
	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Logs any held ad as unplaced, resets all state (pre and iwep seed the two since-last-ad
	 * counters), and rebuilds the placement map. Ads stay off when the preference disables them or
	 * touch exploration is on; if the config disables the first-flip fetch, a cached-only fetch
	 * starts at once.
	 */
	public void reinit(int currentPageIndex, int pre, int iwep, List<String> thirdPartyLoggingUrls, List<Group> groupedItemsInSection) {
		clearUnplacedAd();
		log.debug("Reinit ad manager");
		nextAd = null;
		unseenNativeAd = null;
		fetchPending = false;
		pagesShownSinceLastAd = pre;
		itemsShownSinceLastAd = iwep;
		lastPageIndexShown = -1;
		lastAd = null;
		lastPlacedPageIndex = -1;
		request = null;
		this.currentPageIndex = -1;
		pagesShown = 0;
		adMap = new AdPlacementMap();

		enabled = FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_enable_ads", true);
		if (touchExplorationEnabled == null) {
			touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.getInstance().getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
		}
		enabled &= !touchExplorationEnabled;
		if (enabled && FlipboardSettings.getConfig().getDisableRenderRateFlipBeforeFirstAd()) {
			fetchAdForGroups(true, currentPageIndex, null, pre, null, thirdPartyLoggingUrls, groupedItemsInSection);
		}
	}

	/**
	 * An expired ad also counts as ready, so getNextAdToPlace runs and replaces it.
	 */
	public boolean hasAdReady() {
		if (!enabled) {
			return false;
		}

		PlacedAd pa = nextAd;
		if (pa != null) {
			Ad ad = pa.ad;
			long now = System.currentTimeMillis();
			if (ad.isExpired(now)) {
				// prematurely expired
				return true;
			} else if (pagesShownSinceLastAd >= ad.min_pages_before_shown) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the given ad as placed on its page.
	 */
	public void queueAd(PlacedAd ad) {
		// Unlike markAdPlaced, this clears nextAd whatever it holds, then records the ad at its
		// own page.
		nextAd = null;

		lastAd = ad.ad;
		adMap.addAd(lastAd.getPage(), ad);
	}

	/* Get ad insertion range based on config */
	private Pair<Integer, Integer> getAdInsertionRange(int groupedItemsSize) {
		// Brand safety off means no range, so no brand-safety keys or neighbouring URLs are
		// gathered.
		if (!AdHelper.isBrandSafetyEnabled(false)) {
			return null;
		}


		int numOfPagesNeeded = AdHelper.getAdInsertionRangeFlipping();
		// Start is one past the later of the next paced slot and the last counted page. With
		// lastPlaced 4, pacing 7 and lastShown 9, start is 12; with 3 pages needed, end is 14.
		// Over 13 groups this gives (12, 13); over 10 groups it gives (7, 10).
		int prev = Math.max(lastPlacedPageIndex + currentAdPacing(), lastPageIndexShown) + 1;

		int next = prev + numOfPagesNeeded - 1;

		if (prev > groupedItemsSize) {
			log.debug("[Get Ad Insertion Range] ad insertion range start was beyond set of grouped items");
			prev = Math.max(groupedItemsSize - numOfPagesNeeded, 0);
		}

		// When next runs past the list it is capped at the list end, so the range ends there.
		if (next > groupedItemsSize) {
			log.debug("[Get Ad Insertion Range] ad insertion range end was beyond set of grouped items");
			next = groupedItemsSize;

		}

		// An empty range, such as when only one page is needed and start equals end, yields null.
		if (next - prev > 0) {
			return Pair.create(prev, next);
		}

		return null;
	}

	@SuppressLint("CheckResult")
	public void replaceWithBackupAd(PlacedAd pad, int currentPageIndex, List<Group> groupedItemsInSection) {
		unseenNativeAd = null;
		nextAd = null;
		if (pad.backupAd != null) {
			log.debug("> Replacing it with the Flint backup Ad");
			pad.backupAd.impressionReason = "brand_safety_flint_ad";
			List<Ad> ads = new ArrayList<>();
			ads.add(pad.backupAd);
			AdLoaderHelper.loadNetworkAds(ads, 0, 0, false, allowDirectRequest, false, adConfig, Collections.emptyList(), null, feedItem, pagesShown + 1, null).observeOn(AndroidSchedulers.mainThread()).subscribeWith(adLoadCallback());
		} else {
			log.debug("> Replacing it with a no-ad");
			List<Ad> ads = new ArrayList<>();
			ads.add(pad.ad);
			pad.ad.ad_type = "no-ad";
			pad.ad.item = null;
			pad.ad.impressionReason = "brand_safety_dropped";
			AdLoaderHelper.loadNetworkAds(ads, 0, 0, false, allowDirectRequest, false, adConfig, Collections.emptyList(), null, feedItem, pagesShown+1, null).observeOn(AndroidSchedulers.mainThread()).subscribeWith(adLoadCallback());
		}
	}
}
