/*
 * Names the services an item can come from; only flipboard is listed.
 */
package social

/** Services an item can come from, by the name the server gives in `service`. */
enum class ServiceType {
    flipboard
}
