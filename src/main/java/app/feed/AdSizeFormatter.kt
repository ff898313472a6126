/*
 * Formats an ad size as width, "x" and height, so 300 by 250 gives 300x250.
 */
package app.feed

import flipboard.model.DfpAdSize

internal object AdSizeFormatter : Function1<DfpAdSize, CharSequence> {
    override fun invoke(it: DfpAdSize) = it.width.toString() + "x" + it.height
}
