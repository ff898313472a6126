/*
 * Carries a caption, section links, author name and avatar URL, target magazine title, creation
 * time and two context flags across Android Parcel boundaries. writeToParcel and
 * FlipAttributionCreator.createFromParcel must write and read the fields in exactly the same order
 * and form. The platform looks up the CREATOR field to rebuild instances.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class FlipAttribution(
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FlipAttribution> = FlipAttributionCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(captionText)
        // The nullable list is written as a 0/1 presence flag, followed, when present, by its size
        // and then each link.
        if (sectionLinks == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(sectionLinks.size)
            sectionLinks.forEach {
                out.writeParcelable(it, flags)
            }
        }
        out.writeString(authorDisplayName)
        out.writeString(authorAvatarUrl)
        out.writeString(targetMagazineTitle)
        // The nullable timestamp uses the same flag scheme, since a Parcel has no nullable long.
        if (dateCreated == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(dateCreated)
        }
        // Booleans are stored as ints, and the reader treats any non-zero value as true.
        out.writeInt(if (contextItemIsStatus) 1 else 0)
        out.writeInt(if (isContextItem) 1 else 0)
    }

    class FlipAttributionCreator : Parcelable.Creator<FlipAttribution> {

        override fun createFromParcel(parcel: Parcel): FlipAttribution {
            val captionText = parcel.readString()
            val sectionLinks = if (parcel.readInt() == 0) {
                null
            } else {
                // The count written before the elements sets the list size; for example, a 3 here
                // means three readParcelable calls follow.
                val slCount = parcel.readInt()
                ArrayList<ValidSectionLink?>(slCount).apply {
                    for (i in 0 until slCount) {
                        // Each element is read with this class's loader and may come back null, so
                        // the list is built with nullable elements.
                        add(parcel.readParcelable(FlipAttribution::class.java.classLoader))
                    }
                }
            }
            val authorDisplayName = parcel.readString()
            val authorAvatarUrl = parcel.readString()
            val targetMagazineTitle = parcel.readString()
            val dateCreated = if (parcel.readInt() == 0) null else parcel.readLong()
            val contextItemIsStatus = parcel.readInt() != 0
            val isContextItem = parcel.readInt() != 0

            // The cast turns List<ValidSectionLink?> into List<ValidSectionLink>? without checking
            // any element.
            @Suppress("UNCHECKED_CAST")
            return FlipAttribution(
                captionText,
                sectionLinks as List<ValidSectionLink>?,
                authorDisplayName,
                authorAvatarUrl,
                targetMagazineTitle,
                dateCreated,
                contextItemIsStatus,
                isContextItem
            )
        }

        override fun newArray(size: Int): Array<out FlipAttribution?> {
            return arrayOfNulls(size)
        }
    }
}
