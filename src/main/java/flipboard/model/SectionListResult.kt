package flipboard.model

/** A page of a service's sections for the content drawer, with the key of the next page. */
class SectionListResult : FlapObjectResult<Any>() {
    var items: List<ContentDrawerListItem>? = null

    @JvmField
    var pageKey: String? = null
}
