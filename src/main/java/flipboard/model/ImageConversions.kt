package flipboard.model

import com.flipboard.data.models.ValidImage

/** Lets callers import the conversion by name (`flipboard.model.toValidImage`); the member does the work. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun Image.toValidImage(): ValidImage? = this.toValidImage()
