/*
 * Decides whether a feed item may appear near a given ad by matching the item's text against the
 * ad's keyword pattern for the item's language and its source against blocked domains. Verdicts
 * are cached per item id and ad. Once stored, a pair is answered from the cache. The group helpers
 * and checkItemsSafe all go through isItemSafe.
 */
package app.feed

import android.os.SystemClock
import app.util.subscribeOnComputation
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.FlipboardSettings
import java.util.regex.Pattern
import com.google.firebase.perf.FirebasePerformance as Tracing
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

object BrandSafetyChecker {
	private val log = Logger.get("brand safety")
	/**
	 * Item id to per-ad verdicts; each inner map is replaced whole under the object lock, never
	 * edited in place.
	 */
	private val cache = hashMapOf<String, Map<Ad, Boolean>>()

	@Synchronized
	private fun putCache(itemId: String, ad: Ad, result: Boolean) {
		cache[itemId] = (cache[itemId] ?:  emptyMap()) + mapOf(ad to result)
	}

	private fun checkIsBrandSafe(item: FeedItem, keys: BrandSafetyKeys): Boolean {
		val trace = if (FlipboardSettings.config.enableBrandSafetyPerformanceTracking) Tracing.startTrace("checkIsBrandSafe") else null
		val start = SystemClock.elapsedRealtime()
		// Takes the first entry of a comma-separated list, e.g. "fr,en" gives "fr"; no language
		// means "en". With no pattern for it, only the domain test can fail.
		val lang = item.language?.split(",")?.firstOrNull() ?: "en"
		val regex = keys.getRegexForLanguage(lang)
		// Set before each return so the finally block counts the outcome actually reached.
		var metric = "item_safe"
		try {
			stringsToCheck(item).forEach {
				val keyOrNone = if (regex != null) findKeyword(it, regex) else SearchNoMatch()
				if (keyOrNone is SearchKeyword) {
					log.d("Brand unsafe keyword:  \"${keyOrNone.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
					metric = "item_unsafe_content"
					return false
				}
			}

			// Case-insensitive substring match, so an entry also hits any URL containing it.
			keys.domains.forEach { domain ->
				if (listOfNotNull(item.sourceDomain, item.sourceURL).any { it.contains(domain, true) }) {
					log.d("Brand unsafe domain: $domain in item ${item.title}")
					metric = "item_unsafe_domain"
					return false
				}
			}

			return true
		} finally {
			val time = SystemClock.elapsedRealtime() - start
			log.d("checkIsBrandSafe took $time ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"")
			trace?.incrementMetric(metric, 1)
			trace?.stop()
		}
	}

	@Synchronized
	private fun getCached(itemId: String, ad: Ad): Boolean? {
		return cache[itemId]?.get(ad)
	}

	private fun stringsToCheck(item: FeedItem): List<String> {
		val topics = item.relatedTopics
			.mapNotNull { it.title }
		val channels = item.sectionLinks
			?.filter { it.feedType == "profile" }
			.orEmpty()
			.mapNotNull { it.title }


		// Only these fields are cut to 300 characters; topic and profile titles are checked whole.
		val flapItemValues = listOfNotNull(item.title, item.plainText, item.strippedExcerptText, item.sourceURL, item.authorDisplayName, item.captionText)
			.map { it.take(300) }
		return topics + channels + flapItemValues
	}

	private fun findKeyword(
		itemValue: String,
		regex: Pattern
	): SearchTarget {
		val regexMatcher = regex.matcher(itemValue)
		// Stops at the first match and reports the matched text.
		return if (regexMatcher.find()) SearchKeyword(regexMatcher.group()) else SearchNoMatch()
	}

	private fun assertItemSafe(ad: Ad, keys: BrandSafetyKeys, feedItem: FeedItem) {
		require(isItemSafe(feedItem, ad, keys)) { "Blacklisted string has been found" }
	}

	fun isItemSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
		// Items without an id count as unsafe and are never cached.
		val id = item.id ?: return false
		val cachedResult = getCached(id, ad)
		if (cachedResult != null) {
			return cachedResult
		}

		// Checks the cache again under the item lock so concurrent callers for one item run the
		// check once.
		return synchronized(item) {
			val cachedResultInCritical = getCached(id, ad)
			if (cachedResultInCritical != null) {
				return cachedResultInCritical
			}

			val result = checkIsBrandSafe(item, keys)
			putCache(id, ad, result)
			result
		}
	}

	fun checkItemsSafe(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable {
		val observables = items.map {
			item ->
			val stream = Observable.just(item)
			stream.subscribeOnComputation().doOnNext {
				// require throws on an unsafe item, failing this stream and, through merge, the
				// whole Completable.
				assertItemSafe(ad, keys, it)
			}.ignoreElements()
		}
		return Completable.merge(observables)
	}

	fun isSafeWithPrecedingAd(item: FeedItem, precedingGroup: Group?): Boolean {
		val precedingAd = precedingGroup
			?: return true
		// Uses the first ad-bearing item only; a missing group, ad or keys counts as safe.
		val adItem = precedingAd.items.find { it.flintAd != null }
			?: return true
		val flintAd = adItem.flintAd
			?: return true
		val keys = adItem.adHolder?.brandSafetyKeys ?: return true
		return isItemSafe(item, flintAd, keys)
	}

	fun isSafeInGroup(item: FeedItem, precedingGroup: Group?): Boolean {
		val precedingAd = precedingGroup
			?: return true
		val adItem = item.flintAd
			?: return true
		val keys = item.adHolder?.brandSafetyKeys ?: return true
		// Here the item is the ad: safe only if every item of the preceding group passes its keys.
		return !precedingAd.items.any { !isItemSafe(it, adItem, keys) }
	}
}
