/*
 * Wraps the reply to accepting an invite and reports which requirement checks failed by looking up
 * RequirementTypes keys in the validationErrors map.
 */
package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult
import flipboard.model.TocSection

class AcceptInviteResponse(val results: List<TocSection>?,
                           val created: Boolean,
                           val validationErrors: Map<String, String>) : FlapObjectResult<Any>() {

    /**
     * Will return `null` when the key [RequirementTypes.EMAIL_VERIFIED] does not exist in the [validationErrors] map.
     */
    fun getEmailVerifiedRequirementDisplayReason(): String? {
        return validationErrors[RequirementTypes.EMAIL_VERIFIED.type]
    }

    fun hasEmailVerifiedRequirementFailed(): Boolean {
        // Only checks that the key is present, whatever its reason text.
        return validationErrors.keys.contains(RequirementTypes.EMAIL_VERIFIED.type)
    }

    fun hasProfileCompletenessRequirementFailed(): Boolean {
        // True when any of the bio, avatar image or full-name keys is present.
        return validationErrors.keys.contains(RequirementTypes.BIO.type)
                || validationErrors.keys.contains(RequirementTypes.AVATAR_IMAGE.type)
                || validationErrors.keys.contains(RequirementTypes.FULL_NAME.type)
    }
}
