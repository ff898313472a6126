package app.time

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import kotlin.math.abs

object AvatarPalette {
    private val palette = intArrayOf(
        Color.argb(255, 225, 22, 25),
        Color.argb(255, 16, 110, 182),
        Color.argb(255, 13, 116, 43),
        Color.argb(255, 253, 111, 45),
        Color.argb(255, 159, 194, 68),
        Color.argb(255, 134, 10, 96),
    )

    /**
     * abs of Int.MIN_VALUE stays negative, so the remainder is taken before abs; every hash
     * maps to 0 to 5.
     */
    fun colorForHash(hash: Int) = palette[abs(hash % palette.size)]

    val avatarBuilder: (displayName: String, size: Int) -> Drawable = InitialAvatarBuilder

    /** How some callers reach the palette and its builder: `instance.getAvatarBuilder()`. */
    val instance: AvatarPalette get() = this

    @JvmName("avatarBuilderOf")
    fun getAvatarBuilder(): (displayName: String, size: Int) -> Drawable = avatarBuilder

    /** The GIF decoder of this platform, for the loaders of animated images. */
    fun registerComponents(builder: coil.ComponentRegistry.Builder) = addDefaultItem(builder)

    fun avatarDrawableFactory(): (displayName: String, size: Int) -> Drawable = avatarBuilder

    fun addDefaultItem(builder: coil.ComponentRegistry.Builder) = builder.apply {
        // Picks between two default items by platform level, with Android P as the cutoff.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.add(coil.decode.ImageDecoderDecoder.Factory())
        } else {
            this.add(coil.decode.GifDecoder.Factory())
        }
    }
}
