/*
 * Callbacks a feed host implements for refresh, title updates and loaded magazines.
 */
package feed.callbacks

import com.flipboard.data.models.Magazine

interface FeedCallbacks {
    fun onRefresh()
    fun setTitleListener(listener: (String?) -> Unit)
    fun onMagazinesLoaded(magazines: List<Magazine>, showLoadMoreButton: Boolean, numberOfMagazinesLoaded: Int)
}
