package flipboard.model

/** services.json: the list of services. */
class ConfigServices {
    var services: List<ConfigService> = emptyList()
}
