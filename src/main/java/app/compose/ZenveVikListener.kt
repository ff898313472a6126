/*
 * Callbacks the flip-compose dialog sends to its host. onGalleNex hands the host a callback that
 * it calls with the created magazine's id, which may be null.
 */
package app.compose

import com.flipboard.data.models.Magazine

/**
 * What the host of the flip-compose dialog hears back: the dialog closed, the user asked to create
 * a magazine (the callback gets the new magazine's id), and the magazines a post was flipped into.
 */
interface ZenveVikListener {
    fun onDismiss()
    fun onGalleNex(onCreatedCallback: (String?) -> Unit)
    fun onMagazinesFlipped(magazinesPosted: MutableList<Magazine>, didCreateNewMagazine: Boolean, pageIndex: Int)
}
