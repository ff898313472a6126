package app.model

import flipboard.model.Image

/** A person shown as an author of a magazine or item: display name and avatar. */
data class Contributor(val name: String, val image: Image?)
