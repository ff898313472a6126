/*
 * Decides whether a link should open with the button feature. The source domain must be on the
 * allow-list and the host name must not be an excluded subdomain. Any excluded query parameter
 * disqualifies the link unless one of its values is listed as an exception for that parameter.
 */
package flipboard.model

data class ButtonDomainConfig(
        val domains: List<String> = listOf(),
        private val excludeParams: List<String> = listOf(),
        private val excludeSubdomains: List<String> = listOf(),
        private val excludeParamsExceptions: Map<String, List<String>> = mapOf(),
        val pubRefParam: String? = null,
        val pubRefMapping: Map<String, String> = mapOf(),
        val requireDisclaimer: Boolean = false
) {
    companion object {
        const val PUB_REF_FALLBACK_KEY = "*"
    }

    fun shouldOpenWithButton(sourceDomain: String, hostName: String, queryParameters: Map<String, Collection<String>> = mapOf()): Boolean {
        // True when an excluded parameter is present and none of its values is listed as an exception
        val shouldNotOpenWithButton = { ->
            if (queryParameters.isEmpty()) {
                false
            } else {
                // Example: with excludeParams [ref] and exception list [a] for ref, the query
                // ref=[a,b] does not exclude the link because a matches an exception, while
                // ref=[b] does.
                queryParameters.entries.any { (key, value) ->
                    val e = excludeParamsExceptions[key]
                    (excludeParams.contains(key) && (e == null || !value.any { e.contains(it) }))
                }
            }
        }
        return domains.contains(sourceDomain) && !excludeSubdomains.contains(hostName) && !shouldNotOpenWithButton()
    }
}
