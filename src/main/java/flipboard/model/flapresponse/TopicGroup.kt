/*
 * A titled group of TopicInfo subsections, empty by default.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo
import base.SidebarGroupBase

class TopicGroup(val title: String?,
                 val subsections: List<TopicInfo> = emptyList()) : SidebarGroupBase()
