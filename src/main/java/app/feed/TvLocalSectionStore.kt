/*
 * Fetches the "local" list of sections once, turns each into a ValidSectionLink and caches them in
 * memory. It also records the index of the section ranked nearest. The visible index and the
 * saving of a location both depend on that cache, so fetchSections must have delivered a result
 * first. Until then they return -1 or do nothing. The chosen location is stored as a remote id in
 * preferences.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

import app.util.subscribeOnIo

import flipboard.model.FeedSection
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

import io.reactivex.rxjava3.core.Observable

internal object TvLocalSectionStore {
    private var sections: List<ValidSectionLink>? = null
    var selectedIndex = -1
        private set

    fun fetchSections(): Observable<List<ValidSectionLink>> {
        val existing = sections
        // Concurrent calls made before the first result arrives each start their own fetch,
        // because the cache is only set inside map.
        return if (existing != null) {
            Observable.just(existing)
        } else {
            FlipboardManager.instance.flapClient.client.getThanksLists("local")
                    .subscribeOnIo()
                    .map { result ->
                        result.items.mapIndexed { index, any ->
                            val section = any as FeedSection
                            // A non-FeedSection item makes the cast throw, and the Observable
                            // reports that as an error.
                            ValidSectionLink(section.remoteid.orEmpty(), null, null, section.title, null, null, null, null, null, section.service, false, null, null).apply {
                                // If several sections have rank 1, the last one wins; if none
                                // does, selectedIndex keeps its earlier value.
                                if (section.proximityRank == 1) {
                                    selectedIndex = index
                                }
                            }
                        }.apply {
                            sections = this
                        }
                    }
        }
    }

    val selectedVisibleIndex: Int
        get() {
            val savedLocation = AppPreferences.sharedPreferences.getString("flipboard_tv_local_location", null)
            return if (savedLocation != null) {
                // This gives -1 both when the sections are not loaded yet and when the saved id
                // matches none of them.
                sections?.indexOfFirst { section -> section.remoteId == savedLocation }
                        ?: -1
            } else {
                -1
            }
        }

    fun saveLocalLocation(position: Int) {
        // Nothing is saved before the sections load, and a position out of range throws
        // IndexOutOfBoundsException.
        sections?.get(position)?.apply {
            val selectedLocation: String? = remoteId
            AppPreferences.sharedPreferences.edit()
                    .putString("flipboard_tv_local_location", selectedLocation)
                    .apply()
        }
    }
}
