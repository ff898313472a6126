package app.feed

import flipboard.service.Section

val Section.isPremiumSection: Boolean
    get() = this.remoteId.isPremiumSectionId()

/** The same test in the call form some callers use: `isPremiumSection(section)`. */
@JvmName("isPremium")
fun isPremiumSection(section: Section): Boolean = section.isPremiumSection

/**
 * Any id containing "auth/thanks" also contains "thanks", so the first check alone decides the
 * result.
 */
fun String.isPremiumSectionId() = this.contains("thanks") || this.contains("auth/thanks")
