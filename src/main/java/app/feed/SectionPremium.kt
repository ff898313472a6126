package app.feed

import flipboard.service.Section

val Section.isPremiumSection: Boolean
    get() = this.remoteId.isPremiumSectionId()

/**
 * Any id containing "auth/thanks" also contains "thanks", so the first check alone decides the
 * result.
 */
fun String.isPremiumSectionId() = this.contains("thanks") || this.contains("auth/thanks")
