package flipboard.model

/** A width x height an ad slot takes (1x1 means full bleed). */
class DfpAdSize(var width: Int = 0, var height: Int = 0)
