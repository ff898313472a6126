/*
 * Ad report reply with a success flag, a code, a time and an optional presigned URL.
 */
package flipboard.model.flapresponse

import base.SidebarGroupBase

data class AdReportResponse(
    val success: Boolean,
    val code: Int,
    val time: Int,
    val presignedUrl: String?
) : SidebarGroupBase()
