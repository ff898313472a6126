/*
 * Tests whether a scaled image overshoots the target by at most two scaled safe zones per axis,
 * e.g. 100 wide at scale 2 against 180 with zone 10: 20 ≤ 40, so it fits.
 */
package ads

object AdSizeChecker {
    @JvmStatic
    fun fitsSafeZone(imageWidth: Int,
                     imageHeight: Int,
                     targetWidth: Int,
                     targetHeight: Int,
                     scale: Float,
                     safeZone: Int): Boolean {
        val safeZoneScaled = safeZone * scale
        return imageWidth * scale - targetWidth <= safeZoneScaled * 2f &&
                imageHeight * scale - targetHeight <= safeZoneScaled * 2f
    }
}
