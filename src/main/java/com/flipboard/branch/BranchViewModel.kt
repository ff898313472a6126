package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.BranchProperties

class BranchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (deepLink: String?) -> Unit,
    private val updateDeepLinkProperties: (String, String?) -> Unit,
) : ViewModel() {

    /**
     * Finish loading the Branch data.
     * @param properties The Branch properties, may be null if there was a failure.
     */
    private fun handleProperties(properties: BranchProperties?) {
        if (properties == null) {
            // There was a failure, open the app without Branch properties
            openAppFunction(null)
        } else {
            // We got Branch properties - pass it on to our helper class then navigate
            branchHelper.setProperties(properties)
            // The helper must receive the properties first, because the deep link URL is read from
            // it right after.
            openAppFunction(branchHelper.getDeepLinkUrl())

            // Runs after navigation has been requested, and only when properties were received.
            updateDeepLinkProperties(properties.remoteId, properties.referringLink)
        }
    }

    /**
     * Initializes the Branch session and reports the received properties to
     * [branchSetupCompleteListener].
     *
     * @param activity The Activity used to initialize the Branch session
     */
    fun initBranch(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        // One callback both navigates and notifies the caller, so with a null result the app still
        // opens without a deep link.
        branchRepository.initSession(activity) {
            handleProperties(it)
            // Called after handleProperties, so the caller learns of completion only once
            // navigation has been requested.
            branchSetupCompleteListener(it)
        }
    }
}
