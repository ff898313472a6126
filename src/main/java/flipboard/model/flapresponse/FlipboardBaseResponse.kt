package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** A FLAP reply that carries only success and error fields. */
open class FlipboardBaseResponse : FlapObjectResult<Any>()
