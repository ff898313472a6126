/*
 * Stores gate lists per app id in concurrent maps keyed by gate name.
 */
package gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    /**
     * Returns a new list copy of the app's gates in map order, or null if that app was never
     * stored.
     */
    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val gateKeepers = gateKeepersByApp[appId]?.let {
            val result = mutableListOf<GateKeeper>()
            it.forEach { entry ->
                result.add(entry.value)
            }
            return result
        }
        return null
    }

    /**
     * Replaces the app's whole set; for duplicate names, the last entry is kept.
     */
    fun putGateKeepers(appId: String, gateKeeperList: MutableList<GateKeeper>) {
        val gateKeeperMap = ConcurrentHashMap<String, GateKeeper>()
        gateKeeperList.forEach {
            gateKeeperMap[it.name] = it
        }
        gateKeepersByApp[appId] = gateKeeperMap
    }

}
