/*
 * A plain holder whose fields all stay null until parsed, so readers check each before use.
 */
package flipboard.model.flapresponse

import flipboard.model.Image

/** One entry of a [ContentGuideGroup]: a section the guide suggests. */
class ContentGuideItem {
    var remoteid: String? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var image: Image? = null
}
