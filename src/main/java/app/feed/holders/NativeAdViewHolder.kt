/*
 * Builds and binds the view holder for native ad cards. create makes a NativeAdItemView and, for
 * DFP ads, wraps it in a Google NativeAdView, and the wrapper becomes the holder's root when
 * present. bind takes the PlacedAd from the package item, hands any DFP native ad to the wrapper,
 * reports the bind to the ad listener, binds the item view, and routes clicks and session start
 * and end to the same listener.
 */
package app.feed.holders

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.service.AdManager2
import flipboard.service.Section
import app.R.dimen as DimenRes
import app.R.layout as LayoutRes

/**
 * Holder for native ad cards.
 */
internal class NativeAdViewHolder private constructor(
    private val nativeAdItemView: NativeAdItemView,
    private val nativeAdView: com.google.android.gms.ads.nativead.NativeAdView?,
    private val adEventHandler: SectionLayout.AdListener2
) : PackageViewHolder(nativeAdView ?: nativeAdItemView) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException for any item that is not an AdContentItem.
        @Suppress("UNCHECKED_CAST") val placedAd =
            (packageItem as AdContentItem<AdManager2.PlacedAd>).adHolder

        val ad = placedAd.ad
        val item = ad.item
        // An ad whose item refers to no other item is left unbound: no listener call, no view
        // binding and no callbacks.
        val feedItem = item.refersTo ?: return

        if (item.dfpUnifiedNativeAd != null) {
            item.dfpUnifiedNativeAd?.let { nativeAdView?.setNativeAd(it) }
        }

        adEventHandler.onAdBound(ad, itemView)
        nativeAdItemView.bindItem(item, section)

        // A click listener is set here only when there is no wrapper and the ad is not a
        // custom-template ad; otherwise bind sets none.
        if (nativeAdView == null && !feedItem.isDfpCustomTemplateAd) {
            nativeAdItemView.setOnClickListener {
                adEventHandler.onAdClicked(ad)
            }
        }

        nativeAdItemView.setOnSessionBegun {
            adEventHandler.onSessionBegun(ad)
        }

        nativeAdItemView.setOnSessionEnded {
            adEventHandler.onSessionEnded(ad)
        }
    }

    companion object {
        fun create(
            parent: ViewGroup,
            adEventHandler: SectionLayout.AdListener2,
            isDfp: Boolean,
            maxHeight: Int?
        ): NativeAdViewHolder {

            val spacing = parent.context.resources.getDimensionPixelSize(DimenRes.nativeAdPadding)
            val topSpacing = parent.context.resources.getDimensionPixelSize(DimenRes.nativeAdPaddingTop)
            val nativeItemView = NativeAdItemView.create(
                parent.context,
                LayoutRes.nativeAdItem,
                maxHeight = maxHeight
            ).apply {
                // Without DFP the item view is the root and takes the padding; with DFP the
                // wrapper takes it instead, so the padding is applied once.
                if (!isDfp) {
                    setPadding(spacing, topSpacing, spacing, spacing)
                }
            }

            val nativeAdView = if (isDfp) {
                nativeItemView.wrapInNativeAdView().apply {
                    setPadding(spacing, topSpacing, spacing, spacing)
                }
            } else {
                null
            }

            return NativeAdViewHolder(nativeItemView, nativeAdView, adEventHandler)
        }
    }
}
