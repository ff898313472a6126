/*
 * Holds the display fields of the item being commented on and copies them into and out of an
 * Android Parcel by hand. writeToParcel and CREATOR.createFromParcel must keep the same field
 * order. That order is two strings, then a presence flag and count for the link list, then two
 * more strings, then two booleans as ints.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class CommentContextItem(
    val title: String?,
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val attribution: String?,
    val imageUrl: String?,
    val isStatus: Boolean,
    val isFlipAttribution: Boolean
) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        out.writeString(title)
        out.writeString(captionText)
        // A null list is written as a single 0. A present list is written as 1, then its size,
        // then each link, so an empty list comes back empty rather than null.
        when (sectionLinks) {
            null -> out.writeInt(0)
            else -> {
                out.writeInt(1)
                out.writeInt(sectionLinks.size)
                sectionLinks.forEach { sectionLink ->
                    out.writeParcelable(sectionLink, flags)
                }
            }
        }
        out.writeString(attribution)
        out.writeString(imageUrl)
        out.writeInt(if (isStatus) 1 else 0)
        out.writeInt(if (isFlipAttribution) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommentContextItem> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel) = CommentContextItem(
                title = parcel.readString(),
                captionText = parcel.readString(),
                sectionLinks = when (parcel.readInt()) {
                    // Flag 0 restores null. Any other flag reads a count and then that many links
                    // in order, so flag 1 with count 2 gives a two-element list.
                    0 -> null
                    else -> List(parcel.readInt())
                    { parcel.readParcelable<ValidSectionLink>(CommentContextItem::class.java.classLoader) } as List<ValidSectionLink>
                },
                attribution = parcel.readString(),
                imageUrl = parcel.readString(),
                isStatus = parcel.readInt() != 0,
                isFlipAttribution = parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<CommentContextItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
