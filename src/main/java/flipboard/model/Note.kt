/*
 * Pairs a short text with the section links it mentions.
 */
package flipboard.model

/** A short text about a section (why it is shown), with the sections it names. */
class Note {
    var text: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
}
