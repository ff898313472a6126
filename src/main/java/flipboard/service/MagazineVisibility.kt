/*
 * Lists the two magazine visibilities, each mapped to its server string for Gson and for toString.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

/** Who may see a magazine; [key] is the server's value. */
enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    /**
     * Returns the key, so string concatenation yields "public" or "private".
     */
    override fun toString(): String = key
}
