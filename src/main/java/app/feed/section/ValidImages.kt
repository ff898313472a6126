package app.feed.section

import android.graphics.PointF
import com.flipboard.data.models.ValidImage

/** [ValidImage.create] with every field given in order; no dominant colours stands for none. */
internal fun ValidImage.Companion.createValidImage(
    originalURL: String?,
    smallURL: String?,
    mediumURL: String?,
    largeURL: String?,
    xlargeURL: String?,
    originalWidth: Int,
    originalHeight: Int,
    attribution: String?,
    canSaveImage: Boolean,
    dominantColors: IntArray?,
    isSuitableForFullPage: Boolean,
    isStill: Boolean,
    focus: PointF?,
    noCrop: Boolean,
): ValidImage? = ValidImage.create(
    originalURL, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight, attribution,
    canSaveImage, dominantColors ?: IntArray(0), isSuitableForFullPage, isStill, focus, noCrop,
)
