package flipboard.model.flapresponse

import base.SidebarGroupBase

/**
 * Represents a group of ContentGuideItems with a heading (title).
 */
class ContentGuideGroup(val title: String?,
                        val sections: MutableList<ContentGuideItem> = mutableListOf(),
                        val groupid: String?) : SidebarGroupBase()
