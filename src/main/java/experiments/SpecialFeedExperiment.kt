/*
 * Reads the flag from the Firebase Remote Config singleton on every call; a missing key reads
 * false.
 */
package experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Remote-config experiment that renders every feed as a special feed (Section.isSpecialFeed). */
object SpecialFeedExperiment {
    fun isActive(): Boolean = FirebaseRemoteConfig.getInstance().getBoolean("enable_special_feed_experiment")
}
