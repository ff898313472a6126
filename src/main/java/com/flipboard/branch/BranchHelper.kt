/*
 * Contract for storing received Branch properties and reading back a deep-link URL.
 */
package com.flipboard.branch

import com.flipboard.data.models.BranchProperties

interface BranchHelper {
    fun getDeepLinkUrl(): String?
    fun setProperties(properties: BranchProperties)
}
