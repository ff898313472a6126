/*
 * Describes link properties decoded from JSON with kotlinx.serialization, mapping snake_case and
 * symbol-prefixed keys onto fields, and also implements java.io.Serializable.
 */
package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When from_user_id is absent, userFromId is derived from userFromSectionId:
 * "flipboard/user%2F123" becomes "123".
 */
@Serializable
data class BranchProperties(
    @SerialName("remote_id") val remoteId: String,
    @SerialName("from_user") val userFromSectionId: String,
    @SerialName("from_user_id") val userFromId: String = userFromSectionId.replace("flipboard/user%2F", ""),
    @SerialName("from_user_name") val userName: String,
    @SerialName("section_title") val sectionTitle: String,
    @SerialName("from_user_image") val userImageUrl: String? = null,
    @SerialName("~referring_link") val referringLink: String,
    @SerialName("\$desktop_url") val desktopUrl: String? = null
) : java.io.Serializable
