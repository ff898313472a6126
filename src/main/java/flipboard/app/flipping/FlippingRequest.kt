package flipboard.app.flipping

import android.graphics.Bitmap

/** A captured picture of a view, handed back to [FlippingHelper.release] when done with. */
class FlippingRequest(val bitmap: Bitmap)
