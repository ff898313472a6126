/*
 * Only title and the two image names are @JvmField; Java reaches the other three through getters
 * and setters.
 */
package flipboard.model

/** A section offered on first launch, with the images of its tile. */
class FirstRunSection {
    var remoteid: String? = null
    var feedType: String? = null
    @JvmField var title: String? = null
    var imageURL: String? = null
    @JvmField var selectedImageName: String? = null
    @JvmField var maskImageName: String? = null
}
