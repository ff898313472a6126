/*
 * Extends m0_2 for ViewHistoryEntity values, with an entity that only this class can set.
 */
package analytics

import androidx.lifecycle.MutableLiveData as m0_2

class ViewHistoryHolder : m0_2<ViewHistoryEntity>() {
    var historyEntity: ViewHistoryEntity? = null
        private set

}
