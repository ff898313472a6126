/*
 * Copies seven BranchProperties fields into a LinkProperties as control parameters and returns
 * that same instance, so the call can be chained.
 */
package com.flipboard.branch

import com.flipboard.data.models.BranchProperties
import io.branch.referral.util.LinkProperties

internal fun LinkProperties.addBranchParams(branchProperties: BranchProperties): LinkProperties {
    addControlParameter("remote_id", branchProperties.remoteId)
    addControlParameter("section_title", branchProperties.sectionTitle)
    addControlParameter("from_user_name", branchProperties.userName)
    addControlParameter("from_user_image", branchProperties.userImageUrl)
    addControlParameter("from_user_id", branchProperties.userFromId)
    addControlParameter("from_user", branchProperties.userFromSectionId)
    // The backslash keeps Kotlin from reading $desktop_url as a template, so the key keeps its
    // leading dollar sign.
    addControlParameter("\$desktop_url", branchProperties.desktopUrl)
    return this
}
