/*
 * Nearby location reply with TopicInfo results and a flag marking whether they are default
 * locations.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo
import base.SidebarGroupBase

class NearbyLocationResponse(val results: List<TopicInfo>,
                             val defaultLocations: Boolean) : SidebarGroupBase()
