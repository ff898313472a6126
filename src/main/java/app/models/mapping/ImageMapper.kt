/*
 * Maps a network image to a ValidImage, blanking empty strings to null and reading comma-separated
 * hint clauses for dominant colours, focus point and crop flags.
 */
package app.models.mapping

import android.graphics.Color
import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image

/**
 * Converts a Flap [Image] to a [ValidImage].
 * Returns null when none of the image URLs is set.
 */
fun Image.toValidImage(): ValidImage? {
    val allSizes = listOf(originalUrl, fullSizeUrl, smallUrl, smallestUrl)
    if (allSizes.all { it.isNullOrBlank() }) return null

    // With null hints the clause list is empty, so there are no colours, no focus point, and
    // cropping stays allowed.
    val clauses = hints?.split(',') ?: emptyList()

    fun loadDominantColors(): IntArray {
        // Only the first clause containing "domcolor" is read; its leading keyword token is
        // dropped, and any token that does not parse as a hex colour is skipped.
        val domColors = clauses.find { it.contains("domcolor") }
        if (domColors != null) {
            return domColors.split(' ').drop(1)
                .mapNotNull { runCatching { Color.parseColor("#$it") }.getOrNull() }
                .toIntArray()
        }
        return intArrayOf()
    }

    fun parseFocusPoint(originalWidth: Int, originalHeight: Int): PointF? {
        return try {
            // Pixel coordinates are divided by the original size, e.g. "focus 300 150" on a
            // 600x300 image gives (0.5, 0.5); fewer than two numbers or a non-integer yields null.
            clauses.find { it.contains("focus") }
                ?.split(' ')
                ?.drop(1)
                ?.take(2)
                ?.map { it.toInt() }
                ?.let { coords ->
                    if (coords.size == 2) {
                        PointF(
                            coords[0].toFloat() / originalWidth,
                            coords[1].toFloat() / originalHeight,
                        )
                    } else null
                }
        } catch (_: NumberFormatException) {
            null
        }
    }

    // Cropping is allowed unless a clause is exactly graphic, tiny or nocrop, and nocrop also sets
    // its own final flag.
    return ValidImage.create(
        caption?.takeIf { it.isNotBlank() },
        originalUrl?.takeIf { it.isNotBlank() },
        fullSizeUrl?.takeIf { it.isNotBlank() },
        smallUrl?.takeIf { it.isNotBlank() },
        smallestUrl?.takeIf { it.isNotBlank() },
        originalWidth,
        originalHeight,
        altText?.takeIf { it.isNotBlank() },
        isGif,
        loadDominantColors(),
        clauses.none { it == "graphic" || it == "tiny" || it == "nocrop" },
        clauses.contains("still"),
        parseFocusPoint(originalWidth, originalHeight),
        clauses.contains("nocrop"),
    )
}
