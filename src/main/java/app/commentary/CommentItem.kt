/*
 * Bundles what a comment screen needs about one item (ids, service, section data and the nested
 * context) into a Parcelable. Both directions share one positional layout. The nested
 * CommentContextItem and the optional FlipAttribution are streamed inline into the same parcel, so
 * the reader has to call their CREATORs at exactly the matching point.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable

data class CommentItem(
    val allowCommenting: Boolean,
    val itemId: String,
    val socialId: String,
    val service: String,
    val contextItem: CommentContextItem,
    val flipAttribution: FlipAttribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sectionRemoteId: String,
    val sectionTitle: String?,
    val isMagazine: Boolean
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        out.writeInt(if (allowCommenting) 1 else 0)
        out.writeString(itemId)
        out.writeString(socialId)
        out.writeString(service)
        // The context item's fields go inline, so CommentContextItem's layout becomes part of this
        // one, and reordering either side breaks reading.
        contextItem.writeToParcel(out, flags)
        // A 0/1 flag comes before the optional attribution so the reader knows whether its fields
        // follow.
        when (flipAttribution) {
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                flipAttribution.writeToParcel(out, flags)
            }
        }
        out.writeString(sectionIdToReportWhenFlagged)
        out.writeString(sectionRemoteId)
        out.writeString(sectionTitle)
        out.writeInt(if (isMagazine) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : android.os.Parcelable.Creator<CommentItem> {
            // Fields are read in write order. itemId, socialId, service and sectionRemoteId are
            // non-null, so reading a null string for any of them throws through the !! operator.
            override fun createFromParcel(parcel: Parcel) = CommentItem(
                allowCommenting = parcel.readInt() != 0,
                itemId = parcel.readString()!!,
                socialId = parcel.readString()!!,
                service = parcel.readString()!!,
                contextItem = CommentContextItem.CREATOR.createFromParcel(parcel),
                flipAttribution = when (parcel.readInt()) {
                    0 -> null
                    else -> FlipAttribution.CREATOR.createFromParcel(parcel)
                },
                sectionIdToReportWhenFlagged = parcel.readString(),
                sectionRemoteId = parcel.readString()!!,
                sectionTitle = parcel.readString(),
                isMagazine = parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<CommentItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
