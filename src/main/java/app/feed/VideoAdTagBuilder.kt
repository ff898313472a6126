/*
 * Builds an IMA preroll ad tag URI from the configured base tag URL by rewriting its query string.
 * Existing cust_params are merged with item targeting and then with section targeting, a
 * placeholder description_url is filled in, and override and privacy parameters are applied. It
 * also creates an ImaAdsLoader that uses the device language and reports to the caller's
 * listeners.
 */
package app.feed

import android.content.Context
import android.net.Uri
import app.bridge.CcpaConsent
import app.bridge.GdprConsentManager
import app.util.decodeUtf8
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdOverrideSettings
import flipboard.service.FlipboardSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Locale

object VideoAdTagBuilder {
    private val logger = Logger.getOrCreate("ima_video_helper")

    /**
     * Buckets a duration into a size label, e.g. 200 falls in 181..420 and gives m; negative
     * values and anything from 1200 up fall through to lf.
     */
    private fun durationBucket(duration: Long) = when (duration) {
        in 0..60 -> "xs"
        in 61..180 -> "s"
        in 181..420 -> "m"
        in 421..720 -> "l"
        in 721..1199 -> "xl"
        else -> "lf"
    }

    /**
     * Generate our custom video ad tag
     */
    fun buildPrerollUri(
        section: Section,
        feedItem: FeedItem,
        ad: Ad?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    ): Uri? {
        logger.d { "Preroll video tag [before]: ${FlipboardSettings.config.prerollVideoAdTag}" }

        // Returns null when no tag is configured or it does not parse as an HTTP URL.
        val baseVideoTagUrl = FlipboardSettings.config.prerollVideoAdTag?.toHttpUrlOrNull() ?: return null

        val builder = baseVideoTagUrl.newBuilder()
        val customTargeting = mutableMapOf<String, String>().apply {
            // Existing cust_params are decoded and split into key=value pairs first, so values put
            // later replace any with the same key.
            baseVideoTagUrl.queryParameter("cust_params").decodeUtf8()?.run {
                split("&").forEach {
                    val param = it.split("=")
                    put(param[0], param[1])
                }
            }

            val feedItemSource = feedItem.partnerID

            feedItemSource?.let {
                // Add the source of this article from partnerID
                put("publisher_id", it)
            }
            put("video_duration", durationBucket(feedItem.duration.toLong()))
            put("section_id", section.remoteId)
            put("topics", feedItem.relatedTopicTags.joinToString(","))
            // For VAST ads, an FLCPM override wins; the elvis reaches the ad's own flcpm only when
            // the override is null.
            if (ad?.isVast == true) {
                AdOverrideSettings.flcpmOverride?.also {
                    put("FLCPM", it)
                } ?: ad.flcpm?.also {
                    put("FLCPM", it)
                }
                ad.item?.vastCDNKey?.also {
                    put("vastCDNKey", it)
                }
            }
        }

        val sectionTargeting = AdHelper.buildAdTargeting(
            section.isSpecialFeed, FlipboardManager.instance.isBoxer, 0, true,
            section.meta.adHints?.let { AdLoaderHelper.findDfpUnit(it) }, brandSafetyTargetingKeys, ad
        )

        // Section targeting is merged last, so its keys overwrite both original and item values;
        // collection values become comma-joined strings, e.g. [a, b] becomes a,b.
        sectionTargeting.forEach { (k, v) ->
            customTargeting[k] = when (v) {
                is Collection<*> -> v.joinToString(",")
                else -> v.toString()
            }
        }
        // The merged map is written back as key=value pairs joined by &, replacing the original
        // cust_params value.
        builder.setQueryParameter("cust_params", customTargeting.entries.joinToString("&") {
            "${it.key}=${it.value}"
        })

        baseVideoTagUrl.queryParameter("description_url").run {
            // description_url is only replaced when the base tag holds the literal [placeholder];
            // with no source URL the placeholder is kept.
            if (this == "[placeholder]") {
                builder.setQueryParameter("description_url", feedItem.sourceURL ?: this)
            }
        }
        // Replace full ad unit ID if necessary
        AdOverrideSettings.prerollAdOverride?.let {
            builder.setQueryParameter("iu", it)
        }

        // us_privacy is added only when a CCPA string exists, and npa=1 whenever the GDPR consent
        // string is non-blank.
        CcpaConsent.getUsPrivacyString()?.let { usPrivacyString: String ->
            builder.setQueryParameter("us_privacy", usPrivacyString)
        }

        if(!GdprConsentManager.consentString.isNullOrBlank()) {
            builder.setQueryParameter("npa", "1")
        }

        val adTag = builder.toString()
        logger.d { "Preroll video tag [after] : ${adTag}" }
        return Uri.parse(adTag)
    }

    fun createAdsLoader(
        context: Context,
        adEventListener: AdEvent.AdEventListener,
        adErrorListener: AdErrorEvent.AdErrorListener,
    ): ImaAdsLoader {
        // The IMA settings take the default locale's language code, and both listeners are
        // attached before build.
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        settings.language = Locale.getDefault().language
        return ImaAdsLoader.Builder(context).apply {
            setImaSdkSettings(settings)
            setAdEventListener(adEventListener)
            setAdErrorListener(adErrorListener)
        }.build()
    }
}
