package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.ConfigServices

import json.JsonMapper

/**
 * A registry of the services described by services.json, indexed by service id and by content domain URL.
 * The mappings are rebuilt whenever the services file is updated.
 */
object ConfigServiceRegistry {
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null

    init {
        // The initial parse runs before subscribing, so data already fetched is available on first
        // access.
        val servicesFetcher = FlipboardManager.instance.getOrCreateFetcher("services.json")
        parseServices(servicesFetcher)
        servicesFetcher.updates.doOnNext { onServicesUpdated(it) }.subscribe()
    }

    @JvmStatic
    private fun onServicesUpdated(fetcher: WatchedFile) {
        parseServices(fetcher)
    }

    @JvmStatic
    fun getServicesByDomain(): Map<String, ConfigService> = servicesByDomain ?: emptyMap()

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> = servicesById ?: emptyMap()

    /**
     * Populates the [servicesById] and [servicesByDomain] mappings from the fetched services data.
     */
    private fun parseServices(fetcher: WatchedFile) {
        val data = fetcher.getData() ?: return

        // If the payload fails to parse, the previous mappings stay in place instead of being
        // cleared.
        val services = JsonMapper.fromJson(data, ConfigServices::class.java) ?: return
        val serviceMap = mutableMapOf<String, ConfigService>()
        val domainMap = mutableMapOf<String, ConfigService>()
        for (service in services.services) {
            when (service.id) {
                /* skip googleplus */

                "googleplus" -> continue

                /* skip facebook */

                "facebook" -> continue
            }
            serviceMap[service.id] = service
            // When several services claim the same domain, the later service in the file wins.
            service.contentDomainURLs?.forEach { domainMap[it] = service }
        }

        // Both maps are built locally and swapped in whole, so readers never see a half-filled
        // map.
        servicesById = serviceMap
        servicesByDomain = domainMap
    }
}
