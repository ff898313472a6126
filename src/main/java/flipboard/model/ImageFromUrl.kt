package flipboard.model

/** An image known only by one URL (callers write `Image(url = …)`): the URL is its original. */
fun Image(url: String?): Image = Image(originalURL = url)
