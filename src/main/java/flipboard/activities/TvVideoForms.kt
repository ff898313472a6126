/*
 * Gives the TV video screen's helper names to members of the more-videos view, the section, the
 * feed item and the player controls, each forwarding to one member. Only two add logic: switching
 * the window's full-screen flag and working out the screen orientation.
 */
package flipboard.activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Surface
import android.view.View
import android.view.WindowManager
import app.util.DimensionUtils
import flipboard.gui.TvPlayerControlView
import flipboard.model.FeedItem
import flipboard.service.Section

// The forms the TV video screen calls its helpers by.

/** The more-videos list under the TV player. */
internal typealias FeedView = MoreVideosView

/** Starts listening to the section's items and fills the list. */
internal fun MoreVideosView.bind() = subscribe()

/**
 * Exposes the more-videos list's RecyclerView as its view.
 */
internal fun MoreVideosView.getView(): View = recyclerView

/** Stops listening to the section's items. */
internal fun MoreVideosView.destroy() = unsubscribe()

/** The next item of [type] after [item] in the section. */
internal fun Section.getNextItem(item: FeedItem, type: String): FeedItem? = findNextItemOfType(item, type)

/** The item of [type] before [item] in the section. */
internal fun Section.getPreviousItem(item: FeedItem, type: String): FeedItem? = findPreviousItemOfType(item, type)

internal fun FeedItem.getIdString(): String? = idString
internal fun FeedItem.getVideoUrl(): String? = videoUrl

internal fun TvPlayerControlView.setMediaPlayerController(controller: TvPlayerControlView.PlayerController) {
    mediaPlayerController = controller
}

internal fun TvPlayerControlView.setShowHideCallback(callback: (Boolean) -> Unit) {
    showHideCallback = callback
}

/** Full screen on: the window drops the status bar; off: it shows it again. */
internal fun Activity.setFullscreenMode(fullscreen: Boolean) {
    // setFlags with the flag as both the value and the mask sets only that bit and leaves the
    // other window flags as they are.
    if (fullscreen) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

/**
 * The screen's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, from the display
 * rotation and whether the device is naturally portrait or landscape.
 */
@Suppress("DEPRECATION")
internal fun DimensionUtils.getScreenOrientation(activity: Activity): Int {
    val rotation = activity.windowManager.defaultDisplay.rotation
    val metrics = activity.resources.displayMetrics
    // At 0 or 180 degrees the display metrics keep the natural axes; at 90 or 270 they are
    // swapped, so the comparison flips.
    val upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
    // Example: a phone at ROTATION_90 reports 2000 wide by 1000 high; width beats height, so it is
    // naturally portrait.
    val naturallyPortrait = if (upright) metrics.heightPixels > metrics.widthPixels else metrics.widthPixels > metrics.heightPixels
    return if (naturallyPortrait) {
        // Any rotation other than 0, 90 or 180 is 270, which the else branch covers.
        when (rotation) {
            Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
    } else {
        // On a landscape-natural device, rotation 0 is landscape and 90 is portrait; the reverse
        // forms follow at 180 and 270.
        when (rotation) {
            Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
    }
}
