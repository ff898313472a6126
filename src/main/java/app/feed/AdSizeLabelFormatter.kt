/*
 * Builds a width-by-height label for an ad size, so a 728 by 90 size becomes 728x90.
 */
package app.feed

import flipboard.model.DfpAdSize

internal object AdSizeLabelFormatter : Function1<DfpAdSize, CharSequence> {
    override fun invoke(it: DfpAdSize): CharSequence = it.width.toString() + "x" + it.height
}
