package flipboard.service

import flipboard.model.ConfigContentGuide

/**
 * An object holding the currently loaded ContentGuide data
 */

class ContentGuideHolder(val guide: ConfigContentGuide)
