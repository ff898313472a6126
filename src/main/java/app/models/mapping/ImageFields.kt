/*
 * Each property returns one field of the Flap image unchanged, with no fallback or conversion, so
 * a null field stays null.
 */
package app.models.mapping

import com.flipboard.networking.flap.response.Image

// The Flap image's fields under the names toValidImage reads; each goes to the ValidImage.create slot that takes
// that field (the sized URLs smallest to largest, the size, the attribution and the save flag).
internal val Image.caption: String? get() = originalURL
internal val Image.originalUrl: String? get() = smallURL
internal val Image.fullSizeUrl: String? get() = mediumURL
internal val Image.smallUrl: String? get() = largeURL
internal val Image.smallestUrl: String? get() = xlargeURL
/**
 * Width and height are plain Ints read from the snake_case fields, so they can never be null.
 */
internal val Image.originalWidth: Int get() = original_width
internal val Image.originalHeight: Int get() = original_height
internal val Image.altText: String? get() = attribution
internal val Image.isGif: Boolean get() = canSaveImage
/**
 * The hints come back as the raw string, not parsed.
 */
internal val Image.hints: String? get() = original_hints
