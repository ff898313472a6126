/*
 * Loads the publisher icon drawable from the publisher's context on every invocation;
 * ContextCompat.getDrawable may return null, hence the nullable result.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.R.drawable as DrawableRes

internal class PublisherIconLoader(
    private val publisher: AttributionPublisher
) : () -> Drawable? {
    override fun invoke(): Drawable? {
        return ContextCompat.getDrawable(publisher.context, DrawableRes.publisher_icon)
    }
}
