package flipboard.model

/** A count on a profile or magazine (articles, followers…): [raw] and its formatted [value]. */
class Metric @JvmOverloads constructor(
    var type: String? = null,
    var displayName: String? = null,
    var raw: Int = 0,
    var value: String? = null,
)
