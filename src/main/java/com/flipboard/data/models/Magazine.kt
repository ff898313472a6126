/*
 * Describes a magazine as serialized from the server and keyed by remoteid, which id and remoteId
 * both return under other names. isPrivate and lastModified are derived from the visibility string
 * and the two date fields, which default to 0 when absent.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A magazine as the data layer knows it (flip composer, magazine pickers); [id] and [remoteId]
 * are its remoteid.
 */
@Serializable
data class Magazine(
    val title: String? = null,
    val remoteid: String,
    val service: String? = null,
    val magazineTarget: String? = null,
    val description: String = "",
    val imageURL: String? = null,
    val magazineDateCreated: Long = 0,
    val magazineDateLastPosted: Long = 0,
    val magazineVisibility: String? = null,
    val magazineCategory: String? = null,
    val magazineIsDefault: Boolean = false,
    val userID: String? = null,
    val owner: String = "",
    val feedUrl: String? = null,
) {
    /**
     * Both getters read remoteid on every call, so all three names always agree.
     */
    val id: String get() = remoteid
    val remoteId: String get() = remoteid

    /** Only its owner (and contributors) can see it; the server names the visibility "private". */
    val isPrivate: Boolean get() = magazineVisibility == "private"

    /** Last time something was flipped into it, else when it was made. */
    val lastModified: Long get() = maxOf(magazineDateLastPosted, magazineDateCreated)
}
