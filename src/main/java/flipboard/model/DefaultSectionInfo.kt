/*
 * Three nullable fields per listed section, exposed to Java as public fields by @JvmField.
 */
package flipboard.model

/** A section added on first launch, as firstLaunchFeedDirect.json lists it per locale. */
class DefaultSectionInfo {
    @JvmField
    var remoteid: String? = null

    @JvmField
    var title: String? = null

    @JvmField
    var imageURL: String? = null
}
