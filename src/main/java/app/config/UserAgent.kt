/*
 * Supplies a user agent string, or null when none can be built.
 */
package app.config

interface UserAgent {
    val userAgent: String?
}
