package flipboard.model

/** A section offered on first launch, with the images of its tile. */
class FirstRunSection {
    var remoteid: String? = null
    var feedType: String? = null
    var title: String? = null
    var imageURL: String? = null
    var selectedImageName: String? = null
    var maskImageName: String? = null
}
