package flipboard.model

/** A cookie of a service account (name, value and the domain it is set for), as the server lists it. */
class Cookie(
    val name: String? = null,
    val value: String? = null,
    val domain: String? = null,
)
