/*
 * Holds an author's fields; @JvmField exposes each as a public Java field, with no getters or
 * setters.
 */
package flipboard.model

/** The owner or author of a magazine or comment. */
class Author {
    @JvmField var userid: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorImage: Image? = null
}
