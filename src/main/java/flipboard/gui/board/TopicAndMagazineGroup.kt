/*
 * Pairs a topic list and a magazine list, each with an optional group title and an expanded flag;
 * only the flags can be reassigned after construction.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

@Suppress("MemberVisibilityCanBePrivate")
class TopicAndMagazineGroup(
        val topicGroupTitle: String?,
        val magazineGroupTitle: String? = null,
        topicsExpanded: Boolean = false,
        magazinesExpanded: Boolean = false,
        topics: List<TopicInfo> = arrayListOf(),
        magazines: List<TopicInfo> = arrayListOf()
) : Any() {
    var topicsExpanded = topicsExpanded
    var magazinesExpanded = magazinesExpanded
    val topics = topics
    val magazines = magazines
}
