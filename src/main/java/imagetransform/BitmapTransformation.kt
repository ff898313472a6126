/*
 * Contract for suspend bitmap transforms that carry a cache key.
 */
package imagetransform

import android.graphics.Bitmap
import coil.size.Size

interface BitmapTransformation {
    val cacheKey: String

    suspend fun transform(input: Bitmap, size: Size): Bitmap?
}
