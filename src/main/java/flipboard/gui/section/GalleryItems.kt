/*
 * Rebuilds a feed item's child list so that images sharing a gallery id collapse into one "album"
 * item, placed where the first of them stood. Other children keep their order. A gallery id falls
 * back to the gallery title when absent.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

fun resolveGalleryId(item: FeedItem): String? {
	return item.customizer?.customizations?.itemRenderHints?.galleryId
		?: item.customizer?.customizations?.itemRenderHints?.galleryTitle
}

fun groupGalleryAlbums(item: FeedItem) {
	val newItems = ArrayList<FeedItem>()
	val resolvedGalleryIds = mutableListOf<String>()
	item.items?.forEach { child ->
		val galleryId = resolveGalleryId(child)
		// Images with a null id pass through singly, because null is never added to
		// resolvedGalleryIds; a repeat id is dropped, since its album already holds it.
		if (!child.isImage || !resolvedGalleryIds.contains(galleryId)) {
			if (child.isImage && galleryId != null) {
				val albumGroupFeedItem = FeedItem("album").apply {
					adHolder = item.adHolder
				}
				// The filter runs over the original list, so the album also gathers matching
				// images that come later.
				albumGroupFeedItem.items = item.items?.filter {
					it.isImage && resolveGalleryId(it) == galleryId
				}
				albumGroupFeedItem.items?.forEach {
					// Keeps only the layout entry at galleryLayoutBoxIndex; an index outside the
					// list leaves it empty.
					it.customizer?.customizations?.itemRenderHints?.let { renderHints ->
						renderHints.galleryLayout = renderHints.galleryLayout?.filterIndexed { index, _ ->
							index == renderHints.galleryLayoutBoxIndex
						}
					}
					it.adHolder = item.adHolder
				}
				resolvedGalleryIds.add(galleryId)
				newItems.add(albumGroupFeedItem)
			} else {
				newItems.add(child)
			}
		}
		if (child.isVideo) {
			if (item.customizerVideoUrl == null) {
				if (child.customizer == null) {
					child.customizer = FeedItemCustomizer(child.h264URL, null, null)
				} else {
					child.customizer?.url = child.h264URL
				}
			}
		}
	}
	// A null child list becomes empty.
	item.items = newItems
}
