package flipboard.gui.section.item

import android.view.View
import app.feed.getActivity
import com.flipboard.data.models.ValidImage
import flipboard.activities.FlipboardActivity
import flipboard.model.Image
import kj.ImageLoader

// The request forms the item views use, joined to kj.ImageLoader's builder.

internal fun ImageLoader.ImageRequestOptions.load(image: Image?): ImageLoader.ImageRequest = fromImage(image)

internal fun ImageLoader.ImageRequestOptions.load(image: ValidImage?): ImageLoader.ImageRequest = fromValidImage(image)

internal fun ImageLoader.ImageRequestOptions.load(url: String?): ImageLoader.ImageRequest = withItemImageUrl(url)

internal fun ImageLoader.ImageRequestOptions.loadUrl(url: String?): ImageLoader.ImageRequest = withItemImageUrl(url)

/** Crops the image to a circle (the loader's border transform, with no border). */
internal fun ImageLoader.ImageRequestOptions.circle(): ImageLoader.ImageRequestOptions = withDefaultBorder()

internal fun ImageLoader.ImageRequestOptions.circleCrop(): ImageLoader.ImageRequestOptions = withDefaultBorder()

/** GIFs play by default in the loader, so an animated request is the plain one. */
internal fun ImageLoader.ImageRequestOptions.animated(): ImageLoader.ImageRequestOptions = this

/** A placeholder given by resource id (a drawable or a color). */
internal fun ImageLoader.ImageRequestOptions.placeholder(resId: Int): ImageLoader.ImageRequestOptions = placeholderRes(resId)

/** Measures a child with the given specs as they are (margins not subtracted); gone children are skipped. */
internal fun flipboard.gui.MarginViewGroup.Companion.measureWithSpecs(view: android.view.View?, widthSpec: Int, heightSpec: Int) {
    if (view == null || view.visibility == android.view.View.GONE) return
    view.measure(widthSpec, heightSpec)
}

/** The hosting activity of a view (the callers' form of View.getActivity()). */
internal fun getActivity(view: View): FlipboardActivity = view.getActivity()
