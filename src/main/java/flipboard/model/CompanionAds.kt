package flipboard.model

import base.SidebarGroupBase

class CompanionAds(val companion_ad: Ad?) : SidebarGroupBase() {
    var index = 0
        /**
         * If index is greater than 0, it is decremented by one.
         */
        get() = field.let { if (it > 0) it - 1 else it }
        private set

    val isOutsideCarousel: Boolean
        // before promoted items
        // after promoted items
        get() = index == INDEX_BEFORE_PROMOTED_ITEM || index == INDEX_AFTER_PROMOTED_ITEM

    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }

}
