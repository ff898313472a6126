/*
 * Each helper forwards to the Image model or to AdManager, and none of them keeps any state.
 */
package app.feed

import flipboard.model.Image
import flipboard.service.AdManager

// The forms AdLoaderHelper builds a native ad's images and reads the video-ad switch with.

/** An image known by its one URL. */
internal fun Image(uri: String): Image = Image(originalURL = uri)

/**
 * Assigns the width directly, with no check on its value.
 */
internal fun Image.setOriginal_width(width: Int) {
    original_width = width
}

internal fun Image.setOriginal_height(height: Int) {
    original_height = height
}

/** The persistent video ad settings. */
internal object PersistentVideoPrefs {
    /** Video ads may play in the feed. */
    fun isEnabled(): Boolean = AdManager.isVideoAdsEnabled()
}

/**
 * Lets AdManager.persistentVideoPrefs.isEnabled() read AdManager.isVideoAdsEnabled() on every
 * call; nothing is cached.
 */
internal val AdManager.Companion.persistentVideoPrefs: PersistentVideoPrefs get() = PersistentVideoPrefs
