/*
 * Holds header texts, an author, images and two display flags for the feed sections named in
 * remoteIds, which defaults to an empty list.
 */
package flipboard.model

/** How the new-style ("NGL") feed shows the sections it names: header texts and numbering. */
class NglFeedConfig {
    var remoteIds: List<String> = emptyList()
    var headerDescription: String? = null
    var headerAuthorName: String? = null
    var headerAuthorRemoteId: String? = null
    var headerAuthorAvatarURL: String? = null
    var headerImageURL: String? = null
    var hideHeaderBrackets: Boolean = false
    var numberFirst10Items: Boolean = false
}
