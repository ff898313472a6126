/*
 * Holds the URLs of one image in up to four sizes, with its original pixel dimensions, and picks
 * the smallest stored size that covers a requested display area. The companion's create builds an
 * instance only when at least one sized URL is non-null. The private constructor is also used by
 * the serialization plugin and by the Parcelable CREATOR. On first use, sizes turns the raw URLs
 * into SizedImageUrl entries with estimated dimensions, and both findUrl and largestUrl read that
 * list. writeToParcel and createFromParcel must keep the same field order.
 */
package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import serialization.PointFSerializer

@Serializable
class ValidImage private constructor(
    val originalURL: String? = null,
    private val smallURL: String? = null,
    private val mediumURL: String? = null,
    private val largeURL: String? = null,
    private val xlargeURL: String? = null,
    var originalWidth: Int = 1200,
    var originalHeight: Int = 1600,
    var attribution: String? = null,
    var canSaveImage: Boolean = true,
    val dominantColors: IntArray = IntArray(0),
    val isSuitableForFullPage: Boolean = false,
    val isStill: Boolean = true,
    @Serializable(with = PointFSerializer::class)
    val focus: PointF? = null,
    val noCrop: Boolean = false,
) : Parcelable {
    /**
     * Built once, on first read, from the width and height at that moment. Entries run from small
     * to extra large, and findUrl and largestUrl depend on that order. scaleImage drops null or
     * blank URLs.
     */
    private val sizes: List<SizedImageUrl> by lazy {
        if (originalWidth > 0 && originalHeight > 0) {
            listOfNotNull(
                scaleImage(smallURL, ImageSize.S),
                scaleImage(mediumURL, ImageSize.M),
                scaleImage(largeURL, ImageSize.L),
                scaleImage(xlargeURL, ImageSize.XL),
            )
        } else {
            // When either dimension is not positive, nothing can be scaled. The list then holds
            // one entry with the raw dimensions, taking the first non-null URL in the order large,
            // medium, small, extra large.
            listOf(
                SizedImageUrl(
                    listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first(),
                    originalWidth,
                    originalHeight,
                ),
            )
        }
    }

    val aspectRatio: Float
        get() =
            if (originalWidth > 0 && originalHeight > 0) {
                originalWidth * 1f / originalHeight
            } else {
                0f
            }

    /**
     * True when the height is at least 1.6 times the width. The default 1200x1600 gives 1/0.75 ≈
     * 1.33, so it is not tall; 1000x1600 gives exactly 1.6, so it is tall.
     */
    val isTall
        get() = aspectRatio > 0f && 1f / aspectRatio >= 1.6f

    val largestUrl
        get() = sizes.lastOrNull()?.url

    /** The same as [largestUrl], under the name the image model uses. */
    val largestAvailableUrl: String?
        get() = largestUrl

    /**
     * @return the url of an image that is larger or the same as
     * the width / height provided, otherwise the largest one
     */
    fun findUrl(
        desiredWidth: Int,
        desiredHeight: Int,
        widthDpi: Float,
        heightDpi: Float,
    ): String? {
        // Both densities are capped at 210 dpi.
        val maxDpi = 210f
        // Requests on screens above 210 dpi shrink in proportion, and requests at or below 210 dpi
        // are unchanged. For example, 1000 px at 420 dpi becomes 1000 / 420 * 210 = 500.
        val desiredDpHeight = (desiredHeight / heightDpi * minOf(heightDpi, maxDpi)).toInt()
        val desiredDpWidth = (desiredWidth / widthDpi * minOf(widthDpi, maxDpi)).toInt()
        // Because sizes is ascending, the first match is the smallest entry that covers both
        // dimensions. If none covers them, the largest entry is used.
        return sizes.firstOrNull { imageObj ->
            imageObj.width >= desiredDpWidth && imageObj.height >= desiredDpHeight
        }?.url ?: sizes.lastOrNull()?.url
    }

    private fun scaleImage(
        url: String?,
        size: ImageSize,
    ): SizedImageUrl? {
        if (url.isNullOrBlank()) {
            return null
        }
        // Each preset is the bound on the longer side. Extra large has no bound and keeps the
        // original dimensions.
        val dimension =
            when (size) {
                ImageSize.S -> 240f
                ImageSize.M -> 500f
                ImageSize.L -> 1024f
                else -> return SizedImageUrl(url, originalWidth, originalHeight)
            }
        // The smaller of the two ratios fits both sides within the bound. With 1200x1600 and M,
        // min(500/1200, 500/1600) = 0.3125, which gives 375x500.
        val scaleFactor = min(dimension / originalWidth, dimension / originalHeight)
        // An original already within the bound is never scaled up and keeps its own dimensions.
        if (scaleFactor >= 1F) {
            return SizedImageUrl(url, originalWidth, originalHeight)
        }
        return SizedImageUrl(
            url,
            (originalWidth * scaleFactor).roundToInt(),
            (originalHeight * scaleFactor).roundToInt(),
        )
    }

    override fun describeContents() = 0

    /**
     * Fields are written in constructor order, with booleans stored as 1 or 0. createFromParcel
     * reads them back in exactly this order, so any change here must be mirrored there.
     */
    override fun writeToParcel(
        out: Parcel,
        flags: Int,
    ) {
        out.writeString(originalURL)
        out.writeString(smallURL)
        out.writeString(mediumURL)
        out.writeString(largeURL)
        out.writeString(xlargeURL)
        out.writeInt(originalWidth)
        out.writeInt(originalHeight)
        out.writeString(attribution)
        out.writeInt(if (canSaveImage) 1 else 0)
        out.writeIntArray(dominantColors)
        out.writeInt(if (isSuitableForFullPage) 1 else 0)
        out.writeInt(if (isStill) 1 else 0)
        out.writeParcelable(focus, flags)
        out.writeInt(if (noCrop) 1 else 0)
    }

    enum class ImageSize {
        S,
        M,
        L,
        XL,
    }

    private class SizedImageUrl(
        val url: String,
        val width: Int,
        val height: Int,
    )

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValidImage> =
            object : Parcelable.Creator<ValidImage> {
                // A null int array falls back to an empty one. focus is read with this class's
                // class loader.
                override fun createFromParcel(`in`: Parcel): ValidImage =
                    ValidImage(
                        originalURL = `in`.readString(),
                        smallURL = `in`.readString(),
                        mediumURL = `in`.readString(),
                        largeURL = `in`.readString(),
                        xlargeURL = `in`.readString(),
                        originalWidth = `in`.readInt(),
                        originalHeight = `in`.readInt(),
                        attribution = `in`.readString(),
                        canSaveImage = `in`.readInt() != 0,
                        dominantColors = `in`.createIntArray() ?: IntArray(0),
                        isSuitableForFullPage = `in`.readInt() != 0,
                        isStill = `in`.readInt() != 0,
                        focus = `in`.readParcelable(ValidImage::class.java.classLoader),
                        noCrop = `in`.readInt() != 0,
                    )

                override fun newArray(size: Int): Array<ValidImage?> = arrayOfNulls<ValidImage?>(size)
            }

        /**
         * Returns null when all four sized URLs are null; originalURL alone is not enough. Blank
         * strings pass this check, but scaleImage later drops them from sizes.
         */
        fun create(
            originalURL: String? = null,
            smallURL: String? = null,
            mediumURL: String? = null,
            largeURL: String? = null,
            xlargeURL: String? = null,
            originalWidth: Int = 1200,
            originalHeight: Int = 1600,
            attribution: String? = null,
            canSaveImage: Boolean = true,
            dominantColors: IntArray = IntArray(0),
            isSuitableForFullPage: Boolean = false,
            isStill: Boolean = true,
            focus: PointF? = null,
            noCrop: Boolean = false,
        ): ValidImage? {
            if (smallURL == null && mediumURL == null && largeURL == null && xlargeURL == null) {
                return null
            }
            return ValidImage(
                originalURL = originalURL,
                smallURL = smallURL,
                mediumURL = mediumURL,
                largeURL = largeURL,
                xlargeURL = xlargeURL,
                originalWidth = originalWidth,
                originalHeight = originalHeight,
                attribution = attribution,
                canSaveImage = canSaveImage,
                dominantColors = dominantColors,
                isSuitableForFullPage = isSuitableForFullPage,
                isStill = isStill,
                focus = focus,
                noCrop = noCrop,
            )
        }
    }
}
