/*
 * Reply holding a non-null list of TopicGroup entries, each a titled set of TopicInfo subsections.
 */
package flipboard.model.flapresponse

import base.SidebarGroupBase

class CustomizeBoardResponse(val groups: List<TopicGroup>) : SidebarGroupBase()
