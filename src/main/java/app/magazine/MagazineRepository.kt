package app.magazine

import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.FlapListResponse
import flap.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import result.ApiResult
import resultext.successOrNull

class MagazineRepository (
    private val flapService: FlapService
) {
    /**
     * Holds the remote ids of subscribed magazines; starts empty until a fetch succeeds.
     */
    private val subscriptionIds = MutableStateFlow(emptyList<String>())
    val subscriptionIdsFlow: StateFlow<List<String>> = subscriptionIds.asStateFlow()

    suspend fun fetchSubscribedMagazines() {
        withContext(Dispatchers.IO) {
            val response = flapService.fetchSubscriptions()
            when {
                // A call counts as successful only when the transport succeeded and the body
                // reports success; otherwise the stored ids are left unchanged.
                response is ApiResult.Success && response.value.isSuccess() -> {
                    val responseMagazines = response.value as FlapListResponse<Magazine>
                    // Replaces the whole list, so ids from earlier notification changes are
                    // dropped.
                    subscriptionIds.value = responseMagazines.resultList.results.map { it.remoteId }
                    true
                }

                else -> {
                    ErrorResponse()
                    false
                }
            }
        }
    }

    /**
     * Fetches fresh each time rather than reading the stored ids; any failure reads as not
     * subscribed.
     */
    suspend fun getMagazineSubscriptionStatus(magazineId: String) : Boolean = withContext(Dispatchers.IO) {
        val response = successOrNull(flapService.fetchSubscriptions()) as FlapListResponse<Magazine>?
        when {
            response == null -> false
            else -> {
                val responseIds = response.resultList.results.map { it.remoteId }
                responseIds.contains(magazineId)
            }
        }
    }

    suspend fun getSubscribedMagazines() : List<Magazine>? = withContext(Dispatchers.IO) {
        val response = successOrNull(flapService.fetchSubscriptions()) as FlapListResponse<Magazine>?
        response?.resultList?.results
    }

    /**
     * The ids go to the service as one comma-joined string, e.g. ["a","b"] becomes "a,b"; an empty
     * list sends an empty string.
     */
    suspend fun setMagazineNotificationStatus(notificationsEnabled: Boolean, remoteSectionIds: List<String>): Boolean = withContext(Dispatchers.IO) {
        val remoteSectionIdsParam = remoteSectionIds.joinToString(",")
        val response = when {
            !notificationsEnabled -> flapService.disableNotifications(remoteSectionIdsParam)
            else -> flapService.enableNotifications(remoteSectionIdsParam)
        }
        when {
            response is ApiResult.Success && response.value.isSuccess() -> {
                when {
                    // Enabling adds the ids without checking for ones already present, so enabling
                    // twice lists an id twice; disabling removes every copy.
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
}
