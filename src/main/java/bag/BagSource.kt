/*
 * Holds one listed section's id, display text, image, shape and selection flag.
 */
package bag

import flipboard.model.Image

class BagSource(
    val remoteId: String,
    val title: String,
    val subtitle: String?,
    val image: Image?,
    val rounded: Boolean,
    var selected: Boolean = false
)
