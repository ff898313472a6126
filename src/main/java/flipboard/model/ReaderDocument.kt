/*
 * Carries the server's reader payload and parcels itself as a single JSON string.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonElement
import json.JsonMapper

/**
 * The reader view of an article as the server sends it (parsed from JSON by WebDetailView). Its
 * payload's document is handed as-is to the reader page's `loadDocument`. It travels in a Bundle
 * as its JSON text.
 */
class ReaderDocument(val payload: Payload? = null) : Parcelable {

    class Payload(val document: JsonElement? = null)

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Writes the whole object as JSON, so the payload's JsonElement is carried across without
        // needing Parcelable support of its own.
        out.writeString(JsonMapper.toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReaderDocument> {
            // A parse that yields null gives an empty document with no payload instead of failing.
            override fun createFromParcel(parcel: Parcel): ReaderDocument =
                JsonMapper.fromJson(parcel.readString(), ReaderDocument::class.java) ?: ReaderDocument()

            override fun newArray(size: Int): Array<ReaderDocument?> = arrayOfNulls(size)
        }
    }
}
