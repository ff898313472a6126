/*
 * Content guide reply holding a non-null list of ContentGuideGroup headings with their items.
 */
package flipboard.model.flapresponse

import base.SidebarGroupBase

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : SidebarGroupBase()
