/*
 * Holds a section link that can travel both as kotlinx-serialized data and through an Android
 * Parcel. writeToParcel and CREATOR form one protocol: every field is written and read back at the
 * same position with matching calls. A field added to one side must go into the other at the same
 * spot, or every later field is read shifted. The flags compare sectionType and sectionFeedType
 * with fixed strings, and positions parses the string location list into integers.
 */
package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * A checked link to a section (remoteId is always set), as shown in feeds, headers and pickers.
 */
@Serializable
class ValidSectionLink(
    val remoteId: String,
    val sectionType: String? = null,
    val sectionFeedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val imageURL: String? = null,
    val userID: String? = null,
    val username: String? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<String>? = null,
    val id: String? = null,
    val userNameOfCover: String? = null,
    val shortTitle: String? = null,
    val edition: String? = null,
    val lang: String? = null,
    val isPublic: Boolean? = null,
    val tags: List<String>? = null,
    val refersTo: List<String>? = null,
    val authorDisplayName: String? = null,
) : Parcelable {

    /** Links typed "author" (see AuthorSectionLinks.toSectionLink) and "magazine". */
    val isAuthor: Boolean get() = sectionType == "author"
    /**
     * Exact, case-sensitive matches; a null sectionType makes both flags false.
     */
    val isMagazine: Boolean get() = sectionType == "magazine"
    /** A link to a person's profile: an author link or a profile feed. */
    val isProfileLink: Boolean get() = isAuthor || sectionFeedType == "profile"
    /**
     * sectionId, type and name only rename remoteId, sectionType and username.
     */
    val sectionId: String get() = remoteId
    val type: String? get() = sectionType
    val name: String? get() = username
    /** The referring text's location in the text: [start, length]. */
    val positions: List<Int>? get() = referringTextLoc?.mapNotNull { it.toIntOrNull() }
    /**
     * Same list as positions, whose mapNotNull drops entries that are not whole numbers: ["4",
     * "x", "7"] gives [4, 7], and a null location list gives null.
     */
    val textRange: List<Int>? get() = positions

    override fun describeContents() = 0

    /** Field order must match CREATOR exactly. */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(remoteId)
        out.writeString(sectionType)
        out.writeString(sectionFeedType)
        out.writeString(title)
        out.writeString(description)
        // Written as a nested Parcelable; the reader restores it with ValidImage's class loader.
        out.writeParcelable(image, flags)
        out.writeString(imageURL)
        out.writeString(userID)
        out.writeString(username)
        out.writeString(service)
        // Written as 1 or 0; the reader takes any non-zero int as true.
        out.writeInt(if (isPrivate) 1 else 0)
        out.writeString(referringText)
        // A null list is recorded as null, and createStringArrayList gives it back as null.
        out.writeStringList(referringTextLoc)
        out.writeString(id)
        out.writeString(userNameOfCover)
        out.writeString(shortTitle)
        out.writeString(edition)
        out.writeString(lang)
        // writeValue tags the value with its type, so a null isPublic comes back as null rather
        // than false.
        out.writeValue(isPublic)
        out.writeStringList(tags)
        out.writeStringList(refersTo)
        out.writeString(authorDisplayName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValidSectionLink> =
            object : Parcelable.Creator<ValidSectionLink> {
                // remoteId falls back to "" only if the parcel holds null there, because the
                // property cannot be null.
                override fun createFromParcel(p: Parcel): ValidSectionLink =
                    ValidSectionLink(
                        remoteId = p.readString() ?: "",
                        sectionType = p.readString(),
                        sectionFeedType = p.readString(),
                        title = p.readString(),
                        description = p.readString(),
                        image = p.readParcelable(ValidImage::class.java.classLoader),
                        imageURL = p.readString(),
                        userID = p.readString(),
                        username = p.readString(),
                        service = p.readString(),
                        isPrivate = p.readInt() != 0,
                        referringText = p.readString(),
                        referringTextLoc = p.createStringArrayList(),
                        id = p.readString(),
                        userNameOfCover = p.readString(),
                        shortTitle = p.readString(),
                        edition = p.readString(),
                        lang = p.readString(),
                        isPublic = p.readValue(Boolean::class.java.classLoader) as Boolean?,
                        tags = p.createStringArrayList(),
                        refersTo = p.createStringArrayList(),
                        authorDisplayName = p.readString(),
                    )

                override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
            }
    }
}
