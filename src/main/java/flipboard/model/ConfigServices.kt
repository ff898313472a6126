/*
 * Wraps the services array; it is empty, not null, when the file has none.
 */
package flipboard.model

/** services.json: the list of services. */
class ConfigServices {
    @JvmField var services: List<ConfigService> = emptyList()
}
