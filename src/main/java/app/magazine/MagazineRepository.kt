/*
 * Wraps the bell-subscription endpoints of FlapService on the IO dispatcher and keeps the
 * subscribed remote ids in a state flow. fetchSubscribedMagazines replaces that list from the
 * server. setMagazineNotificationStatus adds or removes ids only after the server reports success,
 * so collectors of subscriptionIdsFlow see the change without a refetch. The status and list
 * lookups call the server each time and leave the stored list alone.
 */
package app.magazine

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.FlapListResponse
import almevex.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import com.slack.eithernet.ApiResult
import flap.result.successOrNull

class MagazineRepository (
    private val flapService: FlapService
) {
    /**
     * Starts empty, so the flow shows no subscriptions until a fetch succeeds or notifications are
     * enabled for some ids.
     */
    private val subscriptionIds = MutableStateFlow(emptyList<String>())
    val subscriptionIdsFlow: StateFlow<List<String>> = subscriptionIds.asStateFlow()

    suspend fun fetchSubscribedMagazines() {
        withContext(Dispatchers.IO) {
            val response = flapService.getBellSubscriptions()
            when {
                // Needs both an ApiResult.Success and the payload's own success flag; in any other
                // case the stored ids stay as they were.
                response is ApiResult.Success && response.value.success -> {
                    val responseMagazines = response.value as FlapListResponse<Magazine>
                    subscriptionIds.value = responseMagazines.result.results.map { it.remoteid }
                    true
                }

                else -> {
                    ErrorResponse()
                    false
                }
            }
        }
    }

    suspend fun getMagazineSubscriptionStatus(magazineId: String) : Boolean = withContext(Dispatchers.IO) {
        val response = flapService.getBellSubscriptions().successOrNull() as FlapListResponse<Magazine>?
        when {
            // A failed call becomes null through successOrNull, so the status reads as false
            // instead of throwing.
            response == null -> false
            else -> {
                val responseIds = response.result.results.map { it.remoteid }
                responseIds.contains(magazineId)
            }
        }
    }

    suspend fun getSubscribedMagazines() : List<Magazine>? = withContext(Dispatchers.IO) {
        val response = flapService.getBellSubscriptions().successOrNull() as FlapListResponse<Magazine>?
        response?.result?.results
    }

    suspend fun setMagazineNotificationStatus(notificationsEnabled: Boolean, remoteSectionIds: List<String>): Boolean = withContext(Dispatchers.IO) {
        // All ids go in one comma-separated parameter, e.g. ["a", "b"] becomes "a,b".
        val remoteSectionIdsParam = remoteSectionIds.joinToString(",")
        val response = when {
            !notificationsEnabled -> flapService.removeBellStatus(remoteSectionIdsParam)
            else -> flapService.updateBellStatus(remoteSectionIdsParam)
        }
        when {
            response is ApiResult.Success && response.value.success -> {
                when {
                    // plus appends without dropping duplicates, so an id already in the list is
                    // added again.
                    notificationsEnabled -> subscriptionIds.value = subscriptionIds.value.plus(remoteSectionIds).toList()
                    else -> subscriptionIds.value = subscriptionIds.value.filter { !remoteSectionIds.contains(it) }
                }
                true
            }
            else -> {
                ErrorResponse()
                false
            }
        }
    }

    /** The user's (own or contributed-to) magazine with [magazineTarget]; null when the user has none. */
    suspend fun getMagazine(magazineTarget: String): flipboard.model.Magazine? = withContext(Dispatchers.IO) {
        flipboard.service.FlipboardManager.instance.currentUser.findMagazineByTarget(magazineTarget)
    }

    /** The contributors of the magazine [magazineTarget], fetched from the server; empty on failure. */
    suspend fun getContributors(magazineTarget: String): List<flipboard.model.Commentary> = withContext(Dispatchers.IO) {
        // Any exception from the blocking call is caught here and turns into an empty list.
        runCatching {
            flipboard.service.FlipboardManager.instance.flapClient.client.getMagazineContributors(magazineTarget).blockingFirst().contributors
        }.getOrDefault(emptyList())
    }
}
