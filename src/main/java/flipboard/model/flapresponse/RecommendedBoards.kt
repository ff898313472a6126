/*
 * Holds three nullable TopicInfo lists, and isValid combines them with a per-list isNotNullOrEmpty
 * check.
 */
package flipboard.model.flapresponse

import app.util.isNotNullOrEmpty
import flipboard.model.TopicInfo
import base.SidebarGroupBase

class RecommendedBoards(val recommendedResults: List<TopicInfo>?,
                        val editorialResults: List<TopicInfo>?,
                        val boards: List<TopicInfo>?) : SidebarGroupBase() {
    /**
     * This is a getter, so the value is recomputed from the current lists on each read.
     */
    val isValid: Boolean
        get() = recommendedResults.isNotNullOrEmpty() || editorialResults.isNotNullOrEmpty() || boards.isNotNullOrEmpty()

}
