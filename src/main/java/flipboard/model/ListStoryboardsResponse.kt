/*
 * Lists storyboard packages and turns each package that has an id into a TocSection.
 */
package flipboard.model

/** The storyboard packages of the user, as listPackages returns them. */
class ListStoryboardsResponse : FlapObjectResult<Any>() {
    var packages: List<Package>? = null

    class Package {
        var remoteid: String? = null
        var title: String? = null
        var description: String? = null
        var imageURL: String? = null

        /** The package as a section of the profile's storyboards grid; null without an id. */
        fun toTocSection(): TocSection? = remoteid?.let { id ->
            TocSection(id).also {
                // Setting a non-null title posts the new section on sectionTitleBus, because the
                // setter fires on any change from null.
                it.title = title
                it.description = description
                it.imageUrl = imageURL
            }
        }
    }
}
