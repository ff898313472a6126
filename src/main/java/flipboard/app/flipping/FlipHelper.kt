package flipboard.app.flipping

/** Shared state of the flipping UI. */
object FlipHelper {
    /** Gets errors thrown while flipping pages; set at app start to report them. */
    @JvmStatic
    var errorHandler: (Throwable) -> Unit = {}
}
