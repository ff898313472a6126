package fl

import java.io.File

/**
 * Returns the extension of this file (not including the dot),
 * or an empty string if it doesn't have one (i.e. the last path component does not include a dot).
 */
public val File.extension: String
	get() = name.substringAfterLast('.', "")
