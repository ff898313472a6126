package flipboard.model.flapresponse

/**
 * Represents the possible types of requirements that can be returned from the [AcceptInviteResponse].
 */
internal enum class RequirementTypes(val type: String) {
    /**
     * Each type string is a key looked up in AcceptInviteResponse.validationErrors.
     */
    BIO("bio"),
    AVATAR_IMAGE("image"),
    FULL_NAME("realName"),
    EMAIL_VERIFIED("emailVerified"),
    EMAIL_MISSING("emailMissing")
}
