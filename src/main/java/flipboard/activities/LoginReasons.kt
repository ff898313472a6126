/*
 * Both reasons build the same follow action, type 1, and differ only in which name the caller
 * passes as the topic name.
 */
package flipboard.activities

/**
 * Why the login screen is shown when following needs an account: the follow action (type 1), with
 * the name of what is followed for the screen's header.
 */
fun SectionFollowLoginReason(sectionTitle: String?): BriefingAction = BriefingAction(1, sectionTitle)

fun ProfileFollowLoginReason(profileName: String?): BriefingAction = BriefingAction(1, profileName)
