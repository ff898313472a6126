/*
 * Server settings: base URL, forced tracing flag, community guidelines address.
 */
package app.config

interface ServerConfigProvider {

    val baseUrl: String

    val isServerTracingForced: Boolean

    val communityGuidelinesUrl: String
}
