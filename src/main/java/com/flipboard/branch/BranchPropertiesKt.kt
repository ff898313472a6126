package com.flipboard.branch

import com.flipboard.data.models.BranchProperties

/**
 * Empty keys are not filtered; every property is written under its fixed key, and $desktop_url is
 * escaped so Kotlin keeps the dollar sign literally.
 */
internal fun qj.d_2.addBranchParams(branchProperties: BranchProperties): qj.d_2 {
    a("remote_id", branchProperties.remoteId)
    a("section_title", branchProperties.sectionTitle)
    a("from_user_name", branchProperties.userName)
    a("from_user_image", branchProperties.userImageUrl)
    a("from_user_id", branchProperties.userFromId)
    a("from_user", branchProperties.userFromSectionId)
    a("\$desktop_url", branchProperties.desktopUrl)
    return this
}
