/*
 * Builds the chip drawables that stand for mentions in edited text and fills in their avatars.
 * createMentionChip returns a chip at once with a placeholder icon and the display name cut to 30
 * characters, then launches a coroutine in the caller's scope that fetches the avatar and swaps
 * the icon in. getAvatarDrawable first looks in a username-keyed map shared by all callers of this
 * object, then loads through Coil or falls back to a generated avatar.
 */
package mentions

import android.content.Context
import android.graphics.drawable.Drawable
import app.time.AvatarPalette
import app.util.truncate
import com.google.android.material.chip.ChipDrawable
import app.R as CoreR
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import model.Mention
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import app.R

object MentionChipUtil {

    /**
     * Entries are only added, never removed, so a username keeps its first drawable for all later
     * chips.
     */
    @Transient
    private val drawableCache = mutableMapOf<String, Drawable>()

    fun createMentionChip(
        context: Context,
        mention: Mention,
        ctxScope: CoroutineScope,
        imageLoader: ImageLoader
    ): ChipDrawable {
        val chip = ChipDrawable.createFromResource(context, R.xml.mention_chip)
        chip.setChipIcon(context.getDrawable(CoreR.drawable.avatar_placeholder)) // loading placeholder
        chip.setText(mention.displayName.truncate(30))
        chip.setTextAppearanceResource(R.style.MentionChipText)
        // ImageSpan measures and draws by the drawable's bounds, so the chip must be sized before
        // it goes into a span.
        chip.setBounds(0, 0, chip.intrinsicWidth, chip.intrinsicHeight)
        // The chip is returned before this runs; the icon is later set on the same drawable object
        // the span already holds.
        ctxScope.launch {
            val avatarDrawable =
                getAvatarDrawable(context, mention, imageLoader) // loads image or fallback avatar
            chip.setChipIcon(avatarDrawable)
        }
        return chip
    }

    /** The chip of a mention in the edited text: the same chip, built from that mention's person. */
    fun createMentionChip(
        context: Context,
        mention: app.feed.item.Mention,
        ctxScope: CoroutineScope,
        imageLoader: ImageLoader
    ): ChipDrawable = createMentionChip(
        context,
        Mention(mention.username, mention.userDisplayName, mention.userAvatarUrl.orEmpty(), mention.userId, false, null),
        ctxScope,
        imageLoader
    )

    private fun getChipDrawable(context: Context, mention: Mention): Drawable? {
        val size = context.resources.getDimensionPixelSize(CoreR.dimen.avatar_size)
        // A null from the palette's builder falls back to the placeholder resource.
        return AvatarPalette.instance.getAvatarBuilder()
            .invoke(mention.displayName, size) as Drawable? ?: androidx.appcompat.content.res.AppCompatResources.getDrawable(context, CoreR.drawable.avatar_placeholder)
    }

    suspend fun getAvatarDrawable(context: Context, mention: Mention,
                                  imageLoader: ImageLoader
    ): Drawable? {
        val cached = drawableCache[mention.username]
        if (cached != null) return cached

        val drawable =
            if (mention.avatarUrl == null) {
                getChipDrawable(context, mention)
            } else {
                val request = ImageRequest.Builder(context)
                    .data(mention.avatarUrl)
                    .transformations(CircleCropTransformation())
                    .build()

                val result = imageLoader.execute(request)
                // A request that yields no drawable, such as a failed load, falls back to the
                // generated avatar.
                result.drawable ?: getChipDrawable(context, mention)
            }

        // A null result is not cached, so the next call for that username tries again.
        if (drawable != null) {
            drawableCache[mention.username] = drawable
        }
        return drawable
    }
}
