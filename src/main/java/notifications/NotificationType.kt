/*
 * Lists the notification kinds, each bound by Gson's SerializedName to its JSON string, so parsing
 * picks the constant from that string and writing emits it.
 */
package notifications

import com.google.gson.annotations.SerializedName

enum class NotificationType {
    @SerializedName("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,
    /**
     * The JSON string addedPost maps to TYPE_ADD, so constant names need not match their strings.
     */
    @SerializedName("addedPost")
    TYPE_ADD,
    @SerializedName("comment")
    TYPE_COMMENT,
    @SerializedName("follow")
    TYPE_FOLLOW,
    @SerializedName("followYou")
    TYPE_FOLLOW_YOU,
    @SerializedName("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,
    @SerializedName("like")
    TYPE_LIKE,
    @SerializedName("milestone")
    MILESTONE,
    @SerializedName("stats")
    STATS,
    @SerializedName("retweet")
    TYPE_RETWEET,
}
